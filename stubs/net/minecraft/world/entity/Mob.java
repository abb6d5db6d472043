// Stand-in for Minecraft's net.minecraft.world.entity.Mob (the real game is not available here).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A mob with a target that it turns to face; the host's mobs do not path or attack on their own. */
public class Mob extends LivingEntity {
    private LivingEntity target;

    public Mob(Level level, double maxHealth) { super(level, 0.6F, 1.95F, maxHealth); }

    public LivingEntity getTarget() { return target; }

    public void setTarget(LivingEntity target) { this.target = target; }

    @Override
    public void tick() {
        if (target != null && !target.isAlive()) target = null;
        if (target != null) lookAt(target.getEyePosition());
        super.tick();
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal (the real game is not available here).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

/** A mob that can be tamed by an owner, whom it then resolves in its level. */
public class TamableAnimal extends Mob implements OwnableEntity {
    private UUID ownerUUID;

    public TamableAnimal(Level level, double maxHealth) { super(level, maxHealth); }

    public void tame(LivingEntity owner) { this.ownerUUID = owner.getUUID(); }

    @Override public UUID getOwnerUUID() { return ownerUUID; }

    @Override
    public LivingEntity getOwner() {
        return ownerUUID == null ? null
                : level().getEntity(ownerUUID) instanceof LivingEntity owner ? owner : null;
    }
}

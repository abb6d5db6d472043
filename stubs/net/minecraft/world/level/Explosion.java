// Stand-in for Minecraft's net.minecraft.world.level.Explosion (the real game is not available here).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/** An explosion that hurts and pushes the entities within twice its radius, nearer ones harder. */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final Vec3 center;
    private final float radius;

    public Explosion(Level level, Entity source, DamageSource damageSource, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource;
        this.center = new Vec3(x, y, z);
        this.radius = radius;
    }

    public Entity getDirectSourceEntity() { return source; }

    /** Lists the entities in reach, lets the Detonate event filter the list, then hurts them. */
    public void explode() {
        double reach = radius * 2.0;
        List<Entity> affected = new ArrayList<>(level.getEntitiesOfClass(Entity.class,
                new AABB(center.x - reach, center.y - reach, center.z - reach, center.x + reach, center.y + reach, center.z + reach),
                entity -> entity != source && Math.sqrt(entity.position().distanceToSqr(center)) <= reach));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, affected));
        // Unlike the game, this stub breaks no blocks and walls give no cover: impact depends only
        // on distance, not on how much of the entity the blast can see, and only living entities
        // are hurt or pushed.
        for (Entity entity : affected) {
            double distance = Math.sqrt(entity.position().distanceToSqr(center));
            double impact = 1.0 - distance / reach;
            if (!(entity instanceof LivingEntity living) || impact <= 0) continue;
            living.hurt(damageSource, (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            Vec3 push = entity.position().subtract(center);
            double length = Math.sqrt(push.lengthSqr());
            if (length > 1.0E-4) entity.setDeltaMovement(entity.getDeltaMovement().add(push.scale(impact / length)));
        }
    }
}

// Stand-in for Tensura's io.github.manasmods.tensura.entity.projectile.magic.PlasmaBallProjectile (the real mod is not available here).
package io.github.manasmods.tensura.entity.projectile.magic;

import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A ball of plasma: a flying projectile whose heat scorches, once each, the living entities it passes near. */
public class PlasmaBallProjectile extends TensuraFlyingProjectile {
    private final Set<UUID> scorched = new HashSet<>();
    private float secondaryDamage;

    public PlasmaBallProjectile(Level level, LivingEntity owner) { super(level, owner, 0.5F, 0.5F); }

    /** The heat damage. */
    public void setSecondaryDamage(float secondaryDamage) { this.secondaryDamage = secondaryDamage; }

    /** Heat first (within twice the hit radius, never the owner), then the flight. */
    @Override
    public void tick() {
        if (!level().isClientSide && secondaryDamage > 0) {
            // The class's first lambda, capturing only this: javac names it lambda$tick$0.
            for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(getHitRadius() * 2.0),
                    target -> target != getOwner() && target.isAlive() && !scorched.contains(target.getUUID()))) {
                scorched.add(target.getUUID());
                DamageSource heat = level().damageSources().source(DamageTypes.MAGIC, this, getOwner());
                target.setRemainingFireTicks(60);
                target.hurt(heat, secondaryDamage * getDamageMultiplier());
            }
        }
        super.tick();
    }
}

// Stand-in for Tensura's io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile (the real mod is not available here).
package io.github.manasmods.tensura.entity.projectile;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.TensuraProjectile;

import java.util.Comparator;
import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A projectile flying straight along its motion. Each tick it hits the living entities its path
 * (widened by the hit radius) meets, then explodes; it also explodes on a block or when its life ends.
 */
public abstract class TensuraFlyingProjectile extends TensuraProjectile {
    private float damage;
    private float speed = 1.0F;
    private float hitRadius;
    private float explosionRadius;
    private float knockForce;
    private int removeIn = 100;
    private float damageMultiplier = 1.0F;

    protected TensuraFlyingProjectile(Level level, LivingEntity owner, float width, float height) {
        super(level, owner, width, height);
    }

    public void setDamage(float damage) { this.damage = damage; }
    public void setSpeed(float speed) { this.speed = speed; }
    public void setHitRadius(float hitRadius) { this.hitRadius = hitRadius; }
    public void setExplosionRadius(float explosionRadius) { this.explosionRadius = explosionRadius; }
    public void setKnockForce(float knockForce) { this.knockForce = knockForce; }
    /** Ticks of life. */
    public void setRemoveIn(int removeIn) { this.removeIn = removeIn; }
    protected float getHitRadius() { return hitRadius; }
    protected float getDamageMultiplier() { return damageMultiplier; }

    /** As the 4-argument form, with a multiplier on the damage it deals. */
    public void setSkill(LivingEntity owner, ManasSkillInstance instance, ManasSkill skill, int mode, float damageMultiplier) {
        setSkill(owner, instance, skill, mode);
        this.damageMultiplier = damageMultiplier;
    }

    /** Starts at the shooter's eyes, moving along its look at the projectile's speed. */
    public void setPosAndShoot(LivingEntity shooter) {
        setPos(shooter.getEyePosition());
        setDeltaMovement(shooter.getLookAngle().scale(speed));
        setYRot(shooter.getYRot());
        setXRot(shooter.getXRot());
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide || isRemoved()) return;
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        List<LivingEntity> met = level().getEntitiesOfClass(LivingEntity.class, new AABB(from, to).inflate(hitRadius + 4.0),
                target -> meets(target, from, to));
        met.sort(Comparator.comparingDouble(target -> target.position().distanceToSqr(from)));
        Vec3 impact = null;
        for (LivingEntity target : met) {
            if (canHitEntity(target) && hitEntity(target, EntityEvents.ProjectileHitResult.DEFAULT) && impact == null) {
                impact = target.getBoundingBox().getCenter();
            }
        }
        if (impact != null) {
            setPos(impact);
            explode();
        } else if (!level().clear(from, to)) {
            explode();
        } else {
            setPos(to);
            if (tickCount >= removeIn) explode();
        }
    }

    /** The path from..to passes within the hit radius of the entity's box (sampled every quarter block). */
    private boolean meets(Entity target, Vec3 from, Vec3 to) {
        AABB box = target.getBoundingBox().inflate(hitRadius);
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(to.distanceToSqr(from)) * 4));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.add(to.subtract(from).scale(i / (double) steps));
            if (box.intersects(new AABB(point, point))) return true;
        }
        return false;
    }

    /** Never the owner, nor a dead, removed or spectating entity. */
    protected boolean canHitEntity(Entity target) {
        return target != getOwner() && target.isAlive() && !target.isSpectator();
    }

    /** Hits the entity unless the result says to pass it; true when it was hit. */
    protected boolean hitEntity(Entity target, EntityEvents.ProjectileHitResult result) {
        if (result == EntityEvents.ProjectileHitResult.PASS) return false;
        applyHitEntity(target, new EntityHitResult(target, target.getBoundingBox().getCenter()), result);
        return true;
    }

    /** Deals the damage (unless HIT_NO_DAMAGE) and knocks the target along the flight. */
    protected void applyHitEntity(Entity target, EntityHitResult hit, EntityEvents.ProjectileHitResult result) {
        if (result == EntityEvents.ProjectileHitResult.HIT_NO_DAMAGE || !(hit.getEntity() instanceof LivingEntity living)) return;
        living.hurt(level().damageSources().source(DamageTypes.MAGIC, this, getOwner()), damage * damageMultiplier);
        Vec3 motion = getDeltaMovement();
        if (knockForce > 0) living.knockback(knockForce, -motion.x, -motion.z);
    }

    /** Explosion damage caused by the owner through this projectile. */
    protected DamageSource getExplosionDamageSource() {
        return level().damageSources().source(DamageTypes.EXPLOSION, this, getOwner());
    }

    /** Explodes where it is (if it has an explosion radius) and is gone; public for the host's explode action. */
    public void explode() {
        if (explosionRadius > 0) {
            new Explosion(level(), this, getExplosionDamageSource(), getX(), getY(), getZ(), explosionRadius).explode();
        }
        discard();
    }
}

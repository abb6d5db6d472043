/*
 * Filters which entities a flying projectile may touch. At the start of collision checks, direct
 * impacts and splash hits, it asks WorldVoiceProjectileTargets whether the target is blocked, and
 * refuses or cancels that step when it is. It also passes each explosion damage source the
 * projectile builds back to the same class, which links that source to its projectile. With
 * require = 1, mixin application fails when any of these four methods is not found.
 */
package com.jalsavo.worldvoice.skills.mixin;

import com.jalsavo.worldvoice.skills.ability.WorldVoiceProjectileTargets;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TensuraFlyingProjectile.class, remap = false)
public abstract class FlyingProjectileTargetMixin {
    @Inject(method = "canHitEntity", at = @At("HEAD"), cancellable = true, require = 1)
    private void worldvoice$collision(Entity target, CallbackInfoReturnable<Boolean> result) {
        // Returning false from canHitEntity makes the projectile treat the target as not
        // collidable.
        if (WorldVoiceProjectileTargets.blocks((TensuraFlyingProjectile) (Object) this, target)) result.setReturnValue(false);
    }

    @Inject(method = "applyHitEntity", at = @At("HEAD"), cancellable = true, require = 1)
    private void worldvoice$impact(Entity target, EntityHitResult hit, EntityEvents.ProjectileHitResult custom, CallbackInfo callback) {
        // Skips all of applyHitEntity for a blocked target, as a second check alongside
        // canHitEntity.
        if (WorldVoiceProjectileTargets.blocks((TensuraFlyingProjectile) (Object) this, target)) callback.cancel();
    }

    @Inject(method = "hitEntity", at = @At("HEAD"), cancellable = true, require = 1)
    private void worldvoice$splash(Entity target, EntityEvents.ProjectileHitResult custom, CallbackInfoReturnable<Boolean> result) {
        // A false result reports no hit, so the splash step does nothing to this target.
        if (WorldVoiceProjectileTargets.blocks((TensuraFlyingProjectile) (Object) this, target)) result.setReturnValue(false);
    }

    /**
     * Injected at RETURN without cancelling, so the returned source is left unchanged and only
     * recorded.
     */
    @Inject(method = "getExplosionDamageSource", at = @At("RETURN"), require = 1)
    private void worldvoice$explosionSource(CallbackInfoReturnable<DamageSource> result) {
        WorldVoiceProjectileTargets.rememberExplosion((TensuraFlyingProjectile) (Object) this, result.getReturnValue());
    }
}

/*
 * Keeps a plasma ball's heat from reaching entities that the shared target rule blocks. It does
 * this by forcing the entity filter used in tick to reject them.
 */
package com.jalsavo.worldvoice.skills.mixin;

import com.jalsavo.worldvoice.skills.ability.WorldVoiceProjectileTargets;

import io.github.manasmods.tensura.entity.projectile.magic.PlasmaBallProjectile;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PlasmaBallProjectile.class, remap = false)
public abstract class PlasmaHeatTargetMixin {
    // Targets the entity filter lambda inside tick()
    @Inject(method = "lambda$tick$0", at = @At("HEAD"), cancellable = true, require = 1)
    private void worldvoice$heat(LivingEntity target, CallbackInfoReturnable<Boolean> result) {
        // Returning false drops the target from the filter's matches; otherwise the lambda's own
        // test decides. With require = 1, mixin application fails if no method named lambda$tick$0
        // exists.
        if (WorldVoiceProjectileTargets.blocks((PlasmaBallProjectile) (Object) this, target)) result.setReturnValue(false);
    }
}

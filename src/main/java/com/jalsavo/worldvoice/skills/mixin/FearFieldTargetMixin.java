/*
 * Lets the shared projectile-target rule in WorldVoiceProjectileTargets stop a haki field from
 * affecting a given entity. It cancels applyEffect before the method's body runs.
 */
package com.jalsavo.worldvoice.skills.mixin;

import com.jalsavo.worldvoice.skills.ability.WorldVoiceProjectileTargets;

import io.github.manasmods.tensura.entity.magic.field.haki.HakiField;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = HakiField.class, remap = false)
public abstract class FearFieldTargetMixin {
    @Inject(method = "applyEffect", at = @At("HEAD"), cancellable = true, require = 1)
    private void worldvoice$fear(LivingEntity target, boolean instant, CallbackInfo callback) {
        // Cancelling at HEAD means none of applyEffect runs for this target. When blocks returns
        // false, the original method runs unchanged.
        if (WorldVoiceProjectileTargets.blocks((HakiField) (Object) this, target)) callback.cancel();
    }
}

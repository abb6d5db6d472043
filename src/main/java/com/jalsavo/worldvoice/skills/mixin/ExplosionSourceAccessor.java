/*
 * Exposes an explosion's private damage source field through a generated getter, so other code can
 * read which source an explosion carries.
 */
package com.jalsavo.worldvoice.skills.mixin;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Explosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Explosion.class)
public interface ExplosionSourceAccessor {
    @Accessor("damageSource")
    DamageSource worldvoice$damageSource();
}

/*
 * Helpers that classify melee damage sources and deal damage attributed to a caster. Both damage
 * helpers go through hurt(), which checks the amount and targeting before building a Tensura
 * entity damage source of the chosen type.
 */
package com.jalsavo.worldvoice.skills.ability;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;

public final class WorldVoiceDamage {
    private WorldVoiceDamage() {
    }
    /**
     * True only when the attacker is both the source entity and the direct entity and the type is
     * a player or mob melee attack, so projectiles and indirect damage are excluded.
     */
    public static boolean isDirectMelee(DamageSource source, LivingEntity attacker) {
        return attacker != null
                && source != null
                && source.getEntity() == attacker
                && source.getDirectEntity() == attacker
                && (source.is(DamageTypes.PLAYER_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO));
    }
    public static boolean hurtMagic(LivingEntity caster, LivingEntity target, float amount) {
        return hurt(caster, target, amount, DamageTypes.MAGIC);
    }
    public static boolean hurtSonic(LivingEntity caster, LivingEntity target, float amount) {
        return hurt(caster, target, amount, DamageTypes.SONIC_BOOM);
    }
    private static boolean hurt(LivingEntity caster,
                                LivingEntity target,
                                float amount,
                                ResourceKey<DamageType> type) {
        // Rejects non-finite or non-positive amounts and any target that canTarget refuses with
        // its third argument true; the result is whether target.hurt accepted the hit.
        if (!Float.isFinite(amount)
                || amount <= 0F
                || !WorldVoiceTargets.canTarget(caster, target, true)) {
            return false;
        }
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(
                caster.level(), type, caster);
        return target.hurt(source, amount);
    }
}

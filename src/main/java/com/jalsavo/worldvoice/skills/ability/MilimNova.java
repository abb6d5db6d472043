/*
 * Launches one plasma ball configured by mode. Magicules are charged only after the projectile is
 * fully built, and are refunded when spawning fails. On success the owner swings and
 * MilimVisuals.cast runs. The mode is stamped into the projectile's persistent data under MODE,
 * which MilimVisuals reads each tick to draw its trail. log throttles the warnings shared by both
 * classes.
 */
package com.jalsavo.worldvoice.skills.ability;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.projectile.magic.PlasmaBallProjectile;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Plasma Ball execution for Milim's Nova ability. */
final class MilimNova {
    /**
     * Read back by MilimVisuals.onProjectileTick, which draws trails only for values 1 to 3.
     */
    static final String MODE = "WorldVoiceMilimNovaVisualMode";
    private static final System.Logger LOGGER = System.getLogger(MilimNova.class.getName());
    /**
     * Wall-clock milliseconds of the last logged warning; it starts at 0, so the first error is
     * always logged.
     */
    private static long lastError;
    private MilimNova() {
    }

    /**
     * Returns true only when the projectile ended up in the level; every false return leaves the
     * balance as it was before the call, apart from a refund that itself fails.
     */
    static boolean launch(MilimsSoulSkill skill, ManasSkillInstance instance, LivingEntity player,
                          int mode, boolean dragon) {
        // Rejects non-finite positions and a near-zero look vector before any cost is computed or
        // any projectile is built.
        if (!finite(player.position()) || !finite(player.getLookAngle()) || player.getLookAngle().lengthSqr() < 1.0E-8) {
            return false;
        }
        double cost = skill.getMagiculeCost(player, instance, mode);
        PlasmaBallProjectile plasma;
        IExistence existence;
        double magicule;
        try {
            plasma = new PlasmaBallProjectile(player.level(), player);
            // Damage is 45 for mode 1 (80 with dragon), 520 for mode 2 and 150 otherwise.
            // Secondary damage is 10% for mode 1 and 25% otherwise, so mode 2 deals 130.
            float damage = mode == 1 ? (dragon ? 80.0F : 45.0F)
                    : mode == 2 ? 520.0F : 150.0F;
            plasma.setDamage(damage);
            plasma.setSecondaryDamage(damage * (mode == 1 ? 0.10F : 0.25F));
            plasma.setSpeed(mode == 1 ? 1.8F : mode == 2 ? 2.3F : 2.7F);
            plasma.setHitRadius(mode == 1 ? 0.8F : mode == 2 ? 1.8F : 1.1F);
            plasma.setExplosionRadius(mode == 1 ? 0.45F : mode == 2 ? 1.5F : 0.0F);
            plasma.setKnockForce(mode == 1 ? 0.25F : mode == 2 ? 0.9F : 0.3F);
            plasma.setRemoveIn(mode == 1 ? 70 : 100);
            plasma.setSkill(player, instance, skill, mode, 1.0F);
            plasma.getPersistentData().putInt(MODE, mode);
            existence = TensuraStorages.getExistenceFrom(player);
            // This snapshot, taken before charging, is the ceiling for any later refund.
            magicule = existence.getMagicule();
            if (!Double.isFinite(magicule) || magicule < 0.0) {
                return false;
            }
        } catch (RuntimeException | LinkageError error) {
            log(error);
            return false;
        }
        // Charge only after mode scaling and projectile initialization have succeeded.
        if (!WorldVoiceBaseSkill.trySpendMagicule(player, cost)) {
            return false;
        }
        boolean added = false;
        try {
            plasma.setPosAndShoot(player);
            if (!finite(plasma.position()) || !finite(plasma.getDeltaMovement())) {
                throw new IllegalStateException("Invalid projectile launch position or movement");
            }
            added = player.level().addFreshEntity(plasma);
        } catch (RuntimeException | LinkageError error) {
            log(error);
        } finally {
            // Also counts a projectile the level reports as added even if addFreshEntity threw or
            // returned false, so a live projectile is never refunded.
            added |= plasma.isAddedToLevel();
            if (!added) {
                try {
                    double current = existence.getMagicule();
                    // The refund is the snapshot minus the current balance, never negative. A 1000
                    // snapshot with 800 left refunds 200; if the balance grew meanwhile, nothing
                    // is refunded.
                    double refund = Math.max(0.0, magicule - current);
                    if (!Double.isFinite(current) || !Double.isFinite(current + refund)) {
                        throw new IllegalStateException("Invalid refund balance");
                    }
                    if (refund > 0.0) {
                        existence.setMagicule(current + refund);
                        existence.markDirty();
                    }
                } catch (RuntimeException | LinkageError error) {
                    log(error);
                }
            }
        }
        if (!added) {
            return false;
        }
        try {
            // A failed swing is logged but does not undo a launch that already succeeded.
            player.swing(InteractionHand.MAIN_HAND, true);
        } catch (RuntimeException | LinkageError error) {
            log(error);
        }
        MilimVisuals.cast(player, mode);
        return true;
    }

    static void log(Throwable error) {
        long now = System.currentTimeMillis();
        // At most one warning per 60 seconds across all callers; errors in between are dropped.
        if (now - lastError > 60_000L) {
            lastError = now;
            LOGGER.log(System.Logger.Level.WARNING, "Milim's Soul could not complete an ability operation.", error);
        }
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}

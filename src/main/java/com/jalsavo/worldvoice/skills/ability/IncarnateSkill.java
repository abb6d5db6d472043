/*
 * Runs a toggled transformation skill whose whole state lives in a compound under STATE on the
 * skill instance: the dimension it began in, the form flag, a 0–100 charge, and tick deadlines for
 * paid upkeep, guard, reform lockout and hit throttling. Toggling on pays an entry cost and opens
 * a 20-tick paid window. onGameTick renews that window by charging upkeep, and end tears the form
 * down when payment, dimension or validity fails. While the form is ready, the three pressed modes
 * spend charge on a strike, a dash or a shatter release, and the damage hooks cut incoming damage
 * and boost outgoing melee. confirmDamage earns charge from landed hits, and CASTING is a shared
 * identity set that keeps one cast per instance in flight and lets end cancel one mid-payment.
 */
package com.jalsavo.worldvoice.skills.ability;

import com.jalsavo.worldvoice.skills.WorldVoiceGameTickSkill;
import com.jalsavo.worldvoice.skills.incarnate.IncarnateFormSync;
import com.jalsavo.worldvoice.skills.registry.WorldVoiceSkillRegistry;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public final class IncarnateSkill extends WorldVoiceAdvancedSkill implements WorldVoiceGameTickSkill {
    public static final String STATE = "WorldVoiceIncarnate";
    public static final String FORM = "Form";
    public static final String CHARGE = "Charge";
    public static final String DIM = "Dimension";
    public static final String PAID = "PaidUntil";
    public static final String GUARD = "GuardUntil";
    public static final String REFORM = "ReformUntil";
    public static final String HIT = "HitUntil";
    /**
     * Identity set of instances with a cast or upkeep payment in progress. A failed add rejects
     * reentry, and because end removes the instance, a failed contains check afterwards means the
     * form was ended while a payment ran.
     */
    private static final Set<ManasSkillInstance> CASTING = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final System.Logger LOGGER = System.getLogger(IncarnateSkill.class.getName());
    /**
     * Next System.nanoTime value at which log may write again; zero means nothing has been logged
     * yet.
     */
    private static long nextLog;

    public IncarnateSkill() {
        super(125000.0D);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "incarnate." + switch (IncarnateSkill.sanitize(mode, 3)) {
            case 0 -> "rending_arms";
            case 1 -> "breakthrough";
            default -> "shatter_release";
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity owner, ManasSkillInstance instance, int mode) {
        boolean mastered = instance.isMastered(owner);
        return switch (IncarnateSkill.sanitize(mode, 3)) {
            // Mode 0 costs 30, or 24 once mastered, and mode 1 costs 40 or 32; every other
            // sanitized mode costs a flat 80.
            case 0 -> mastered ? 24.0D : 30.0D;
            case 1 -> mastered ? 32.0D : 40.0D;
            default -> 80.0D;
        };
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("worldvoice_skills", "textures/skill/incarnate.png");
    }

    /**
     * Returns false and leaves onTick empty; form upkeep runs through onGameTick instead.
     */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity owner) {
        return false;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity owner) {
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity owner) {
        if (!valid(instance, owner) || !CASTING.add(instance)) {
            return;
        }

        try {
            CompoundTag old = read(instance);
            // Already in a paid, same-dimension form, so there is nothing to pay for again.
            if (visible(instance, owner)) {
                return;
            }
            // A shatter release sets REFORM 40 ticks ahead; while that runs in this dimension, the
            // toggle is refused and reset.
            if (sameDimension(old, owner) && remaining(old, REFORM, owner, 40) > 0) {
                instance.setToggled(false);
                blocked(instance, owner, -1, "incarnate_reforming");
                return;
            }
            // Entry costs a flat 60 magicule; a refused interaction or a failed payment leaves the
            // skill untoggled.
            if (!instance.canInteractSkill(owner) || !trySpendMagicule(owner, 60.0D)) {
                instance.setToggled(false);
                return;
            }
            // The spend may run other code; if that ended the form (clearing CASTING) or replaced
            // the instance, stop without writing state.
            if (!CASTING.contains(instance) || !owns(instance, owner)) {
                return;
            }

            // A fresh compound replaces the old state, so charge and the guard, reform and hit
            // deadlines from an earlier form start over. Example: toggling at tick 1000 gives PAID
            // 1020.
            CompoundTag state = new CompoundTag();
            state.putString(DIM, dimension(owner));
            state.putBoolean(FORM, true);
            until(state, PAID, owner, 20);
            instance.getOrCreateTag().put(STATE, state);
            instance.setToggled(true);
            instance.markDirty();
            IncarnateBody.sync(owner, instance);
            IncarnateVisuals.transform(owner);
            IncarnateFormSync.update(owner, instance, true);
            notice(owner, "incarnate_on");
        } catch (RuntimeException | LinkageError error) {
            log(error);
            end(instance, owner, false);
        } finally {
            CASTING.remove(instance);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity owner) {
        end(instance, owner, false);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity owner) {
        if (instance == null || owner == null || owner.level().isClientSide) {
            return;
        }
        try {
            super.onForgetSkill(instance, owner);
        } finally {
            // end runs even if the parent forget logic throws, and it removes the whole state.
            end(instance, owner, true);
        }
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity owner, DamageSource source) {
        return true;
    }

    /**
     * Server-side entry point for callers outside a skill callback: it looks up the owner's
     * Incarnate instance, clears it fully and marks the storage dirty so the change is saved.
     */
    public static void clearTransientState(LivingEntity owner) {
        if (owner == null || owner.level().isClientSide) {
            return;
        }
        try {
            SkillStorage skills = SkillAPI.getSkillsFrom(owner);
            ManasSkillInstance instance = skills.getSkill(WorldVoiceSkillRegistry.INCARNATE.get()).orElse(null);
            if (instance != null) {
                end(instance, owner, true);
                skills.checkAndMarkDirty(instance);
            }
        } catch (RuntimeException | LinkageError error) {
            log(error);
        }
    }

    @Override
    public void onGameTick(ManasSkillInstance instance, LivingEntity owner) {
        if (!valid(instance, owner)) {
            return;
        }
        CompoundTag state = read(instance);
        if (!instance.isToggled()) {
            return;
        }
        // Losing the form flag or changing dimension ends the form and drops all stored state.
        if (!state.getBoolean(FORM) || !sameDimension(state, owner)) {
            end(instance, owner, true);
            return;
        }

        long now = owner.level().getGameTime();
        long paid = state.getLong(PAID);
        // A deadline more than 20 ticks ahead makes remaining return 0 while paid is still in the
        // future; that state ends the form rather than granting a long unpaid window. Example:
        // PAID 1030 at tick 1000.
        if (paid > now && remaining(state, PAID, owner, 20) == 0) {
            end(instance, owner, true);
            return;
        }
        // Upkeep is due: 8 magicule per 20 ticks, or 5 once mastered. A failed spend ends the form
        // but keeps the dimension, guard and reform entries.
        if (paid <= now) {
            double upkeep = instance.isMastered(owner) ? 5.0D : 8.0D;
            if (!CASTING.add(instance)) {
                return;
            }
            try {
                if (!trySpendMagicule(owner, upkeep)) {
                    end(instance, owner, false);
                    notice(owner, "incarnate_empty");
                    return;
                }
                // Same recheck as on toggle: the spend may have ended or replaced the form.
                if (!CASTING.contains(instance) || !owns(instance, owner) || !instance.isToggled()) {
                    return;
                }
                until(state, PAID, owner, 20);
                instance.markDirty();
                double energy = TensuraStorages.getExistenceFrom(owner).getMagicule();
                // Warns when fewer than five more payments remain, for example under 40 magicule
                // when unmastered; non-finite readings are ignored.
                if (Double.isFinite(energy) && energy < upkeep * 5.0D) {
                    notice(owner, "incarnate_low");
                }
            } catch (RuntimeException | LinkageError error) {
                log(error);
                end(instance, owner, false);
            } finally {
                CASTING.remove(instance);
            }
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity owner, int keyNumber, int mode) {
        // Only modes 0 to 2 are accepted, and each mode's own cooldown is checked before anything
        // else.
        if (!valid(instance, owner) || mode < 0 || mode > 2 || cooldownBlocked(instance, owner, mode)) {
            return;
        }
        if (!ready(instance, owner)) {
            blocked(instance, owner, mode, "incarnate_form");
            return;
        }
        if (!CASTING.add(instance)) {
            return;
        }

        try {
            IncarnateBody.sync(owner, instance);
            boolean mastered = instance.isMastered(owner);
            CompoundTag state = read(instance);
            int charge = charge(state);
            // Shatter release needs mastery and at least 20 charge.
            if (mode == 2 && !mastered) {
                blocked(instance, owner, mode, "mastery");
                return;
            }
            if (mode == 2 && charge < 20) {
                blocked(instance, owner, mode, "incarnate_charge", charge);
                return;
            }

            Vec3 start = owner.position();
            // Breakthrough resolves a destination with reach 8 (6 unmastered) before paying, so an
            // unusable path costs nothing.
            Vec3 destination = mode == 1 ? IncarnateMovement.prepare(owner, mastered ? 8.0D : 6.0D) : null;
            if (mode == 1 && destination == null) {
                blocked(instance, owner, mode, "incarnate_path");
                return;
            }
            // Rechecks after path preparation, which can run other code; the same check repeats
            // after payment.
            if (!CASTING.contains(instance) || !ready(instance, owner) || !owns(instance, owner)) {
                return;
            }
            if (mode == 1) {
                // Breakthrough pays inside payAndMove, which receives the mode cost and a supplier
                // of the same CASTING, ownership and ready checks.
                boolean traveled = IncarnateMovement.payAndMove(owner, start, destination, getMagiculeCost(owner, instance, mode),
                        () -> CASTING.contains(instance) && owns(instance, owner) && ready(instance, owner));
                if (!traveled) {
                    blocked(instance, owner, mode, "travel_failed");
                    return;
                }
            } else if (!tryPayMagiculeCost(instance, owner, mode)) {
                return;
            }
            if (!CASTING.contains(instance) || !owns(instance, owner) || !ready(instance, owner)) {
                return;
            }

            // Shatter spends all charge, Rending Arms up to 20 and Breakthrough up to 10. Example:
            // charge 35 on mode 0 spends 20, leaves 15 and passes 8 + 20 × 0.8 = 24 to
            // IncarnateCombat.power.
            int spent = mode == 2 ? charge : Math.min(charge, mode == 0 ? 20 : 10);
            state.putInt(CHARGE, charge - spent);
            // Cooldowns are 80 (60 mastered) for mode 0, 160 (120) for mode 1 and 1200 for mode 2.
            cooldown(instance, mode, mode == 0 ? (mastered ? 60 : 80) : mode == 1 ? (mastered ? 120 : 160) : 1200);
            instance.markDirty();
            if (mode == 0) {
                // A failed swing is only logged, so the strike still happens.
                try {
                    owner.swing(InteractionHand.MAIN_HAND, true);
                } catch (RuntimeException | LinkageError error) {
                    log(error);
                }
                IncarnateVisuals.rend(owner, mastered ? 12.0D : 10.0D);
                IncarnateCombat.strike(owner, mastered ? 12.0D : 10.0D, 8, true, IncarnateCombat.power(owner, 0.9D, 8.0D + spent * 0.8D), 0.25D);
            } else if (mode == 1) {
                // Breakthrough opens a 12-tick guard window, which halves incoming damage in
                // onTakenDamage.
                until(state, GUARD, owner, 12);
                IncarnateMovement.arm(owner, IncarnateCombat.power(owner, 1.1D, 10 + spent));
                IncarnateMovement.tick(owner, instance);
            } else {
                // Shatter ends the form like end(false), but also sets a 40-tick guard and the
                // 40-tick REFORM lockout that onToggleOn checks.
                state.putBoolean(FORM, false);
                state.remove(PAID);
                state.putInt(CHARGE, 0);
                instance.setToggled(false);
                until(state, GUARD, owner, 40);
                until(state, REFORM, owner, 40);
                instance.markDirty();
                IncarnateBody.clear(owner);
                IncarnateFormSync.update(owner, instance, true);
                IncarnateVisuals.shatter(owner);
                IncarnateCombat.strike(owner, 6.0D, 12, false, IncarnateCombat.power(owner, 0.7D, 24.0D + spent * 1.2D), 1.1D);
                notice(owner, "incarnate_shatter");
            }
            // Shatter earns 0.20 mastery; the other modes earn 0.06.
            instance.addMasteryPoint(owner, mode == 2 ? 0.20D : 0.06D);
            instance.markDirty();
            IncarnateFormSync.update(owner, instance, true);
        } catch (RuntimeException | LinkageError error) {
            log(error);
            blocked(instance, owner, mode, "attempt_failed");
        } finally {
            CASTING.remove(instance);
        }
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> damage) {
        // Damage that bypasses invulnerability passes unchanged, as do empty, non-finite or
        // non-positive amounts.
        if (!valid(instance, owner) || !positive(damage) || source == null
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return true;
        }
        boolean transformed = ready(instance, owner);
        boolean guard = false;
        try {
            // Guard is checked separately from the form, so it still applies during the 40 ticks
            // after a shatter release.
            guard = sameDimension(read(instance), owner)
                    && remaining(read(instance), GUARD, owner, 40) > 0
                    && instance.canInteractSkill(owner);
        } catch (RuntimeException | LinkageError error) {
            log(error);
        }
        if (transformed || guard) {
            // Guard halves damage and takes precedence over the form's 25% cut (35% mastered).
            // Example: 20 damage becomes 10 under guard, or 15 from the unmastered form.
            float reduction = guard ? 0.5F : instance.isMastered(owner) ? 0.35F : 0.25F;
            damage.set(damage.get() * (1.0F - reduction));
        }
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
            DamageSource source, Changeable<Float> damage) {
        if (ready(instance, owner) && positive(damage) && WorldVoiceDamage.isDirectMelee(source, owner)
                && WorldVoiceTargets.canTarget(owner, target, true)) {
            // Direct melee against a valid target while ready gains 15% (25% mastered), clamped to
            // Float.MAX_VALUE; 8 damage becomes 9.2 or 10.
            damage.set((float) Math.min(Float.MAX_VALUE,
                    damage.get() * (instance.isMastered(owner) ? 1.25D : 1.15D)));
        }
        return true;
    }

    /**
     * Takes the final damage of a landed hit and counts it only for direct melee or an Incarnate
     * strike from a living attacker.
     */
    public static void confirmDamage(LivingDamageEvent.Post event) {
        try {
            if (!Float.isFinite(event.getNewDamage()) || event.getNewDamage() <= 0.0F
                    || !(event.getSource().getEntity() instanceof LivingEntity owner)
                    || !WorldVoiceDamage.isDirectMelee(event.getSource(), owner)
                            && !IncarnateCombat.isStrike(event.getSource())) {
                return;
            }
            ManasSkillInstance instance = SkillAPI.getSkillsFrom(owner)
                    .getSkill(WorldVoiceSkillRegistry.INCARNATE.get()).orElse(null);
            if (!ready(instance, owner) || !WorldVoiceTargets.canConfirmHit(owner, event.getEntity())) {
                return;
            }
            CompoundTag state = read(instance);
            // HIT throttles charge: after one counted hit, further hits in the next 8 ticks add
            // nothing, so a strike that lands on several targets adds charge once.
            if (remaining(state, HIT, owner, 8) > 0) {
                return;
            }
            until(state, HIT, owner, 8);
            // Adds 10 (12 mastered), capped at 100; for example, 95 + 10 gives 100.
            state.putInt(CHARGE, Math.min(100, charge(state) + (instance.isMastered(owner) ? 12 : 10)));
            instance.addMasteryPoint(owner, 0.02D);
            instance.markDirty();
        } catch (RuntimeException | LinkageError error) {
            log(error);
        }
    }

    /**
     * Returns an empty compound when the instance or its tag is missing. CompoundTag.getCompound
     * hands back the stored compound only when STATE exists, so writes to the result persist only
     * in that case.
     */
    public static CompoundTag read(ManasSkillInstance instance) {
        return instance == null || instance.getTag() == null
                ? new CompoundTag() : instance.getTag().getCompound(STATE);
    }

    /**
     * Clamps the stored charge to 0–100, so out-of-range tag values are never spent.
     */
    public static int charge(CompoundTag state) {
        return Math.max(0, Math.min(100, state.getInt(CHARGE)));
    }

    /**
     * The form is visible while it is toggled, flagged, in its starting dimension and inside a
     * paid window of at most 20 ticks; ready also requires canInteractSkill and turns exceptions
     * into false.
     */
    public static boolean visible(ManasSkillInstance instance, LivingEntity owner) {
        return valid(instance, owner) && instance.isToggled() && read(instance).getBoolean(FORM)
                && sameDimension(read(instance), owner)
                && remaining(read(instance), PAID, owner, 20) > 0;
    }

    public static boolean ready(ManasSkillInstance instance, LivingEntity owner) {
        try {
            return visible(instance, owner) && instance.canInteractSkill(owner);
        } catch (RuntimeException | LinkageError error) {
            log(error);
            return false;
        }
    }

    /**
     * Ticks left until the deadline under key, but only within (0, maximum]; a missing key, a past
     * deadline or one more than maximum ahead all give 0. Example: deadline 1010 at tick 1000 with
     * maximum 40 gives 10.
     */
    public static int remaining(CompoundTag state, String key, LivingEntity owner, int maximum) {
        long now = owner.level().getGameTime();
        long end = state.getLong(key);
        long difference = end - now;
        return end > now && difference > 0L && difference <= maximum ? (int) difference : 0;
    }

    /**
     * Stores now + duration, saturating at Long.MAX_VALUE instead of overflowing.
     */
    private static void until(CompoundTag state, String key, LivingEntity owner, int duration) {
        long now = owner.level().getGameTime();
        state.putLong(key, now > Long.MAX_VALUE - duration ? Long.MAX_VALUE : now + duration);
    }

    private static boolean sameDimension(CompoundTag state, LivingEntity owner) {
        return dimension(owner).equals(state.getString(DIM));
    }

    private static String dimension(LivingEntity owner) {
        return owner.level().dimension().location().toString();
    }

    /**
     * True only if the owner's storage still holds this exact instance, so a replaced or forgotten
     * skill stops a cast in progress.
     */
    private static boolean owns(ManasSkillInstance instance, LivingEntity owner) {
        return SkillAPI.getSkillsFrom(owner).getSkill(instance.getSkill()).orElse(null) == instance;
    }

    /**
     * Server side only, with an owner that is alive, present and not a spectator.
     */
    private static boolean valid(ManasSkillInstance instance, LivingEntity owner) {
        return instance != null && owner != null && !owner.level().isClientSide && owner.isAlive()
                && !owner.isRemoved() && !owner.isSpectator();
    }

    private static boolean positive(Changeable<Float> damage) {
        return damage != null && !damage.isEmpty() && Float.isFinite(damage.get()) && damage.get() > 0.0F;
    }

    /**
     * Server-side teardown. clearAll removes the whole state; otherwise the dimension, guard and
     * reform deadlines survive while the form, payment, charge and hit throttle are reset.
     * Removing the instance from CASTING makes in-flight casts stop at their next contains check.
     */
    private static void end(ManasSkillInstance instance, LivingEntity owner, boolean clearAll) {
        if (instance == null || owner == null || owner.level().isClientSide) {
            return;
        }
        CASTING.remove(instance);
        instance.setToggled(false);
        CompoundTag state = read(instance);
        if (clearAll) {
            instance.getOrCreateTag().remove(STATE);
        } else {
            state.putBoolean(FORM, false);
            state.remove(PAID);
            state.putInt(CHARGE, 0);
            state.remove(HIT);
        }
        instance.markDirty();
        IncarnateBody.clear(owner);
        IncarnateFormSync.update(owner, instance, true);
    }

    private static void notice(LivingEntity owner, String key) {
        WorldVoiceFeedback.translatedNotice(owner, key, 80);
    }

    public static void log(Throwable error) {
        long now = System.nanoTime();
        // Writes at most one warning per 30 seconds; the subtraction compares nanoTime values in a
        // way that tolerates overflow.
        if (nextLog == 0L || now - nextLog >= 0L) {
            nextLog = now + 30_000_000_000L;
            LOGGER.log(System.Logger.Level.WARNING, "Incarnate could not complete an operation.", error);
        }
    }
}

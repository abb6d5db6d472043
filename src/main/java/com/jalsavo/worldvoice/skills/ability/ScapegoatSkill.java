/*
 * Runs a two-mode skill: mode 0 binds a "burden" to a hostile target and arms a melee hit that
 * spends it, and mode 1 hands off to ScapegoatDeathward. All per-owner state lives in the skill
 * instance's CompoundTag under the string keys below. onGameTick counts down the timers, lets
 * burden decay once its hold timer ends, and every 40 ticks refreshes the presence sense and the
 * aura while the skill is toggled. The damage hooks share that tag: taking damage from an eligible
 * attacker binds or adds burden, and hitting the stored target spends it for bonus damage and
 * healing.
 */
package com.jalsavo.worldvoice.skills.ability;

import com.jalsavo.worldvoice.skills.WorldVoiceGameTickSkill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class ScapegoatSkill extends WorldVoiceAdvancedSkill implements WorldVoiceGameTickSkill {
    /**
     * Holds the 1..40 phase of the periodic cycle in onGameTick.
     */
    private static final String TICK = "WorldVoiceScapegoatTick";
    private static final String SENSE_ACTIVE = "WorldVoiceScapegoatSenseActive";
    private static final String SENSE_AMOUNT = "WorldVoiceScapegoatSenseAmount";
    private static final String SIN = "WorldVoiceScapegoatSinTransfer";
    private static final String RETURN_ARMED = "WorldVoiceScapegoatReturnArmed";
    /**
     * Burden points, capped at 60 (90 when mastered) wherever they are written.
     */
    private static final String BURDEN = "WorldVoiceScapegoatBurden";
    /**
     * Hold timer; burden does not decay while this is above zero.
     */
    private static final String BURDEN_UNTIL = "WorldVoiceScapegoatBurdenUntil";
    /**
     * Target UUID string and dimension id; clearBurden sets both to empty strings.
     */
    private static final String BURDEN_TARGET = "WorldVoiceScapegoatBurdenTarget";
    private static final String BURDEN_DIMENSION = "WorldVoiceScapegoatBurdenDimension";
    // Countdown timers decremented once per game tick.
    private static final String[] TIMERS = {SIN, RETURN_ARMED, BURDEN_UNTIL};
    private static final System.Logger LOGGER = System.getLogger(ScapegoatSkill.class.getName());
    /**
     * Static, so one timestamp limits aura warnings across all instances.
     */
    private static long lastAuraError;

    public ScapegoatSkill() { super(125000.0D); }
    @Override public int getModes(ManasSkillInstance i) { return 2; }
    @Override public String getModeId(ManasSkillInstance i, int m) {
        // Mode 1 maps to the deathward id, and any other sanitized mode maps to return burden.
        return sanitize(m, 2) == 1 ? "scapegoat.deathward" : "scapegoat.return_burden";
    }
    @Override public double getMagiculeCost(LivingEntity o, ManasSkillInstance i, int m) {
        return sanitize(m, 2) == 1 ? 1_000.0D : 45.0D;
    }

    public void onToggleOn(ManasSkillInstance i, LivingEntity o) {
        if (!valid(i, o)) return;
        boolean mastered = i.isMastered(o);
        CompoundTag d = i.getOrCreateTag();
        // Uses max so that toggling on never shortens a longer SIN timer that is already running.
        d.putInt(SIN, Math.max(d.getInt(SIN), mastered ? 180 : 140));
        syncPresenceSense(i, o, SENSE_ACTIVE, SENSE_AMOUNT,
                true, mastered ? 0.45D : 0.30D);
        feedback(i, o, "worldvoice_scapegoat", "Misfortune has a new owner.", 90);
        curseAura(i, o, false);
        i.addMasteryPoint(o, 0.035D);
        i.markDirty();
    }

    public void onToggleOff(ManasSkillInstance i, LivingEntity o) {
        // Toggling off leaves burden and timers in place; they run down in onGameTick.
        if (!valid(i, o)) return;
        syncPresenceSense(i, o, SENSE_ACTIVE, SENSE_AMOUNT,
                false, 0.0D);
        feedback(i, o, "worldvoice_scapegoat", "The borrowed misfortune loosens.", 90);
        i.markDirty();
    }

    @Override public void onForgetSkill(ManasSkillInstance i, LivingEntity o) {
        if (i == null || o == null || o.level().isClientSide) return;
        // The finally block still resets the sense, burden and deathward if super.onForgetSkill
        // throws.
        try { super.onForgetSkill(i, o); }
        finally {
            syncPresenceSense(i, o, SENSE_ACTIVE,
                    SENSE_AMOUNT, false, 0.0D);
            clearBurden(i.getOrCreateTag());
            ScapegoatDeathward.clear(i, o);
            i.markDirty();
        }
    }

    /**
     * Per-skill ticking is disabled; all periodic work happens in onGameTick.
     */
    @Override public final boolean canTick(ManasSkillInstance i, LivingEntity o) { return false; }
    public final void onTick(ManasSkillInstance i, LivingEntity o) { }

    @Override public void onGameTick(ManasSkillInstance i, LivingEntity o) {
        if (!valid(i, o)) return;
        ScapegoatDeathward.tick(i, o);
        // Rechecked after the deathward tick, because the owner may have died. It also skips an
        // instance that is no longer the one registered on the owner.
        if (!valid(i, o) || SkillAPI.getSkillsFrom(o).getSkill(i.getSkill())
                .orElse(null) != i) return;
        CompoundTag d = i.getOrCreateTag();
        boolean mastered = i.isMastered(o);
        // Phase cycles 1..40; periodic work runs at 20 and 40.
        int phase = Math.floorMod(d.getInt(TICK), 40) + 1;
        d.putInt(TICK, phase);
        // Timers stop at 0 and never go negative.
        for (String key : TIMERS) if (d.getInt(key) > 0) d.putInt(key, d.getInt(key) - 1);
        d.putInt(BURDEN, Math.max(0, Math.min(mastered ? 90 : 60, d.getInt(BURDEN))));
        if (d.getInt(BURDEN_UNTIL) <= 0) {
            // Decay runs at 2 per tick (1 when mastered), so a full unmastered 60 empties in 30
            // ticks; at 0 the target is cleared too.
            d.putInt(BURDEN, Math.max(0, d.getInt(BURDEN) - (mastered ? 1 : 2)));
            if (d.getInt(BURDEN) == 0) clearBurden(d);
        }
        // Every 20 ticks the stored target is resolved again, and the burden is dropped if it is
        // gone, ineligible or in another dimension.
        if (phase % 20 == 0 && d.getInt(BURDEN) > 0) {
            LivingEntity target = storedTarget(d, o);
            if (target == null) clearBurden(d);
            else if (d.getInt(RETURN_ARMED) > 0) ScapegoatVisuals.mark(o, target);
        }
        if (phase == 40) {
            syncPresenceSense(i, o, SENSE_ACTIVE,
                    SENSE_AMOUNT, i.isToggled(),
                    i.isToggled() ? (mastered ? 0.45D : 0.30D) : 0.0D);
            if (i.isToggled()) {
                // This refresh runs every 40 ticks, so SIN stays above zero for as long as the
                // skill remains toggled.
                d.putInt(SIN, Math.max(d.getInt(SIN), mastered ? 120 : 80));
                if (d.getInt(BURDEN) > 0) curseAura(i, o, true);
                i.addMasteryPoint(o, 0.015D);
            }
        }
        i.markDirty();
    }

    public void onPressed(ManasSkillInstance i, LivingEntity o, int slot, int m) {
        // Modes outside 0..1 and cooldown-blocked presses return before any search or cost.
        if (!valid(i, o) || m < 0 || m >= 2 || cooldownBlocked(i, o, m)) return;
        // Mode 1 returns straight after the deathward cast, so none of the code below runs for it.
        if (m == 1) { ScapegoatDeathward.cast(i, o); return; }
        CompoundTag d = i.getOrCreateTag();
        boolean mastered = i.isMastered(o);
        LivingEntity target = null;
        boolean existing = false;
        if (m == 0) {
            target = storedTarget(d, o);
            // The existing burden is reused only if its target is within reach with line of sight;
            // otherwise the nearest threat is chosen.
            existing = d.getInt(BURDEN) > 0 && inReach(o, target, mastered ? 11.0D : 9.0D);
            if (!existing) target = nearestThreat(o, mastered ? 11.0D : 9.0D);
            // The target is checked before tryPayMagiculeCost, so a failed search costs nothing.
            if (target == null) { blocked(i, o, m, "burden_target"); return; }
        }
        if (!tryPayMagiculeCost(i, o, m)) return;
        if (m == 0) {
            if (existing) {
                // Re-arming an existing burden refreshes the armed and hold timers but adds no
                // burden.
                d.putInt(RETURN_ARMED, mastered ? 180 : 140);
                d.putInt(BURDEN_UNTIL, Math.max(d.getInt(BURDEN_UNTIL), mastered ? 240 : 180));
                d.putString(BURDEN_DIMENSION, o.level().dimension().location().toString());
                feedback(i, o, "worldvoice_scapegoat", "Return Burden armed: strike the burdened target with a melee hit.", 70);
            } else {
                // A fresh bind adds 7 burden (10 when mastered) with a hold of 160 ticks (220 when
                // mastered).
                bindBurden(i, o, target, mastered ? 10 : 7, mastered ? 220 : 160);
                d.putInt(RETURN_ARMED, mastered ? 140 : 100);
                feedback(i, o, "worldvoice_scapegoat", "Target bound. Return Burden is ready for your next melee hit on it.", 70);
            }
            ScapegoatVisuals.bind(o, target);
            cooldown(i, m, mastered ? 140 : 180);
            i.addMasteryPoint(o, 0.07D);
        }
        i.markDirty();
    }

    public boolean onDamageEntity(ManasSkillInstance i, LivingEntity o,
                                  LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (!valid(i, o) || !eligible(o, target) || !positive(amount)) return true;
        CompoundTag d = i.getOrCreateTag();
        boolean mastered = i.isMastered(o);
        int burden = Math.max(0, Math.min(mastered ? 90 : 60, d.getInt(BURDEN)));
        if (!isStoredTarget(d, o, target) || burden == 0) return true;
        // For an unmastered burden of 40: bonus = min(34, 40*0.75+6=36) = 34, spent = min(40,24) =
        // 24, burden left 16, and heal = max(3, 2.88) = 3.
        if (d.getInt(RETURN_ARMED) > 0 && WorldVoiceDamage.isDirectMelee(source, o)) {
            float bonus = Math.min(mastered ? 48.0F : 34.0F,
                    burden * (mastered ? 0.95F : 0.75F) + (mastered ? 10.0F : 6.0F));
            // Adding in double and clamping to Float.MAX_VALUE keeps the result from reaching
            // infinity.
            amount.set((float) Math.min(Float.MAX_VALUE,
                    (double) value(amount) + bonus));
            int spent = Math.min(burden, mastered ? 34 : 24);
            d.putInt(BURDEN, burden - spent);
            d.putInt(RETURN_ARMED, 0);
            ScapegoatVisuals.release(o, target);
            // When the whole burden was spent, the target and timers are cleared as well.
            if (burden == spent) clearBurden(d);
            feedback(i, o, "worldvoice_scapegoat", "The burden returns through your hand.", 65);
            i.addMasteryPoint(o, 0.08D); i.markDirty();
            WorldVoiceHealing.heal(o, Math.max(mastered ? 5.0F : 3.0F,
                    spent * (mastered ? 0.18F : 0.12F)));
        } else if (i.isToggled()) {
            multiply(amount, mastered ? 1.18F : 1.12F);
            if (chance(o, mastered ? 0.28F : 0.18F))
                WorldVoiceHealing.heal(o, mastered ? 2.0F : 1.0F);
            i.addMasteryPoint(o, 0.025D);
        }
        i.markDirty();
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance i, LivingEntity o,
                                 DamageSource source, Changeable<Float> amount) {
        // A null source or damage tagged BYPASSES_INVULNERABILITY passes through unchanged.
        if (!valid(i, o) || !positive(amount) || bypassesProtection(source)) return true;
        CompoundTag d = i.getOrCreateTag();
        boolean mastered = i.isMastered(o);
        float incoming = value(amount);
        LivingEntity attacker = source != null && source.getEntity() instanceof LivingEntity living
                && eligible(o, living) ? living : null;
        // With max health 100 the threshold is max(12, 22) = 22.
        boolean heavy = incoming >= Math.max(12.0F, o.getMaxHealth() * 0.22F);
        boolean ward = ScapegoatDeathward.active(i, o);
        // Toggled and unmastered, a 20-damage hit binds round(20*0.48) = 10 burden, and never less
        // than 1.
        if (attacker != null && (heavy || i.isToggled() || ward))
            bindBurden(i, o, attacker, Math.max(1, Math.round(incoming * (i.isToggled()
                    ? (mastered ? 0.65F : 0.48F) : (mastered ? 0.40F : 0.28F)))),
                    mastered ? 260 : 200);
        // The ward cancels the hit completely, but only after the burden has been recorded.
        if (ward) {
            amount.set(0.0F);
            i.markDirty();
            return true;
        }
        float multiplier = 1.0F;
        if (i.isToggled()) {
            // Toggled and unmastered, with SIN active and the stored target attacking:
            // 0.68-0.06-0.08 = 0.54, so 20 damage becomes 10.8.
            multiplier = mastered ? 0.58F : 0.68F;
            if (d.getInt(SIN) > 0) multiplier -= mastered ? 0.10F : 0.06F;
            if (attacker != null && isStoredTarget(d, o, attacker))
                multiplier -= mastered ? 0.12F : 0.08F;
            i.addMasteryPoint(o, 0.04D);
        } else if (attacker != null && isStoredTarget(d, o, attacker)
                && d.getInt(BURDEN) > 0) {
            multiplier = mastered ? 0.72F : 0.80F;
        }
        // Damage is never cut below 25% of the incoming amount (18% when mastered).
        amount.set(incoming * Math.max(mastered ? 0.18F : 0.25F, multiplier));
        i.markDirty();
        return true;
    }

    public void recordWardHit(ManasSkillInstance i, LivingEntity o,
                              DamageSource source, float blocked) {
        // Accepts only positive finite amounts coming from an eligible living attacker.
        if (source == null || !Float.isFinite(blocked) || blocked <= 0.0F
                || !(source.getEntity() instanceof LivingEntity attacker)
                || !eligible(o, attacker))
            return;
        boolean mastered = i.isMastered(o);
        // Uses the same ratios and duration as onTakenDamage to turn the blocked amount into
        // burden.
        bindBurden(i, o, attacker, Math.max(1, Math.round(blocked * (i.isToggled()
                ? (mastered ? 0.65F : 0.48F) : (mastered ? 0.40F : 0.28F)))),
                mastered ? 260 : 200);
    }

    public boolean onDeath(ManasSkillInstance i, LivingEntity o, DamageSource source) {
        // Returns false exactly when the deathward prevents this death.
        return !ScapegoatDeathward.preventDeath(i, o, source);
    }

    @Override public void onSkillMastered(ManasSkillInstance i, LivingEntity owner) {
        super.onSkillMastered(i, owner);
        if (valid(i, owner)) {
            feedback(i, owner, "worldvoice_scapegoat", "Misfortune kneels elsewhere.", 200);
            curseAura(i, owner, true);
        }
    }

    private static boolean valid(ManasSkillInstance i, LivingEntity o) {
        // Hooks act only on the server and only for a living owner.
        return i != null && o != null && o.level() != null
                && !o.level().isClientSide && o.isAlive();
    }

    private static boolean positive(Changeable<Float> amount) {
        // Rejects empty, NaN, infinite, zero and negative amounts.
        return amount != null && !amount.isEmpty()
                && Float.isFinite(value(amount)) && value(amount) > 0.0F;
    }

    private static boolean bypassesProtection(DamageSource source) {
        return source == null || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    private static boolean eligible(LivingEntity owner, LivingEntity target) {
        return WorldVoiceTargets.canTarget(owner, target, true);
    }

    private static boolean inReach(LivingEntity o, LivingEntity target, double range) {
        // Compares squared distance with the squared range, so no square root is needed.
        return eligible(o, target) && o.distanceToSqr(target) <= range * range
                && o.hasLineOfSight(target);
    }

    private static boolean isStoredTarget(CompoundTag d, LivingEntity o, LivingEntity target) {
        String dimension = d.getString(BURDEN_DIMENSION);
        // An empty stored dimension matches any dimension; otherwise it must equal the owner's
        // current dimension.
        return target.getUUID().toString().equals(d.getString(BURDEN_TARGET))
                && (dimension.isEmpty() || dimension.equals(
                o.level().dimension().location().toString()));
    }

    private static LivingEntity storedTarget(CompoundTag d, LivingEntity o) {
        // Returns null with no burden, off a server level, or when the stored UUID string is empty
        // or malformed (the caught exception).
        if (!(o.level() instanceof ServerLevel level) || d.getInt(BURDEN) <= 0) return null;
        try {
            Entity entity = level.getEntity(UUID.fromString(d.getString(BURDEN_TARGET)));
            return entity instanceof LivingEntity target && eligible(o, target)
                    && isStoredTarget(d, o, target) ? target : null;
        } catch (IllegalArgumentException ignored) { return null; }
    }

    private static LivingEntity nearestThreat(LivingEntity o, double range) {
        // Candidates must pass canTarget with false and then inReach, which applies canTarget with
        // true. The nearest by squared distance wins, and the result is null when there is none.
        return o.level().getEntitiesOfClass(LivingEntity.class, o.getBoundingBox().inflate(range),
                target -> WorldVoiceTargets.canTarget(o, target, false)
                        && inReach(o, target, range)).stream()
                .min(Comparator.comparingDouble(entity -> o.distanceToSqr(entity))).orElse(null);
    }

    private static void bindBurden(ManasSkillInstance i, LivingEntity o, LivingEntity target,
                                   int amount, int duration) {
        if (!eligible(o, target) || amount <= 0) return;
        CompoundTag d = i.getOrCreateTag();
        boolean mastered = i.isMastered(o);
        // Binding a different target discards the old burden; hitting the same target adds to it.
        int old = isStoredTarget(d, o, target) ? Math.max(0, d.getInt(BURDEN)) : 0;
        d.putString(BURDEN_TARGET, target.getUUID().toString());
        d.putString(BURDEN_DIMENSION, o.level().dimension().location().toString());
        // The sum is done in long and capped at 60/90, so a large amount cannot overflow.
        d.putInt(BURDEN, (int) Math.min(mastered ? 90L : 60L, old + (long) amount));
        d.putInt(BURDEN_UNTIL, Math.max(d.getInt(BURDEN_UNTIL), duration));
        d.putInt(SIN, Math.max(d.getInt(SIN), mastered ? 160 : 120));
        i.markDirty();
    }

    private static void clearBurden(CompoundTag d) {
        d.putInt(BURDEN, 0);
        d.putInt(BURDEN_UNTIL, 0);
        // Clearing also disarms Return Burden, so a stale arm never outlives its target.
        d.putInt(RETURN_ARMED, 0);
        d.putString(BURDEN_TARGET, "");
        d.putString(BURDEN_DIMENSION, "");
    }

    private static void curseAura(ManasSkillInstance i, LivingEntity o, boolean strong) {
        ScapegoatVisuals.aura(o, strong);
        // LinkageError is caught as well, so a failure to load what ScapegoatFear.pulse needs is
        // contained. Any such failure is logged at most once per 60 seconds.
        try { ScapegoatFear.pulse(i, o, strong); }
        catch (RuntimeException | LinkageError e) {
            long now = System.currentTimeMillis();
            if (now - lastAuraError > 60_000L) {
                lastAuraError = now;
                LOGGER.log(System.Logger.Level.WARNING,
                        "Scapegoat could not create its Tensura fear field.", e);
            }
        }
    }
}

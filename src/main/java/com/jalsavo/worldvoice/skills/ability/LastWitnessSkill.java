/*
 * A two-mode skill whose state lives in the skill instance's tag, advanced by each onGameTick
 * call. Mode 0 stores a nearby target and adds to a stored "account"; mode 1 arms a bonus that the
 * next direct melee hit spends in onDamageEntity. While the RECORD countdown is above zero,
 * onTakenDamage scales incoming damage down, feeds the account and stores the attacker. Tick,
 * press and damage handlers all call clearExpiredIdentity before reading the target, so an elapsed
 * record never reaches the target checks.
 */
package com.jalsavo.worldvoice.skills.ability;

import com.jalsavo.worldvoice.skills.WorldVoiceGameTickSkill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Last Witness: mode 0 (Testimony) records a nearby target, mode 1 (Final Statement) arms a
 * melee burst fed by the stored account. While a record is active, repeated damage types,
 * the recorded attacker and the toggle reduce incoming damage; heavy or near-fatal hits
 * trigger an emergency guard with healing.
 */
public class LastWitnessSkill extends WorldVoiceAdvancedSkill implements WorldVoiceGameTickSkill {

    /**
     * Tag keys for all per-skill state; counters hold remaining game ticks and are counted down in
     * onGameTick.
     */
    private static final String SCAN = "WorldVoiceLastWitnessTick";
    private static final String VISUAL_TICK = "WorldVoiceLastWitnessVisualTick";
    private static final String RECORD = "WorldVoiceLastWitnessRecord";
    private static final String SOURCE = "WorldVoiceLastWitnessDamageType";
    private static final String TARGET = "WorldVoiceLastWitnessTarget";
    private static final String DIMENSION = "WorldVoiceLastWitnessTargetDimension";
    private static final String ACCOUNT = "WorldVoiceLastWitnessAccount";
    private static final String ARMED = "WorldVoiceLastWitnessArmed";
    private static final String EMERGENCY_CD = "WorldVoiceLastWitnessEmergencyCD";
    private static final String FEEDBACK_CD = "WorldVoiceLastWitnessFeedbackCD";
    private static final System.Logger LOGGER = System.getLogger(LastWitnessSkill.class.getName());
    /**
     * Time of the last logged warning, shared by every instance; log uses it to write at most one
     * warning per 60 seconds.
     */
    private static long lastError;

    public LastWitnessSkill() { super(165_000D); }

    @Override public int getModes(ManasSkillInstance skill) { return 2; }

    @Override
    public String getModeId(ManasSkillInstance skill, int mode) {
        return sanitize(mode, 2) == 0 ? "last_witness.testimony" : "last_witness.final_statement";
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int mode) {
        return sanitize(mode, 2) == 0 ? 35D : 120D;
    }

    /**
     * Returning false keeps the library's own tick path idle, so onGameTick must be driven from
     * elsewhere.
     */
    @Override public final boolean canTick(ManasSkillInstance skill, LivingEntity entity) { return false; }
    public final void onTick(ManasSkillInstance skill, LivingEntity entity) { /* ticking is handled in onGameTick */ }

    /**
     * Identity is cleared before RECORD is raised, so a target from an elapsed record is not
     * brought back by the new window.
     */
    public void onToggleOn(ManasSkillInstance skill, LivingEntity entity) {
        if (!valid(skill, entity)) return;
        CompoundTag tag = skill.getOrCreateTag();
        clearExpiredIdentity(tag);
        boolean mastered = skill.isMastered(entity);
        // Math.max only extends: with 300 ticks left, 300 stays rather than dropping to 180.
        tag.putInt(RECORD, Math.max(tag.getInt(RECORD), mastered ? 240 : 180));
        // With SCAN at 35, the first proximity scan runs on the 35th following onGameTick call.
        tag.putInt(SCAN, 35);
        syncSense(skill, entity, true, mastered);
        LastWitnessVisuals.recordPulse(entity);
        feedback(skill, entity, "worldvoice_last_witness", "The soul begins its record.", 80);
        skill.markDirty();
    }

    public void onToggleOff(ManasSkillInstance skill, LivingEntity entity) {
        // Uses only a null and client check, not valid(), so the sense is still switched off for a
        // dead or removed entity.
        if (skill == null || entity == null || entity.level().isClientSide()) return;
        syncSense(skill, entity, false, false);
        skill.markDirty();
    }

    @Override
    public void onForgetSkill(ManasSkillInstance skill, LivingEntity entity) {
        if (skill == null || entity == null || entity.level().isClientSide()) return;
        // The finally block turns the sense off even if the parent's forget handler throws.
        try { super.onForgetSkill(skill, entity); } finally { onToggleOff(skill, entity); }
    }

    @Override
    public void onGameTick(ManasSkillInstance skill, LivingEntity entity) {
        if (!valid(skill, entity)) return;
        CompoundTag tag = skill.getOrCreateTag();
        // Each counter is clamped to its cap before losing one, e.g. a RECORD of 500 becomes 359
        // and a negative value becomes 0.
        decrement(tag, SCAN, 35); decrement(tag, RECORD, 360); decrement(tag, ARMED, 200);
        decrement(tag, EMERGENCY_CD, 300); decrement(tag, FEEDBACK_CD, 80);
        // Runs after the decrements so a record that reaches 0 on this call drops its target on
        // this same call.
        clearExpiredIdentity(tag);
        boolean mastered = skill.isMastered(entity);
        // Called to normalise the stored account into 0 to the cap; the return value is unused
        // here.
        account(tag, mastered);
        syncSense(skill, entity, skill.isToggled(), mastered);
        // While toggled, a scan runs once per 35 calls; a non-player target within 11 or 14 blocks
        // extends RECORD to at least 100 or 140.
        if (skill.isToggled() && tag.getInt(SCAN) == 0) {
            tag.putInt(SCAN, 35);
            double radius = mastered ? 14D : 11D;
            try { if (nearestTarget(entity, radius, false) != null) tag.putInt(RECORD, Math.max(tag.getInt(RECORD), mastered ? 140 : 100)); }
            catch (RuntimeException | LinkageError exception) { log(exception); }
        }
        int visual = tag.getInt(VISUAL_TICK);
        // VISUAL_TICK cycles 0 to 19 and any out-of-range value restarts at 0, so markers play on
        // one call in twenty.
        visual = visual >= 0 && visual < 19 ? visual + 1 : 0;
        tag.putInt(VISUAL_TICK, visual);
        if (visual == 0) {
            LivingEntity target = storedTarget(tag, entity);
            // A target that cannot be resolved, is in another dimension or is no longer eligible
            // is forgotten.
            if (target == null) clearTarget(tag); else LastWitnessVisuals.marker(entity, target);
            if (tag.getInt(ARMED) > 0) LastWitnessVisuals.ready(entity);
        }
        skill.markDirty();
    }

    public void onPressed(ManasSkillInstance skill, LivingEntity entity, int keyNumber, int mode) {
        // Checks run in order suppression, cooldown, target search, then payment, so a failed
        // search costs no magicules.
        if (!valid(skill, entity) || mode < 0 || mode >= 2) return;
        if (!skill.canInteractSkill(entity)) { blocked(skill, entity, mode, "suppressed"); return; }
        if (cooldownBlocked(skill, entity, mode)) return;
        boolean mastered = skill.isMastered(entity);
        LivingEntity targeted = null;
        if (mode == 0) {
            try { targeted = nearestTarget(entity, mastered ? 18D : 14D, true); }
            catch (RuntimeException | LinkageError exception) { log(exception); blocked(skill, entity, mode, "unavailable"); return; }
        }
        if (!tryPayMagiculeCost(skill, entity, mode)) return;
        CompoundTag tag = skill.getOrCreateTag();
        clearExpiredIdentity(tag);
        if (mode == 0) {
            if (targeted != null) {
                rememberTarget(tag, entity, targeted);
                // Overwrites RECORD instead of taking the maximum, so a longer remaining window is
                // replaced.
                tag.putInt(RECORD, mastered ? 280 : 220);
                // Unmastered with an account of 40: min(48, 40 + 12) = 48.
                tag.putFloat(ACCOUNT, Math.min(accountCap(mastered), account(tag, mastered) + (mastered ? 18F : 12F)));
                LastWitnessVisuals.witnessSeal(entity, targeted);
                feedback(skill, entity, "worldvoice_last_witness", "Testimony recorded.", 80);
                skill.addMasteryPoint(entity, 0.1D);
            } else {
                tag.putInt(RECORD, Math.max(tag.getInt(RECORD), mastered ? 180 : 120));
                LastWitnessVisuals.recordPulse(entity);
                feedback(skill, entity, "worldvoice_last_witness", "Testimony: no eligible target; your own record remains active.", 80);
                skill.addMasteryPoint(entity, 0.04D);
            }
            cooldown(skill, mode, mastered ? 120 : 140);
        } else {
            // The armed window is 160 or 200 ticks, within the 200 cap that decrement enforces on
            // ARMED.
            tag.putInt(ARMED, mastered ? 200 : 160); tag.putInt(RECORD, Math.max(tag.getInt(RECORD), mastered ? 220 : 160));
            account(tag, mastered); LastWitnessVisuals.arm(entity);
            feedback(skill, entity, "worldvoice_last_witness", "Final Statement armed: land a melee hit before it expires.", 90);
            skill.addMasteryPoint(entity, 0.08D); cooldown(skill, mode, mastered ? 360 : 420);
        }
        skill.markDirty();
    }

    public boolean onDamageEntity(ManasSkillInstance skill, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Returns true on every path; an invalid call or ineligible target leaves the damage
        // unchanged.
        if (!valid(skill, entity) || !positive(amount) || !eligible(entity, target, true)) return true;
        CompoundTag tag = skill.getOrCreateTag(); clearExpiredIdentity(tag);
        boolean mastered = skill.isMastered(entity);
        boolean recordTarget = isRecordedTarget(tag, entity, target);
        double value = value(amount);
        // Hits on the recorded target are multiplied by 1.17, or 1.26 when mastered.
        if (recordTarget) value *= mastered ? 1.26D : 1.17D;
        if (tag.getInt(ARMED) > 0 && WorldVoiceDamage.isDirectMelee(source, entity)) {
            float accounted = account(tag, mastered);
            // Unmastered with an account of 20: bonus = 24 + 20 = 44, or 19.8 after the 0.45
            // factor for a target other than the recorded one.
            double bonus = (mastered ? 34D : 24D) + accounted * (mastered ? 1.25D : 1.0D);
            if (!recordTarget) bonus *= 0.45D;
            // The burst consumes the arm and keeps 15 percent of the account, so 20 becomes 3.
            value += bonus; tag.putInt(ARMED, 0); tag.putFloat(ACCOUNT, accounted * 0.15F);
            tag.putInt(RECORD, mastered ? 160 : 110);
            // value is a double, so it is clamped to Float.MAX_VALUE before narrowing.
            amount.set((float)Math.min(Float.MAX_VALUE, value));
            LastWitnessVisuals.finalStatement(entity, target);
            feedback(skill, entity, "worldvoice_last_witness", "The last witness speaks.", 120);
            skill.addMasteryPoint(entity, recordTarget ? 0.2D : 0.08D);
        } else amount.set((float)Math.min(Float.MAX_VALUE, value));
        skill.markDirty(); return true;
    }

    public boolean onTakenDamage(ManasSkillInstance skill, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // A null source or one tagged as bypassing invulnerability gets no reduction and changes
        // no state.
        if (!valid(skill, entity) || !positive(amount) || source == null || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
        CompoundTag tag = skill.getOrCreateTag(); clearExpiredIdentity(tag);
        boolean mastered = skill.isMastered(entity); float incoming = value(amount); String key = sourceKey(source);
        LivingEntity attacker = source.getEntity() instanceof LivingEntity living && eligible(entity, living, true) ? living : null;
        boolean recording = tag.getInt(RECORD) > 0; float multiplier = 1F;
        // Compared against the previous hit's type, so this must precede the store further down.
        // Factors multiply: unmastered with all three reductions gives 0.7 × 0.82 × 0.92 ≈ 0.528.
        if (recording && !key.isEmpty() && key.equals(tag.getString(SOURCE))) multiplier *= mastered ? 0.58F : 0.7F;
        if (recording && attacker != null && isRecordedTarget(tag, entity, attacker)) multiplier *= mastered ? 0.72F : 0.82F;
        if (recording && skill.isToggled()) multiplier *= mastered ? 0.86F : 0.92F;
        // Unmastered with 40 max health, a hit counts as large at 11.2 or more; with 10 health
        // left, near-fatal is 7.2 or more.
        boolean large = incoming >= Math.max(10F, entity.getMaxHealth() * (mastered ? 0.22F : 0.28F));
        boolean nearDeath = incoming >= Math.max(1F, entity.getHealth() * 0.72F);
        boolean emergency = (large || nearDeath) && tag.getInt(EMERGENCY_CD) <= 0;
        // The emergency factor stacks on the others and is then unavailable for 300 ticks, or 220
        // when mastered.
        if (emergency) { multiplier *= mastered ? 0.48F : 0.6F; tag.putInt(EMERGENCY_CD, mastered ? 220 : 300); tag.putInt(RECORD, mastered ? 360 : 280); skill.addMasteryPoint(entity, 0.18D); }
        amount.set(incoming * multiplier);
        if (key.isEmpty()) tag.remove(SOURCE); else tag.putString(SOURCE, key);
        tag.remove("WorldVoiceLastWitnessSource");
        if (attacker != null) rememberTarget(tag, entity, attacker);
        tag.putInt(RECORD, Math.max(tag.getInt(RECORD), mastered ? 180 : 130));
        // The account grows by a share of the damage before reduction: a 20-point hit adds 6.4
        // unmastered.
        tag.putFloat(ACCOUNT, (float)Math.min(accountCap(mastered), account(tag, mastered) + incoming * (mastered ? 0.42D : 0.32D)));
        if (emergency) { LastWitnessVisuals.guard(entity); feedback(skill, entity, "worldvoice_last_witness", "That almost ended you.", 120); }
        // The seal visual is rate-limited by FEEDBACK_CD to once per 80 ticks and plays for large
        // hits or on a 14 percent roll.
        if (attacker != null && tag.getInt(FEEDBACK_CD) <= 0 && (large || chance(entity, 0.14F))) { tag.putInt(FEEDBACK_CD, 80); LastWitnessVisuals.witnessSeal(entity, attacker); }
        skill.markDirty();
        // Healing comes after the tag is marked dirty; with 80 max health, unmastered heals max(5,
        // 8) = 8.
        if (emergency) WorldVoiceHealing.heal(entity, Math.max(mastered ? 8F : 5F, entity.getMaxHealth() * (mastered ? 0.16F : 0.10F)));
        return true;
    }

    @Override
    public void onSkillMastered(ManasSkillInstance skill, LivingEntity entity) {
        if (!valid(skill, entity)) return;
        super.onSkillMastered(skill, entity);
        feedback(skill, entity, "worldvoice_last_witness", "The record refuses to close.", 140); LastWitnessVisuals.recordPulse(entity);
    }

    /**
     * All handlers that use this act only on the server, for a living, present, non-spectator
     * entity.
     */
    private static boolean valid(ManasSkillInstance skill, LivingEntity entity) {
        return skill != null && entity != null && entity.isAlive() && !entity.isRemoved() && !entity.isSpectator()
                && !entity.level().isClientSide();
    }

    private static boolean positive(Changeable<Float> amount) {
        float value = value(amount);
        return Float.isFinite(value) && value > 0F;
    }

    private static float accountCap(boolean mastered) { return mastered ? 72F : 48F; }

    /**
     * Non-finite values become 0 and the result is clamped to the cap; the tag is written only if
     * that changed it.
     */
    private static float account(CompoundTag tag, boolean mastered) {
        float value = tag.getFloat(ACCOUNT);
        if (!Float.isFinite(value)) value = 0F;
        value = Math.max(0F, Math.min(accountCap(mastered), value));
        if (tag.getFloat(ACCOUNT) != value) tag.putFloat(ACCOUNT, value);
        return value;
    }

    private static void decrement(CompoundTag tag, String key, int max) {
        int before = tag.getInt(key); int after = Math.max(0, Math.min(max, Math.max(0, before)) - 1);
        if (before != after) tag.putInt(key, after);
    }

    private static void syncSense(ManasSkillInstance skill, LivingEntity entity, boolean active, boolean mastered) {
        syncPresenceSense(skill, entity, "WorldVoiceLastWitnessSenseActive",
                "WorldVoiceLastWitnessSenseAmount", active, active ? (mastered ? 2D : 1.25D) : 0D);
    }

    private static boolean eligible(LivingEntity owner, LivingEntity target, boolean players) {
        return WorldVoiceTargets.canTarget(owner, target, players);
    }

    /**
     * The box query is a coarse prefilter; the exact radius and line of sight are checked
     * afterwards, and the closest by squared distance wins or null is returned.
     */
    private static LivingEntity nearestTarget(LivingEntity entity, double radius, boolean players) {
        return entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(radius), other -> eligible(entity, other, players))
                .stream().filter(other -> entity.position().distanceToSqr(other.position()) <= radius * radius && entity.hasLineOfSight(other))
                .min(Comparator.comparingDouble(other -> entity.position().distanceToSqr(other.position()))).orElse(null);
    }

    private static void rememberTarget(CompoundTag tag, LivingEntity owner, LivingEntity target) {
        tag.putString(TARGET, target.getUUID().toString()); tag.putString(DIMENSION, owner.level().dimension().location().toString());
    }

    /**
     * Matching requires an active record, the same UUID string and the owner's current dimension
     * equal to the stored one.
     */
    private static boolean isRecordedTarget(CompoundTag tag, LivingEntity owner, LivingEntity target) {
        return tag.getInt(RECORD) > 0 && target.getUUID().toString().equals(tag.getString(TARGET))
                && owner.level().dimension().location().toString().equals(tag.getString(DIMENSION));
    }

    private static LivingEntity storedTarget(CompoundTag tag, LivingEntity entity) {
        if (tag.getInt(RECORD) <= 0 || tag.getString(TARGET).isEmpty() || !(entity.level() instanceof ServerLevel level)) return null;
        if (!level.dimension().location().toString().equals(tag.getString(DIMENSION))) return null;
        try {
            // A stored string that is not a UUID makes fromString throw, which is treated as no
            // target so the caller clears it.
            Entity found = level.getEntity(UUID.fromString(tag.getString(TARGET)));
            return found instanceof LivingEntity living && eligible(entity, living, true) ? living : null;
        } catch (IllegalArgumentException exception) { return null; }
    }

    private static void clearTarget(CompoundTag tag) { tag.remove(TARGET); tag.remove(DIMENSION); }

    private static void clearExpiredIdentity(CompoundTag tag) { if (tag.getInt(RECORD) <= 0) { clearTarget(tag); tag.remove(SOURCE); tag.remove("WorldVoiceLastWitnessSource"); } }

    /**
     * Returns an empty string when the type has no registry key or lookup fails; an empty key
     * never matches and removes SOURCE.
     */
    private static String sourceKey(DamageSource source) {
        try { return source.typeHolder().unwrapKey().map(key -> key.location().toString()).orElse(""); }
        catch (RuntimeException | LinkageError exception) { log(exception); return ""; }
    }

    static void log(Throwable exception) {
        // lastError starts at 0, so the first failure is always logged.
        long now = System.currentTimeMillis();
        if (now - lastError > 60_000L) { lastError = now; LOGGER.log(System.Logger.Level.WARNING, "Last Witness could not complete an ability operation.", exception); }
    }
}

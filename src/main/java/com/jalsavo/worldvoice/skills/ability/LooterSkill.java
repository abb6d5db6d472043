/*
 * Implements a skill with two pressed modes and a toggled passive, all state kept as counters in
 * the skill instance's tag. Mode 0 hits nearby visible targets and heals half the damage dealt;
 * mode 1 gilds the main-hand weapon once it passes a check. While toggled, onGameTick decays
 * timers and refreshes greed, outgoing hits are scaled up and can grant shield charges, and
 * incoming hits are reduced by spending a shield, by an emergency tier on a cooldown, or by a flat
 * cut. The static CASTING set stops a press from re-entering itself and ends it early if the skill
 * is forgotten mid-cast.
 */
package com.jalsavo.worldvoice.skills.ability;

import com.jalsavo.worldvoice.skills.WorldVoiceGameTickSkill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class LooterSkill extends WorldVoiceAdvancedSkill implements WorldVoiceGameTickSkill {
    /**
     * Tag keys: SHIELD is kept in 0..6, GREED in 0..420, and PROC, TOGGLE, EMERGENCY and GUARD are
     * countdowns that drop by one each game tick. PERMANENT, PERMANENT_LEVEL and GILDED are only
     * ever deleted, by clearLegacy.
     */
    private static final String SHIELD = "WorldVoiceLooterShield", GILDED = "WorldVoiceLooterGildedTicks", GREED = "WorldVoiceLooterGreed";
    private static final String TICK = "WorldVoiceLooterTick", EMERGENCY = "WorldVoiceLooterEmergencyCd", PERMANENT = "WorldVoiceLooterPermanentGilded";
    private static final String PERMANENT_LEVEL = "WorldVoiceLooterPermanentGildedLevel", MASTERY = "WorldVoiceLooterMasteryTick";
    private static final String PROC = "WorldVoiceLooterLeechCd", TOGGLE = "WorldVoiceLooterToggleCd", GUARD = "WorldVoiceLooterGuardVisual";
    private static final String AMBIENT = "WorldVoiceLooterAmbientActive";
    /**
     * Identity set of instances whose press is running. onPressed only proceeds when add succeeds.
     * onForgetSkill removes the instance, so a running cast returns at its next contains check.
     */
    private static final Set<ManasSkillInstance> CASTING = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final System.Logger LOGGER = System.getLogger(LooterSkill.class.getName());
    /**
     * System.nanoTime of the last logged warning, where 0 means none yet; it is static, so one
     * limit covers every instance.
     */
    private static long lastError;

    public LooterSkill() { super(65_000D); }
    public int getModes(ManasSkillInstance instance) { return 2; }
    /**
     * A mode that sanitizes to 0 is Greed Cut; any other is Gilded Edge.
     */
    public String getModeId(ManasSkillInstance skill, int mode) { return sanitize(mode, 2) == 0 ? "looter.greed_cut" : "looter.gilded_edge"; }
    public double getMagiculeCost(LivingEntity caster, ManasSkillInstance skill, int mode) { return sanitize(mode, 2) == 0 ? 22D : 45D; }
    /**
     * The built-in tick is disabled, and all periodic work runs in onGameTick instead.
     */
    public final boolean canTick(ManasSkillInstance instance, LivingEntity owner) { return false; }
    public final void onTick(ManasSkillInstance instance, LivingEntity owner) { }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity owner) {
        if (!valid(instance, owner)) return;
        CompoundTag data = instance.getOrCreateTag();
        boolean mastered = instance.isMastered(owner); clearLegacy(data); sense(instance, owner, true, mastered); data.putBoolean(AMBIENT, true);
        LooterVisuals.ready(owner, data.getInt(SHIELD), true);
        // TOGGLE blocks a fresh grant for 100 ticks, so toggling quickly gives no new shields or
        // mastery. extend only raises a value: mastered with SHIELD 1 gives 3, while SHIELD 5
        // stays 5.
        if (data.getInt(TOGGLE) <= 0) { data.putInt(TOGGLE, 100); extend(data, SHIELD, mastered ? 3 : 2, 6); extend(data, GREED, mastered ? 240 : 180, 420); instance.addMasteryPoint(owner, 0.04D); }
        instance.markDirty();
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity owner) {
        if (instance == null || owner == null || owner.level().isClientSide) return;
        // forceStop is true so the visual stops even if AMBIENT was never stored.
        clearPassive(instance, owner, true); sense(instance, owner, false, instance.isMastered(owner)); instance.markDirty();
    }

    public void onForgetSkill(ManasSkillInstance instance, LivingEntity owner) {
        if (instance == null || owner == null || owner.level().isClientSide) return;
        CASTING.remove(instance); CompoundTag data = instance.getOrCreateTag();
        // Every key is removed, including the legacy ones, so re-learning the skill starts from
        // empty counters.
        for (String key : new String[] { SHIELD, GILDED, GREED, TICK, EMERGENCY, PERMANENT, PERMANENT_LEVEL, MASTERY, PROC, TOGGLE, GUARD, AMBIENT }) data.remove(key);
        LooterVisuals.stopPassive(owner);
        // finally clears presence sense and marks the instance dirty even if the parent method
        // throws.
        try { super.onForgetSkill(instance, owner); } finally { syncPresenceSense(instance, owner, "WorldVoiceLooterPresenceActive", "WorldVoiceLooterPresenceAmount", false, 0D); instance.markDirty(); }
    }

    public void onGameTick(ManasSkillInstance instance, LivingEntity owner) {
        if (!valid(instance, owner)) return;
        CompoundTag data = instance.getOrCreateTag(); boolean mastered = instance.isMastered(owner);
        // When MASTERY is missing it is seeded from TICK, for example TICK 7 gives 700. floorMod
        // turns negative stored values back into 0..3999.
        int mastery = data.contains(MASTERY, Tag.TAG_ANY_NUMERIC) ? Math.floorMod(data.getInt(MASTERY), 4000) : Math.floorMod(data.getInt(TICK), 40) * 100;
        mastery = (mastery + 1) % 4000; data.putInt(MASTERY, mastery);
        // The counter wraps to 0 once every 4000 ticks, which awards mastery only while toggled.
        if (mastery == 0 && instance.isToggled()) instance.addMasteryPoint(owner, 0.03D);
        // TICK cycles 0..119, so greed is refreshed at 0, 40 and 80 and the nearby scan runs at 0
        // and 60.
        int tick = (Math.floorMod(data.getInt(TICK), 120) + 1) % 120; data.putInt(TICK, tick); clearLegacy(data);
        // decrement clamps first, so a stray GREED of 500 becomes 419 rather than staying out of
        // range.
        decrement(data, GREED, 420); decrement(data, EMERGENCY, 160); decrement(data, PROC, 10); decrement(data, TOGGLE, 100); decrement(data, GUARD, 10);
        data.putInt(SHIELD, clamp(data.getInt(SHIELD), 6));
        // The unforced clear stops the visual only when AMBIENT was set, so the cleanup can run
        // every tick while off.
        if (!instance.isToggled()) clearPassive(instance, owner, false); else data.putBoolean(AMBIENT, true);
        sense(instance, owner, instance.isToggled(), mastered);
        if (instance.isToggled() && tick % 40 == 0) extend(data, GREED, mastered ? 120 : 80, 420);
        // nearby sorts by distance, so markers go to the three closest targets.
        if (instance.isToggled() && tick % 60 == 0) { List<LivingEntity> near = nearby(owner, mastered ? 32D : 24D, mastered ? 18 : 12); if (!near.isEmpty()) extend(data, GREED, mastered ? 160 : 110, 420); for (int i = 0; i < Math.min(3, near.size()); i++) LooterVisuals.claimMarker(owner, near.get(i)); }
        if (tick % 20 == 0 && instance.isToggled()) LooterVisuals.ready(owner, data.getInt(SHIELD), true); instance.markDirty();
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity owner, int keyNumber, int rawMode) {
        // CASTING.add comes last, so every earlier return leaves the set untouched and only a
        // started cast needs the finally removal.
        if (!valid(instance, owner) || rawMode < 0 || rawMode >= 2 || cooldownBlocked(instance, owner, rawMode) || !CASTING.add(instance)) return;
        // The weapon is checked before payment, so a refused weapon costs no magicules and starts
        // no cooldown.
        try { ItemStack weapon = null; if (rawMode == 1) { try { weapon = owner.getMainHandItem(); if (!LooterGildedEdge.canApply(weapon)) { blocked(instance, owner, rawMode, LooterGildedEdge.enhanced(weapon) ? "already_gilded" : "gilded_weapon"); return; } } catch (RuntimeException | LinkageError error) { log(error); blocked(instance, owner, rawMode, "unavailable"); return; } }
            if (!tryPayMagiculeCost(instance, owner, rawMode)) return;
            // The cooldown starts after payment succeeds: 65 or 85 for Greed Cut and 120 or 160
            // for Gilded Edge, mastered or not.
            instance.getOrCreateTag(); boolean mastered = instance.isMastered(owner); cooldown(instance, rawMode, rawMode == 0 ? (mastered ? 65 : 85) : (mastered ? 120 : 160));
            // Each target is checked again before LooterCut.hurt, and a failure on one target is
            // logged without ending the loop. damage sums the returned values.
            if (rawMode == 0) { double damage = 0D; for (LivingEntity target : nearby(owner, mastered ? 9D : 7D, mastered ? 8 : 5)) { if (!CASTING.contains(instance)) return; try { double range = mastered ? 9D : 7D; if (eligible(owner, target, false) && owner.position().distanceToSqr(target.position()) <= range * range && owner.hasLineOfSight(target)) damage += LooterCut.hurt(owner, target, mastered ? 28F : 18F); } catch (RuntimeException | LinkageError error) { log(error); } }
                // Half the dealt damage is healed, for example 30 dealt gives 15. The min keeps
                // the float cast finite.
                if (!CASTING.contains(instance)) return; instance.addMasteryPoint(owner, 0.12D); instance.markDirty(); if (damage > 0D) { heal(owner, (float) Math.min(Float.MAX_VALUE, damage * 0.5D)); feedback(instance, owner, "WorldVoiceLooterClaimedMsg", "Greed Cut: recovery attempted for half the health damage dealt.", 40); } else feedback(instance, owner, "WorldVoiceLooterClaimedMsg", "Greed Cut dealt no health damage; no healing gained. Cost and cooldown applied.", 40);
                LooterVisuals.cut(owner, mastered ? 9D : 7D);
            } else { try { LooterGildedEdge.apply(weapon); } catch (RuntimeException | LinkageError error) { log(error); blocked(instance, owner, rawMode, "attempt_failed"); return; }
                if (!CASTING.contains(instance)) return; instance.addMasteryPoint(owner, 0.16D); instance.markDirty(); LooterVisuals.gilded(owner, true); feedback(instance, owner, "WorldVoiceLooterGildedMsg", "Gilded Edge awakens.", 40); }
            // A failed swing animation is logged rather than undoing the cast.
            try { owner.swing(InteractionHand.MAIN_HAND, true); } catch (RuntimeException | LinkageError error) { log(error); }
        } finally { CASTING.remove(instance); }
    }

    /**
     * Always returns true. Eligible hits are scaled by 1.15, or 1.22 mastered, so 10 becomes 11.5.
     */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (!valid(instance, owner) || !instance.isToggled() || !positive(amount) || !eligible(owner, target, true)) return true;
        CompoundTag data = instance.getOrCreateTag(); boolean mastered = instance.isMastered(owner); double bonus = mastered ? 1.22D : 1.15D;
        amount.set((float) Math.min(Float.MAX_VALUE, amount.get() * bonus));
        // Greed Cut damage cannot trigger this. PROC allows one trigger per 10 ticks, granting
        // shields and a small heal at a 30% chance, or 45% mastered.
        try { if (!LooterCut.isCut(source) && data.getInt(PROC) <= 0 && owner.getRandom().nextFloat() < (mastered ? 0.45F : 0.30F)) { data.putInt(PROC, 10); extend(data, SHIELD, mastered ? 2 : 1, 6); instance.markDirty(); heal(owner, mastered ? 3F : 2F); } } catch (RuntimeException | LinkageError error) { log(error); }
        instance.addMasteryPoint(owner, 0.05D); instance.markDirty(); return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        // Damage that bypasses invulnerability passes through unchanged.
        if (!valid(instance, owner) || !instance.isToggled() || !positive(amount) || source == null || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
        CompoundTag data = instance.getOrCreateTag(); boolean mastered = instance.isMastered(owner); int shields = clamp(data.getInt(SHIELD), 6);
        // Tiers are tried in order: a shield charge, then emergency, then a flat cut. Emergency
        // needs no shields, an idle EMERGENCY timer, and either a hit of at least 28% max health
        // or health at or below 40%. With max 20, a hit of 6 (at least 5.6) qualifies; it refills
        // shields without spending one on that hit.
        float multiplier = 1F; boolean emergency = false;
        // Unmastered, a 20-point hit becomes 7.2.
        if (shields > 0) { data.putInt(SHIELD, shields - 1); multiplier = mastered ? 0.26F : 0.36F; }
        else if (healthyValues(owner) && ((amount.get() >= owner.getMaxHealth() * 0.28F) || owner.getHealth() <= owner.getMaxHealth() * 0.40F) && data.getInt(EMERGENCY) <= 0) { emergency = true; multiplier = mastered ? 0.32F : 0.44F; data.putInt(EMERGENCY, mastered ? 120 : 160); data.putInt(SHIELD, mastered ? 3 : 2); extend(data, GREED, mastered ? 240 : 160, 420); }
        else multiplier = mastered ? 0.62F : 0.72F;
        amount.set(amount.get() * multiplier); instance.markDirty();
        // The plain cut gives no feedback or mastery. GUARD limits the guard visual to once per 10
        // ticks.
        if (shields > 0 || emergency) { if (emergency) heal(owner, healAmount(owner, mastered)); if (data.getInt(GUARD) <= 0) { data.putInt(GUARD, 10); LooterVisuals.guard(owner, emergency); } feedback(instance, owner, "WorldVoiceLooterTributeMsg", "Tribute taken.", 100); instance.addMasteryPoint(owner, emergency ? 0.08D : 0.05D); }
        return true;
    }

    private static List<LivingEntity> nearby(LivingEntity owner, double range, int max) {
        // The inflated box is narrowed to a sphere by the squared distance check. A predicate that
        // throws rejects its target, and a failed query yields an empty list.
        try { return owner.level().getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(range), target -> { try { return eligible(owner, target, false) && owner.position().distanceToSqr(target.position()) <= range * range && owner.hasLineOfSight(target); } catch (RuntimeException | LinkageError error) { log(error); return false; } }).stream().sorted(Comparator.comparingDouble(target -> owner.position().distanceToSqr(target.position()))).limit(max).toList(); }
        catch (RuntimeException | LinkageError error) { log(error); return List.of(); }
    }

    /**
     * Passive hits pass true for playersAllowed; the area cut and the scans pass false.
     */
    static boolean eligible(LivingEntity caster, LivingEntity target, boolean playersAllowed) { return WorldVoiceTargets.canTarget(caster, target, playersAllowed); }
    private static boolean valid(ManasSkillInstance instance, LivingEntity owner) { return instance != null && owner != null && !owner.level().isClientSide && owner.isAlive() && !owner.isRemoved() && !owner.isSpectator(); }
    /**
     * Rejects null, empty, NaN, infinite, zero and negative amounts.
     */
    private static boolean positive(Changeable<Float> value) { return value != null && !value.isEmpty() && Float.isFinite(value.get()) && value.get() > 0F; }
    private static int clamp(int value, int max) { return Math.max(0, Math.min(max, value)); }
    /**
     * Clamps to 0..max, subtracts one and stops at 0.
     */
    private static void decrement(CompoundTag tag, String key, int max) { tag.putInt(key, Math.max(0, clamp(tag.getInt(key), max) - 1)); }
    /**
     * Never lowers an in-range value: 4 with amount 2 stays 4, while a stored value above max
     * drops to max first.
     */
    private static void extend(CompoundTag tag, String key, int amount, int max) { tag.putInt(key, Math.max(clamp(tag.getInt(key), max), amount)); }
    private static boolean healthyValues(LivingEntity owner) { return Float.isFinite(owner.getMaxHealth()) && owner.getMaxHealth() > 0F && Float.isFinite(owner.getHealth()) && owner.getHealth() > 0F; }
    /**
     * Mastered with max health 100 gives max(6, 10) = 10; unmastered with max 20 gives max(4, 1.4)
     * = 4.
     */
    private static float healAmount(LivingEntity owner, boolean mastered) { return healthyValues(owner) ? Math.max(mastered ? 6F : 4F, owner.getMaxHealth() * (mastered ? 0.10F : 0.07F)) : 0F; }
    /**
     * Non-finite or non-positive amounts, or unusable health values, skip healing silently.
     */
    private static void heal(LivingEntity owner, float amount) { if (!Float.isFinite(amount) || amount <= 0F || !healthyValues(owner)) return; try { WorldVoiceHealing.heal(owner, amount); } catch (RuntimeException | LinkageError error) { log(error); } }
    private static void sense(ManasSkillInstance instance, LivingEntity owner, boolean active, boolean mastered) { syncPresenceSense(instance, owner, "WorldVoiceLooterPresenceActive", "WorldVoiceLooterPresenceAmount", active, active ? (mastered ? 42D : 32D) : 0D); }
    private static void clearLegacy(CompoundTag data) { data.remove(PERMANENT); data.remove(PERMANENT_LEVEL); data.remove(GILDED); }

    private static void clearPassive(ManasSkillInstance instance, LivingEntity owner, boolean forceStop) {
        CompoundTag data = instance.getOrCreateTag();
        // forceStop stops the visual even when the AMBIENT flag was never saved.
        if (forceStop || data.getBoolean(AMBIENT)) LooterVisuals.stopPassive(owner);
        // TICK, MASTERY, EMERGENCY and TOGGLE are kept, so their timers continue across a toggle.
        clearLegacy(data); for (String key : new String[] { SHIELD, GREED, PROC, GUARD, AMBIENT }) data.remove(key);
    }

    // Logs at most one warning every 30 seconds
    static void log(Throwable error) { long now = System.nanoTime(); if (lastError == 0L || now - lastError > 30_000_000_000L) { lastError = now; LOGGER.log(System.Logger.Level.WARNING, "Looter could not complete an ability operation.", error); } }
}

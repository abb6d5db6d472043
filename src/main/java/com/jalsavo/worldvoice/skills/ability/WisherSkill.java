/*
 * Implements a two-mode skill whose state is kept in the skill instance's NBT tag: shield charges,
 * a flow timer, several cooldown counters and a barrier pool of up to 200 points. onGameTick
 * counts the timers down, shows barrier or readiness visuals every 20 ticks, and while toggled can
 * grant charges once per 8000-tick cycle. onPressed runs either a random Miracle Spark or the Wish
 * Granted barrier cast. onDamageEntity and onTakenDamage rescale hits using the same tag values.
 * The identity sets CASTING and HEALING stop re-entry; a cast continues only while its instance
 * stays in CASTING, so removing it cancels the remaining steps.
 */
package com.jalsavo.worldvoice.skills.ability;

import com.jalsavo.worldvoice.skills.WorldVoiceGameTickSkill;
import com.jalsavo.worldvoice.skills.registry.WorldVoiceSkillRegistry;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Ticking comes only through WorldVoiceGameTickSkill.onGameTick; the inherited canTick/onTick path
 * is switched off below.
 */
public class WisherSkill extends WorldVoiceAdvancedSkill implements WorldVoiceGameTickSkill {
    /**
     * SHIELD holds charges capped at 8; FLOW, MIRACLE_CD, SUPPORT, TOGGLE and GUARD are tick
     * counters with their own caps; TICK and PASSIVE are cycle counters; BARRIER and
     * BARRIER_VISUAL are handled only by the barrier helpers.
     */
    private static final String SHIELD = "WorldVoiceWisherWishShield";
    private static final String TICK = "WorldVoiceWisherTick";
    private static final String MIRACLE_CD = "WorldVoiceWisherMiracleCd";
    private static final String FLOW = "WorldVoiceWisherFlow";
    private static final String PASSIVE = "WorldVoiceWisherPassiveTick";
    private static final String SUPPORT = "WorldVoiceWisherSupportCd";
    private static final String TOGGLE = "WorldVoiceWisherToggleCd";
    private static final String GUARD = "WorldVoiceWisherGuardVisual";
    private static final String BARRIER = "WorldVoiceWisherBarrier";
    private static final String BARRIER_VISUAL = "WorldVoiceWisherBarrierVisual";
    /**
     * Identity-based, so distinct but equal instances are tracked separately. An instance sits
     * here only for the duration of a cast, and onForgetSkill or clearBarrier removing it makes
     * the later contains checks end that cast early.
     */
    private static final Set<ManasSkillInstance> CASTING = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Holds an instance while WorldVoiceHealing.heal runs, so heal or support calls reached from
     * inside that heal return early.
     */
    private static final Set<ManasSkillInstance> HEALING = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final System.Logger LOGGER = System.getLogger(WisherSkill.class.getName());
    /**
     * System.nanoTime of the last logged warning; 0 means nothing has been logged yet.
     */
    private static long lastError;

    public WisherSkill() {
        super(70_000D);
    }

    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        return sanitize(mode, 2) == 0 ? "wisher.miracle_spark" : "wisher.wish_granted";
    }

    /**
     * Mode 0 (Miracle Spark) costs 25 and mode 1 (Wish Granted) costs 3000.
     */
    public double getMagiculeCost(LivingEntity owner, ManasSkillInstance instance, int mode) {
        return sanitize(mode, 2) == 0 ? 25D : 3_000D;
    }

    /**
     * Final and false, so the base per-tick path never runs and subclasses cannot turn it back on.
     */
    public final boolean canTick(ManasSkillInstance instance, LivingEntity owner) {
        return false;
    }

    public final void onTick(ManasSkillInstance instance, LivingEntity owner) {
    }

    /**
     * TOGGLE is set to 100 and counted down by onGameTick, so toggling again within 100 ticks does
     * nothing. Shields are raised to at least 2 or 3, flow to at least 220 or 300 ticks, and the
     * heal is the larger of a flat value and a share of max health: unmastered with 100 max health
     * gives max(5, 8) = 8.
     */
    public void onToggleOn(ManasSkillInstance instance, LivingEntity owner) {
        if (!valid(instance, owner) || instance.getOrCreateTag().getInt(TOGGLE) > 0
                || HEALING.contains(instance) || !CASTING.add(instance)) return;
        try {
            CompoundTag tag = instance.getOrCreateTag();
            boolean mastered = instance.isMastered(owner);
            tag.putInt(TOGGLE, 100);
            extend(tag, SHIELD, mastered ? 3 : 2, 8);
            extend(tag, FLOW, mastered ? 300 : 220, 600);
            instance.markDirty();
            heal(instance, owner, amount(owner, mastered ? 8F : 5F, mastered ? 0.12F : 0.08F));
            // The heal may have ended the cast (for example if the skill was forgotten meanwhile),
            // so mastery and visuals are skipped then.
            if (!CASTING.contains(instance)) return;
            instance.addMasteryPoint(owner, 0.04D);
            instance.markDirty();
            WisherVisuals.spark(owner, 1, 0D);
        } finally {
            CASTING.remove(instance);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity owner) {
        // CASTING is cleared first so a cast still in progress stops at its next check.
        if (instance == null || owner == null || owner.level().isClientSide) return;
        CASTING.remove(instance);
        try {
            super.onForgetSkill(instance, owner);
        } finally {
            // Runs in finally so the tag is cleaned even if the superclass call throws; the
            // barrier keys are removed by clearBarrier rather than by the key list below.
            clearBarrier(instance, owner);
            for (String key : new String[]{SHIELD, TICK, MIRACLE_CD, FLOW, PASSIVE, SUPPORT, TOGGLE, GUARD}) {
                instance.getOrCreateTag().remove(key);
            }
            instance.markDirty();
        }
    }

    @Override
    public void onGameTick(ManasSkillInstance instance, LivingEntity owner) {
        if (!valid(instance, owner)) return;
        CompoundTag tag = instance.getOrCreateTag();
        boolean mastered = instance.isMastered(owner);
        // PASSIVE wraps over 0..7999. When it is absent it is seeded from TICK, for example TICK 5
        // gives 500, then 501 is stored.
        int passive = tag.contains(PASSIVE, Tag.TAG_ANY_NUMERIC)
                ? Math.floorMod(tag.getInt(PASSIVE), 8_000)
                : Math.floorMod(tag.getInt(TICK), 80) * 100;
        passive = (passive + 1) % 8_000;
        tag.putInt(PASSIVE, passive);
        // Cycles 0..19, so phase 0 comes once every 20 ticks; TICK 19 becomes 0.
        int phase = (Math.floorMod(tag.getInt(TICK), 20) + 1) % 20;
        tag.putInt(TICK, phase);
        // decrement clamps first, so out-of-range stored values are brought back into range: FLOW
        // 900 becomes 600, then 599.
        decrement(tag, MIRACLE_CD, 140);
        decrement(tag, FLOW, 600);
        decrement(tag, SUPPORT, 10);
        decrement(tag, TOGGLE, 100);
        decrement(tag, GUARD, 10);
        // Shield charges are only clamped, never counted down, so they do not expire with time.
        tag.putInt(SHIELD, clamp(tag.getInt(SHIELD), 8));
        instance.markDirty();

        float points = barrier(instance);
        if (phase == 0) {
            if (points > 0F) {
                showBarrier(instance, owner, points);
            } else {
                stopBarrierVisual(instance, owner);
                if (tag.getInt(SHIELD) > 0 || tag.getInt(FLOW) > 0) {
                    WisherVisuals.ready(owner, tag.getInt(SHIELD), tag.getInt(FLOW) > 0);
                }
            }
        }
        // Fires only when PASSIVE wraps to 0, once per 8000 ticks, and only while toggled, with a
        // 50% or 70% chance.
        if (passive == 0 && instance.isToggled() && roll(owner, mastered ? 0.70F : 0.50F)) {
            extend(tag, SHIELD, mastered ? 2 : 1, 8);
            instance.addMasteryPoint(owner, 0.04D);
            instance.markDirty();
            WisherVisuals.luck(owner);
            heal(instance, owner, mastered ? 4F : 2.5F);
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity owner, int keyNumber, int mode) {
        // Only modes 0 and 1 are handled; anything else is ignored.
        if (!valid(instance, owner) || mode < 0 || mode >= 2) return;
        if (!canUse(instance, owner)) {
            blocked(instance, owner, mode, "suppressed");
            return;
        }
        // Wish Granted derives its barrier and heal from health, so it needs finite positive
        // health values.
        if (mode == 1 && !healthyValues(owner)) { blocked(instance, owner, mode, "health"); return; }
        // The CASTING add comes last, so a failed check leaves no marker; add returning false
        // means a cast is already running for this instance.
        if (cooldownBlocked(instance, owner, mode) || HEALING.contains(instance) || !CASTING.add(instance)) return;
        try {
            // The cost is paid before any effect, and the cast stops if CASTING was cleared while
            // paying.
            if (!tryPayMagiculeCost(instance, owner, mode) || !CASTING.contains(instance)) return;
            if (mode == 1) { grantWish(instance, owner); return; }

            CompoundTag tag = instance.getOrCreateTag();
            boolean mastered = instance.isMastered(owner);
            int outcome = need(owner);
            cooldown(instance, mode, mastered ? 80 : 110);
            // Charges per outcome, unmastered/mastered: heal 3/4, protect 4/5, strike 2/3; extend
            // keeps a higher existing count and caps it at 8.
            int shields = outcome == 0 ? mastered ? 4 : 3 : outcome == 1 ? mastered ? 5 : 4 : mastered ? 3 : 2;
            extend(tag, SHIELD, shields, 8);
            extend(tag, FLOW, mastered ? 300 : 220, 600);
            instance.markDirty();
            if (outcome == 2) {
                double radius = mastered ? 10D : 8D;
                for (LivingEntity target : nearby(owner, radius, mastered ? 10 : 6)) {
                    if (!CASTING.contains(instance)) return;
                    try {
                        // Conditions are checked again at hit time because earlier hits in this
                        // loop run between the list being built and this target.
                        if (eligible(owner, target, false)
                                && owner.position().distanceToSqr(target.position()) <= radius * radius
                                && owner.hasLineOfSight(target)) {
                            WorldVoiceDamage.hurtMagic(owner, target, mastered ? 24F : 15F);
                        }
                    } catch (RuntimeException | LinkageError error) {
                        log(error);
                    }
                }
            } else {
                // Heal-outcome example, unmastered: with 40 max health it is max(8, 6) = 8, and
                // with 100 max health it is max(8, 15) = 15.
                float healing = outcome == 0
                        ? amount(owner, mastered ? 12F : 8F, mastered ? 0.22F : 0.15F)
                        : amount(owner, mastered ? 8F : 5F, mastered ? 0.14F : 0.09F);
                heal(instance, owner, healing);
            }
            if (!CASTING.contains(instance)) return;
            instance.addMasteryPoint(owner, 0.11D);
            instance.markDirty();
            WisherVisuals.spark(owner, outcome, mastered ? 10D : 8D);
            feedback(instance, owner, "WorldVoiceWisherMiracleMsg",
                    outcome == 0 ? "Miracle Spark: healing." : outcome == 1 ? "Miracle Spark: protection." : "Miracle Spark: striking.", 40);
        } finally {
            CASTING.remove(instance);
        }
    }

    /**
     * The barrier is 200 points below 25% health and 100 otherwise, never lowers an existing pool,
     * and is capped at 200 by barrier(). The 1200-tick cooldown is set before any effect applies.
     */
    private static void grantWish(ManasSkillInstance instance, LivingEntity owner) {
        float maximum = owner.getMaxHealth();
        float grant = owner.getHealth() < maximum * 0.25F ? 200F : 100F;
        CompoundTag tag = instance.getOrCreateTag();
        cooldown(instance, 1, 1_200);
        tag.putFloat(BARRIER, Math.max(barrier(instance), grant));
        instance.markDirty();
        try {
            // Iterates over a copy because removeEffect changes the active-effect collection.
            for (MobEffectInstance effect : List.copyOf(owner.getActiveEffects())) {
                if (!CASTING.contains(instance) || !valid(instance, owner)) return;
                try {
                    if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) owner.removeEffect(effect.getEffect());
                } catch (RuntimeException | LinkageError error) {
                    log(error);
                }
            }
        } catch (RuntimeException | LinkageError error) {
            log(error);
        }
        if (!CASTING.contains(instance) || !valid(instance, owner)) return;
        if (healthyValues(owner)) {
            // Restores missing health up to half of max health: with 20 max and 4 current, 16 is
            // missing and the cap is 10, so 10 is healed.
            heal(instance, owner, Math.min(owner.getMaxHealth() * 0.50F, Math.max(0F, owner.getMaxHealth() - owner.getHealth())));
        }
        if (!CASTING.contains(instance) || !valid(instance, owner)) return;
        instance.addMasteryPoint(owner, 0.16D);
        instance.markDirty();
        WisherVisuals.wish(owner);
        // Re-read instead of reusing grant so the visual shows the stored, clamped pool after the
        // steps above.
        float remaining = barrier(instance);
        if (remaining > 0F) showBarrier(instance, owner, remaining);
        feedback(instance, owner, "WorldVoiceWisherFortuneMsg",
                "Wish Granted: recovery, cleansing and a " + (int) grant + "-point barrier.", 40);
    }

    /**
     * Always returns true and only rescales damage. The boost chance is 35%/45% while FLOW runs,
     * otherwise 16%/22%. The multiplier is 1.45 or 1.65, capped at Float.MAX_VALUE so the result
     * stays finite: 10 becomes 14.5 unmastered.
     */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                  DamageSource source, Changeable<Float> damage) {
        if (!valid(instance, owner) || !positive(damage) || !eligible(owner, target, true)) return true;
        CompoundTag tag = instance.getOrCreateTag();
        boolean mastered = instance.isMastered(owner);
        if (roll(owner, tag.getInt(FLOW) > 0 ? mastered ? 0.45F : 0.35F : mastered ? 0.22F : 0.16F)) {
            damage.set((float) Math.min(Float.MAX_VALUE, damage.get() * (mastered ? 1.65D : 1.45D)));
            instance.addMasteryPoint(owner, 0.05D);
            instance.markDirty();
            support(instance, owner, mastered, true);
        }
        return true;
    }

    /**
     * Layers run in order: barrier pool, then one shield charge, then the "Not this time" rescue
     * if MIRACLE_CD is clear, otherwise a random reduction. Hits that bypass invulnerability are
     * left unchanged.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source,
                                 Changeable<Float> damage) {
        if (!valid(instance, owner) || !positive(damage) || source == null
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
        CompoundTag tag = instance.getOrCreateTag();
        boolean mastered = instance.isMastered(owner);
        float points = barrier(instance);
        if (points > 0F) {
            // With 100 barrier, a 30 hit leaves 70 barrier and 0 damage and returns here; a 150
            // hit empties the pool and 50 goes on to the next layers.
            float absorbed = Math.min(points, damage.get());
            tag.putFloat(BARRIER, points - absorbed);
            damage.set(damage.get() - absorbed);
            instance.markDirty();
            // Equality means the pool was fully used up.
            if (points == absorbed) stopBarrierVisual(instance, owner);
            guard(instance, owner, false);
            if (damage.get() <= 0F) return true;
        }
        int shields = clamp(tag.getInt(SHIELD), 8);
        // Low health (at most 38% of max) is measured before this hit is applied.
        boolean low = healthyValues(owner) && owner.getHealth() <= owner.getMaxHealth() * 0.38F;
        if (shields > 0) {
            tag.putInt(SHIELD, shields - 1);
            // Spending one charge cuts the remaining hit to 26% unmastered or 18% mastered.
            damage.set(damage.get() * (mastered ? 0.18F : 0.26F));
            instance.addMasteryPoint(owner, 0.05D);
            instance.markDirty();
            guard(instance, owner, false);
        } else if (healthyValues(owner) && (damage.get() >= owner.getMaxHealth() * 0.28F || low)
                && tag.getInt(MIRACLE_CD) <= 0) {
            damage.set(damage.get() * (mastered ? 0.20F : 0.30F));
            tag.putInt(MIRACLE_CD, mastered ? 100 : 140);
            tag.putInt(SHIELD, mastered ? 3 : 2);
            instance.addMasteryPoint(owner, 0.08D);
            instance.markDirty();
            guard(instance, owner, true);
            feedback(instance, owner, "WorldVoiceWisherNotThisMsg", "Not this time.", 100);
            heal(instance, owner, amount(owner, mastered ? 8F : 5F, mastered ? 0.12F : 0.08F));
        } else {
            // Unmastered odds are 30% while flow runs or the skill is toggled, otherwise 14%, plus
            // 14% when low; toggled and low gives 44%.
            float chance = tag.getInt(FLOW) > 0 || instance.isToggled()
                    ? mastered ? 0.42F : 0.30F
                    : mastered ? 0.20F : 0.14F;
            if (low) chance += mastered ? 0.20F : 0.14F;
            if (roll(owner, chance)) {
                damage.set(damage.get() * (mastered ? 0.42F : 0.55F));
                instance.addMasteryPoint(owner, 0.04D);
                instance.markDirty();
                guard(instance, owner, false);
                support(instance, owner, mastered, false);
            }
        }
        return true;
    }

    /**
     * Bounds the stored pool to 0..200 and turns NaN or infinity into 0. It writes back only when
     * the bits differ, so a valid value does not mark the instance dirty on every read; a missing
     * key reads as 0.
     */
    private static float barrier(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        float stored = tag.getFloat(BARRIER);
        float safe = Float.isFinite(stored) ? Math.max(0F, Math.min(200F, stored)) : 0F;
        if (Float.floatToIntBits(safe) != Float.floatToIntBits(stored)) {
            tag.putFloat(BARRIER, safe);
            instance.markDirty();
        }
        return safe;
    }

    /**
     * BARRIER_VISUAL records that a barrier visual is running, so stopBarrierVisual sends
     * stopBarrier only once.
     */
    private static void showBarrier(ManasSkillInstance instance, LivingEntity owner, float points) {
        instance.getOrCreateTag().putBoolean(BARRIER_VISUAL, true);
        instance.markDirty();
        WisherVisuals.barrier(owner, points);
    }

    private static void stopBarrierVisual(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(BARRIER_VISUAL)) {
            tag.remove(BARRIER_VISUAL);
            instance.markDirty();
            WisherVisuals.stopBarrier(owner);
        }
    }

    /**
     * Also removes the instance from CASTING, which ends any cast in progress.
     */
    private static void clearBarrier(ManasSkillInstance instance, LivingEntity owner) {
        CASTING.remove(instance);
        instance.getOrCreateTag().remove(BARRIER);
        stopBarrierVisual(instance, owner);
        instance.markDirty();
    }

    /**
     * Static entry point that finds the owner's Wisher instance and clears its barrier, then lets
     * the storage mark it dirty. Errors are logged, not thrown.
     */
    public static void clearTransientState(LivingEntity owner) {
        if (owner == null || owner.level().isClientSide) return;
        try {
            SkillStorage skills = SkillAPI.getSkillsFrom(owner);
            ManasSkillInstance instance = skills.getSkill(WorldVoiceSkillRegistry.WISHER.get()).orElse(null);
            if (instance == null) return;
            clearBarrier(instance, owner);
            skills.checkAndMarkDirty(instance);
        } catch (RuntimeException | LinkageError error) {
            log(error);
        }
    }

    /**
     * A check that throws counts as not usable.
     */
    private static boolean canUse(ManasSkillInstance instance, LivingEntity owner) {
        try {
            return instance.canInteractSkill(owner);
        } catch (RuntimeException | LinkageError error) {
            log(error);
            return false;
        }
    }

    /**
     * Limited by SUPPORT to once per 10 ticks. heal also sets SUPPORT, so any heal blocks support
     * for the next 10 ticks; extra charges are granted only when shields is true, as from
     * onDamageEntity.
     */
    private static void support(ManasSkillInstance instance, LivingEntity owner, boolean mastered, boolean shields) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getInt(SUPPORT) > 0 || HEALING.contains(instance)) return;
        tag.putInt(SUPPORT, 10);
        if (shields) extend(tag, SHIELD, mastered ? 2 : 1, 8);
        instance.markDirty();
        WisherVisuals.luck(owner);
        heal(instance, owner, mastered ? 4F : 2.5F);
    }

    /**
     * The guard visual plays at most once per 10 ticks, counted through GUARD.
     */
    private static void guard(ManasSkillInstance instance, LivingEntity owner, boolean automatic) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getInt(GUARD) > 0) return;
        tag.putInt(GUARD, 10);
        instance.markDirty();
        WisherVisuals.guard(owner, automatic);
    }

    /**
     * The inflated box is a cube, so the filter applies a squared-distance sphere test. Results
     * are sorted nearest first and cut to cap; any error yields an empty list.
     */
    private static List<LivingEntity> nearby(LivingEntity owner, double radius, int cap) {
        try {
            return owner.level().getEntitiesOfClass(LivingEntity.class,
                            owner.getBoundingBox().inflate(radius),
                            target -> {
                                try {
                                    return eligible(owner, target, false)
                                            && owner.position().distanceToSqr(target.position()) <= radius * radius
                                            && owner.hasLineOfSight(target);
                                } catch (RuntimeException | LinkageError error) {
                                    log(error);
                                    return false;
                                }
                            }).stream()
                    .sorted(Comparator.comparingDouble(target -> owner.position().distanceToSqr(target.position())))
                    .limit(cap)
                    .toList();
        } catch (RuntimeException | LinkageError error) {
            log(error);
            return List.of();
        }
    }

    /**
     * Returns 0 (heal) at or below 55% health; otherwise 1 (protect) with a 1-in-3 chance and 2
     * (strike) the rest of the time. Errors fall back to 1.
     */
    private static int need(LivingEntity owner) {
        if (healthyValues(owner) && owner.getHealth() <= owner.getMaxHealth() * 0.55F) return 0;
        try {
            return owner.getRandom().nextInt(3) == 0 ? 1 : 2;
        } catch (RuntimeException | LinkageError error) {
            log(error);
            return 1;
        }
    }

    /**
     * True only when a draw in [0, 1) falls below chance, so a chance of 0 or less never succeeds;
     * errors count as a miss.
     */
    private static boolean roll(LivingEntity owner, float chance) {
        try {
            float value = owner.getRandom().nextFloat();
            return Float.isFinite(value) && value >= 0F && value < chance;
        } catch (RuntimeException | LinkageError error) {
            log(error);
            return false;
        }
    }

    /**
     * The HEALING add makes a heal triggered from within WorldVoiceHealing.heal for the same
     * instance return at once; the finally always releases it.
     */
    private static void heal(ManasSkillInstance instance, LivingEntity owner, float amount) {
        if (!healthyValues(owner) || !Float.isFinite(amount) || amount <= 0F || !HEALING.add(instance)) return;
        try {
            instance.getOrCreateTag().putInt(SUPPORT, 10);
            instance.markDirty();
            WorldVoiceHealing.heal(owner, amount);
        } catch (RuntimeException | LinkageError error) {
            log(error);
        } finally {
            HEALING.remove(instance);
        }
    }

    private static boolean eligible(LivingEntity owner, LivingEntity target, boolean players) {
        return WorldVoiceTargets.canTarget(owner, target, players);
    }

    private static boolean valid(ManasSkillInstance instance, LivingEntity owner) {
        return instance != null && owner != null && !owner.level().isClientSide && owner.isAlive()
                && !owner.isRemoved() && !owner.isSpectator();
    }

    private static boolean positive(Changeable<Float> damage) {
        return damage != null && !damage.isEmpty() && Float.isFinite(damage.get()) && damage.get() > 0F;
    }

    private static boolean healthyValues(LivingEntity owner) {
        return Float.isFinite(owner.getMaxHealth()) && owner.getMaxHealth() > 0F
                && Float.isFinite(owner.getHealth()) && owner.getHealth() > 0F;
    }

    /**
     * The larger of a flat minimum and a share of max health, or 0 with invalid health, which heal
     * then ignores.
     */
    private static float amount(LivingEntity owner, float minimum, float fraction) {
        return healthyValues(owner) ? Math.max(minimum, owner.getMaxHealth() * fraction) : 0F;
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    private static void decrement(CompoundTag tag, String key, int max) {
        tag.putInt(key, Math.max(0, clamp(tag.getInt(key), max) - 1));
    }

    /**
     * Raises the counter to value but never lowers it; the current value is clamped before the
     * comparison.
     */
    private static void extend(CompoundTag tag, String key, int value, int max) {
        tag.putInt(key, Math.max(clamp(tag.getInt(key), max), value));
    }

    /**
     * Logs at most one warning per 30 seconds (30e9 ns). Comparing the nanoTime difference keeps
     * the check valid across counter wraparound, and the first error is always logged.
     */
    static void log(Throwable error) {
        long now = System.nanoTime();
        if (lastError == 0L || now - lastError > 30_000_000_000L) {
            lastError = now;
            LOGGER.log(System.Logger.Level.WARNING, "Wisher could not complete an ability operation.", error);
        }
    }
}

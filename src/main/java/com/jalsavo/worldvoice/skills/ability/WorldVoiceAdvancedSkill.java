/*
 * Base for multi-mode World Voice skills: the current mode lives in the skill tag under MODE_TAG,
 * and nextMode cycles it with wraparound. Static helpers cover Changeable<Float> values,
 * tick-to-second cooldowns, random rolls, area counting, area damage, feedback notices and a
 * mastery flag. The area helpers query the caster's inflated bounding box, keep targets
 * WorldVoiceTargets.canTarget accepts within a true sphere, de-duplicate by UUID, stop at a limit
 * and return 0 on any throwable. Each tag or cooldown change is followed by markDirty.
 */
package com.jalsavo.worldvoice.skills.ability;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

public class WorldVoiceAdvancedSkill extends WorldVoiceBaseSkill {
    protected static final String MODE_TAG = "WorldVoiceMode";
    protected static final String MASTERED_TAG = "WorldVoiceMastered";
    public WorldVoiceAdvancedSkill(double magiculeCost) {
        super(magiculeCost);
    }
    /**
     * Clamps into 0..modes-1, so with 3 modes 7 becomes 2 and -1 becomes 0; with modes 0 the upper
     * branch would return -1.
     */
    protected static int sanitize(int current, int modes) {
        if (current < 0) {
            return 0;
        }
        return current >= modes ? modes - 1 : current;
    }
    protected static void setMode(ManasSkillInstance skill, int mode) {
        skill.getOrCreateTag().putInt(MODE_TAG, mode);
        skill.markDirty();
    }
    /**
     * A null holder, an empty holder or a null stored value all read as 0.
     */
    protected static float value(Changeable<Float> value) {
        if (value == null || value.isEmpty()) {
            return 0F;
        }
        Float stored = value.get();
        return stored == null ? 0F : stored;
    }
    /**
     * Leaves the value unchanged unless it is a positive finite number and the multiplier is
     * finite and not negative; a zero multiplier stores 0. The product is taken in double and
     * capped at Float.MAX_VALUE, so 2.0 times 1.5 stores 3.0 and huge products saturate instead of
     * becoming infinity.
     */
    protected static void multiply(Changeable<Float> value, float multiplier) {
        float reference = value(value);
        if (!Float.isFinite(reference) || reference <= 0F
                || !Float.isFinite(multiplier) || multiplier < 0F) {
            return;
        }
        double computed = (double) reference * multiplier;
        value.set((float) Math.min(Float.MAX_VALUE, computed));
    }
    protected static void cooldown(ManasSkillInstance skill, int mode, int ticks) {
        // Ticks become whole seconds at 20 per second, with a minimum of 1: 50 ticks is 2.5,
        // rounded to 3, and 0 or 10 ticks give 1.
        int seconds = Math.max(1, Math.round(ticks / 20F));
        skill.setCoolDown(seconds, mode);
        skill.markDirty();
    }
    protected static boolean chance(LivingEntity caster, float probability) {
        // nextFloat is in [0, 1), so a probability of 0 or less never passes and 1 or more always
        // does; a null caster always fails.
        return caster != null
                && ThreadLocalRandom.current().nextFloat() < probability;
    }
    protected static int randomInt(int bound) {
        // Bounds of 1 or less return 0 without calling nextInt.
        return bound <= 1
                ? 0
                : ThreadLocalRandom.current().nextInt(bound);
    }
    protected static void effect(LivingEntity caster, Holder<MobEffect> effect,
            int duration, int amplifier) {
    }
    protected static int magicSenseNearby(LivingEntity caster, double distance,
            int minimum, int limit) {
        return countNearbyThreats(caster, distance, limit);
    }
    protected static int glowNearby(LivingEntity caster, double distance,
            int minimum, int limit) {
        return countNearbyThreats(caster, distance, limit);
    }
    protected static int countNearbyThreats(LivingEntity caster, double distance,
            int limit) {
        if (caster == null || limit <= 0 || !Double.isFinite(distance)
                || distance <= 0D) {
            return 0;
        }
        try {
            var level = caster.level();
            if (level == null || level.isClientSide) {
                return 0;
            }
            // The box is only a coarse query; the predicate then enforces a sphere of the given
            // distance around the caster's position.
            AABB area = caster.getBoundingBox().inflate(distance);
            Set<UUID> found = new HashSet<>();
            int count = 0;
            List<LivingEntity> nearby = level.getEntitiesOfClass(
                    LivingEntity.class, area, entity ->
                            WorldVoiceTargets.canTarget(caster, entity, false)
                                    && caster.position().distanceToSqr(
                                            entity.position())
                                    <= distance * distance);
            for (LivingEntity target : nearby) {
                if (!found.add(target.getUUID())) {
                    continue;
                }
                count++;
                // With limit 3 and five targets in range, counting stops at 3.
                if (count >= limit) {
                    break;
                }
            }
            return count;
        } catch (Throwable ignored) {
            return 0;
        }
    }
    protected static void syncPresenceSense(ManasSkillInstance skill,
            LivingEntity caster, String activeKey, String amountKey,
            boolean active, double amount) {
        WorldVoicePresenceSense.sync(skill, caster, activeKey, amountKey,
                active, amount);
    }
    protected static int strikeNearby(LivingEntity caster, double distance,
            float damage, int limit) {
        if (caster == null || limit <= 0 || !Double.isFinite(distance)
                || distance <= 0D || !Float.isFinite(damage) || damage <= 0F) {
            return 0;
        }
        try {
            var level = caster.level();
            if (level == null || level.isClientSide) {
                return 0;
            }
            AABB area = caster.getBoundingBox().inflate(distance);
            List<LivingEntity> candidates = level.getEntitiesOfClass(
                    LivingEntity.class, area, entity ->
                            WorldVoiceTargets.canTarget(caster, entity, false));
            int affected = 0;
            Set<UUID> damaged = new HashSet<>();
            for (LivingEntity candidate : candidates) {
                // Each candidate is rechecked for targeting, distance and line of sight before
                // damage, and counts only if hurtMagic reports the hit landed.
                if (!damaged.add(candidate.getUUID())
                        || !WorldVoiceTargets.canTarget(caster, candidate, false)
                        || caster.position().distanceToSqr(candidate.position())
                        > distance * distance
                        || !caster.hasLineOfSight(candidate)) {
                    continue;
                }
                if (WorldVoiceDamage.hurtMagic(caster, candidate, damage)) {
                    affected++;
                }
                if (affected >= limit) {
                    break;
                }
            }
            return affected;
        } catch (Throwable ignored) {
            // A throwable midway returns 0 even if earlier candidates were already hurt.
            return 0;
        }
    }
    public int nextMode(LivingEntity caster, ManasSkillInstance skill,
            int current, boolean reverse) {
        // getModes below 1 is treated as 1 so the wrap below stays in range.
        int modes = Math.max(1, getModes(skill));
        int safe = sanitize(current, modes);
        // Forward from the last mode wraps to 0 and reverse from 0 wraps to the last; with 3
        // modes, 2 forward gives 0 and 0 reverse gives 2. The result is stored in the tag before
        // it is returned.
        int next = reverse
                ? safe == 0 ? modes - 1 : safe - 1
                : safe + 1 >= modes ? 0 : safe + 1;
        setMode(skill, next);
        return next;
    }
    public boolean canBeToggled(ManasSkillInstance skill, LivingEntity owner) {
        return true;
    }
    public boolean canTick(ManasSkillInstance skill, LivingEntity owner) {
        return true;
    }
    protected static void feedback(ManasSkillInstance skill, LivingEntity caster,
            String key, String text, int interval) {
        // Notices are dropped when there is no skill instance; the four-argument form uses an
        // interval of 80.
        if (skill != null) {
            WorldVoiceFeedback.notice(caster, key, text, interval);
        }
    }
    protected static void feedback(ManasSkillInstance skill, LivingEntity caster,
            String key, String text) {
        feedback(skill, caster, key, text, 80);
    }
    public void onSkillMastered(ManasSkillInstance skill, LivingEntity owner) {
        // Records mastery in the skill tag and marks the instance dirty, like the other tag
        // changes here.
        skill.getOrCreateTag().putBoolean(MASTERED_TAG, true);
        skill.markDirty();
    }
}

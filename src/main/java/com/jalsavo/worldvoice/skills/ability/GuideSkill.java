/*
 * Runs a two-mode skill: mode 0 marks nearby targets and mode 1 teleports to the safe point kept
 * by GuideSafeRoute. Its state lives in tick counters in the instance tag: MARK is an opening
 * window that raises outgoing and lowers incoming damage, SHIELD counts hits that take a large
 * reduction, and COMBAT blocks route memorizing for 100 ticks after a hit. onGameTick counts these
 * down and periodically remembers the route and refreshes presence sensing. onPressed runs the
 * modes, and the damage hooks read and refill the counters.
 */
package com.jalsavo.worldvoice.skills.ability;

import com.jalsavo.worldvoice.skills.WorldVoiceGameTickSkill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class GuideSkill extends WorldVoiceAdvancedSkill implements WorldVoiceGameTickSkill {

    private static final String SHIELD = "WorldVoiceGuideShield";
    private static final String TICK = "WorldVoiceGuideTick";
    private static final String MARK = "WorldVoiceGuideMark";
    private static final String SENSE_ACTIVE = "WorldVoiceGuidePresenceActive";
    private static final String SENSE_AMOUNT = "WorldVoiceGuidePresenceAmount";
    private static final String COMBAT = "WorldVoiceGuideCombatTicks";
    private static final String CAST_FX = "WorldVoiceGuideCastFx";
    /**
     * Identity set of instances with a press in progress, shared by all instances; onPressed adds
     * before casting and removes in finally, so a nested press on the same instance is ignored.
     */
    private static final Set<ManasSkillInstance> CASTING =
            Collections.newSetFromMap(new IdentityHashMap<>());

    public GuideSkill() {
        super(65_000.0D);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any value sanitize does not turn into 1 falls to the marked path.
        return switch (sanitize(mode, 2)) {
            case 1 -> "guide.safe_route";
            default -> "guide.marked_path";
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity owner, ManasSkillInstance instance, int mode) {
        return switch (sanitize(mode, 2)) {
            case 1 -> 40.0D;
            default -> 15.0D;
        };
    }

    /**
     * Never lowers counters: SHIELD is raised to at least 2, or 3 when mastered, and MARK to at
     * least 160.
     */
    public void onToggleOn(ManasSkillInstance instance, LivingEntity owner) {
        if (!valid(instance, owner)) return;
        // Short-circuit means remember is not even attempted while the COMBAT counter is running.
        boolean remembered = instance.getOrCreateTag().getInt(COMBAT) <= 0
                && GuideSafeRoute.remember(instance, owner);
        feedback(instance, owner, "WorldVoiceGuideSafeRememberedMsg", remembered
                ? "Safe route remembered."
                : "Guide needs safe ground and a moment out of combat to remember a route.", 200);

        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(SHIELD, Math.max(tag.getInt(SHIELD),
                instance.isMastered(owner) ? 3 : 2));
        tag.putInt(MARK, Math.max(tag.getInt(MARK), 160));
        startCastVisual(instance, owner);

        syncPresenceSense(instance, owner, SENSE_ACTIVE, SENSE_AMOUNT,
                true, instance.isMastered(owner) ? 58.0D : 44.0D);

        magicSenseNearby(owner, instance.isMastered(owner) ? 58.0D : 44.0D,
                0, instance.isMastered(owner) ? 24 : 16);
        instance.addMasteryPoint(owner, 0.04D);
        instance.markDirty();
    }

    /**
     * Sensing stays on but drops to the smaller untoggled radius, 24 or 34, matching onGameTick.
     */
    public void onToggleOff(ManasSkillInstance instance, LivingEntity owner) {
        if (!valid(instance, owner)) return;
        syncPresenceSense(instance, owner, SENSE_ACTIVE, SENSE_AMOUNT,
                true, instance.isMastered(owner) ? 34.0D : 24.0D);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity owner) {
        // The finally turns sensing off even if the parent's forget logic throws.
        if (instance == null || owner == null || owner.level().isClientSide) return;
        try {
            super.onForgetSkill(instance, owner);
        } finally {
            syncPresenceSense(instance, owner, SENSE_ACTIVE, SENSE_AMOUNT,
                    false, 0.0D);
        }
    }

    /**
     * Per-tick work is done in onGameTick; these are final so the manager's tick path stays
     * disabled.
     */
    @Override
    public final boolean canTick(ManasSkillInstance instance, LivingEntity owner) {
        return false;
    }

    public final void onTick(ManasSkillInstance instance, LivingEntity owner) {
    }

    @Override
    public void onGameTick(ManasSkillInstance instance, LivingEntity owner) {
        if (!valid(instance, owner)) return;

        CompoundTag tag = instance.getOrCreateTag();
        // TICK cycles 1 to 240; floorMod repairs negative or oversized stored values, and 240 is a
        // multiple of 20, 40, 60 and 80 so the periodic checks stay aligned across the wrap; a
        // stored 240 becomes 1.
        int tick = Math.floorMod(tag.getInt(TICK), 240) + 1;
        tag.putInt(TICK, tick);

        decrement(tag, MARK);
        decrement(tag, COMBAT);
        // CAST_FX is clamped to 0..12, the value startCastVisual sets.
        int castFx = Math.max(0, Math.min(12, tag.getInt(CAST_FX)));
        if (castFx > 0) {
            tag.putInt(CAST_FX, castFx - 1);
            if (castFx % 2 == 0) {
                // Pulses on even counts; progress is (14 - castFx) / 12, so 12 gives about 0.17
                // and 2 gives 1.0, after the 0.0 pulse from startCastVisual.
                GuideVisuals.castPulse(owner, (14 - castFx) / 12.0D);
            }
        }

        if (tick % 40 == 0 && tag.getInt(COMBAT) <= 0) {
            GuideSafeRoute.remember(instance, owner);
        }

        boolean mastered = instance.isMastered(owner);
        if (tick % 20 == 0) {
            syncPresenceSense(instance, owner, SENSE_ACTIVE, SENSE_AMOUNT,
                    true, instance.isToggled()
                            ? (mastered ? 58.0D : 44.0D)
                            : (mastered ? 34.0D : 24.0D));
            if (instance.isToggled() || tag.getInt(MARK) > 0) {
                // destination may be null here when no safe point is usable.
                GuideVisuals.anchor(owner, GuideSafeRoute.destination(instance, owner), tick);
            }
        }

        // Every 60 ticks, sensing anything nearby extends MARK to at least 100, or 140 when
        // mastered.
        if (tick % 60 == 0
                && magicSenseNearby(owner, mastered ? 36.0D : 28.0D,
                100, mastered ? 22 : 14) > 0) {
            tag.putInt(MARK, Math.max(tag.getInt(MARK), mastered ? 140 : 100));
            instance.addMasteryPoint(owner, 0.015D);
        }

        // Toggled mode senses farther every 40 ticks for a longer MARK and grants mastery every 80
        // ticks.
        if (instance.isToggled()) {
            if (tick % 40 == 0
                    && magicSenseNearby(owner, mastered ? 42.0D : 32.0D,
                    120, mastered ? 28 : 20) > 0) {
                tag.putInt(MARK, Math.max(tag.getInt(MARK), mastered ? 220 : 160));
            }

            if (tick % 80 == 0) {
                instance.addMasteryPoint(owner, 0.03D);
            }
        }

        instance.markDirty();
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity owner, int slotIndex,
                          int modeIndex) {
        // Only modes 0 and 1 are accepted, and CASTING.add fails for a press already in progress
        // on this instance.
        if (!valid(instance, owner)
                || modeIndex < 0
                || modeIndex >= 2
                || cooldownBlocked(instance, owner, modeIndex)
                || !CASTING.add(instance)) return;

        try {
            Vec3 origin = owner.position();
            if (modeIndex == 1) {
                // The safe route is paid inside payAndTeleport, which refunds on a failed move,
                // rather than through tryPayMagiculeCost.
                Vec3 destination = GuideSafeRoute.prepare(instance, owner);
                if (destination == null) {
                    // The reason is worked out after prepare failed, so a point that exists but is
                    // unsafe or cancelled reports "safe_blocked".
                    blocked(instance, owner, modeIndex,
                            GuideSafeRoute.unavailableReason(instance, owner));
                    return;
                }
                if (!GuideSafeRoute.payAndTeleport(owner, destination,
                        getMagiculeCost(owner, instance, modeIndex))) {
                    blocked(instance, owner, modeIndex, "travel_failed");
                    return;
                }
            } else if (!tryPayMagiculeCost(instance, owner, modeIndex)) {
                return;
            }
            if (owner == null || owner.level().isClientSide) return;

            int mode = sanitize(modeIndex, 2);
            CompoundTag tag = instance.getOrCreateTag();
            boolean mastered = instance.isMastered(owner);

            if (mode == 0 && !instance.onCoolDown(mode)) {
                int marked = magicSenseNearby(owner, mastered ? 48.0D : 38.0D,
                        mastered ? 240 : 180, mastered ? 36 : 28);
                tag.putInt(MARK, Math.max(tag.getInt(MARK), mastered ? 420 : 300));
                tag.putInt(SHIELD, Math.max(tag.getInt(SHIELD), mastered ? 4 : 3));
                cooldown(instance, mode, mastered ? 65 : 85);
                instance.addMasteryPoint(owner, 0.10D);
                feedback(instance, owner,
                        "WorldVoiceGuidePathMsg", "Path secured.", 40);
                startCastVisual(instance, owner);
                // The heal is the fallback when no target was marked.
                if (marked <= 0) WorldVoiceHealing.heal(owner, mastered ? 8.0F : 5.0F);
            } else if (mode == 1 && !instance.onCoolDown(mode)) {
                tag.putInt(SHIELD, Math.max(tag.getInt(SHIELD),
                        mastered ? 7 : 5));
                tag.putInt(MARK, Math.max(tag.getInt(MARK), mastered ? 360 : 260));
                cooldown(instance, mode,
                        mastered ? 150 : 200);
                instance.addMasteryPoint(owner, 0.14D);
                // origin was captured before the teleport so the effect can join the old and new
                // positions.
                GuideVisuals.travel(owner, origin);
                feedback(instance, owner,
                        "WorldVoiceGuideOpeningMsg", "Follow the opening.", 40);
                // Heals the larger of a flat amount and a share of max health: unmastered at 100
                // max health gives max(6, 12) = 12, at 20 gives max(6, 2.4) = 6.
                WorldVoiceHealing.heal(owner, Math.max(mastered ? 10.0F : 6.0F,
                        owner.getMaxHealth() * (mastered ? 0.18F : 0.12F)));
            }
            instance.markDirty();
        } finally {
            CASTING.remove(instance);
        }
    }

    public boolean onDamageEntity(ManasSkillInstance instance,
                                  LivingEntity owner, LivingEntity target,
                                  DamageSource source,
                                  Changeable<Float> damage) {
        // Always returns true; only a positive finite hit on a valid target starts COMBAT and
        // applies the bonus.
        if (!valid(instance, owner) || damage == null || damage.isEmpty()
                || !Float.isFinite(value(damage))
                || value(damage) <= 0.0F
                || !WorldVoiceTargets.canTarget(owner, target, true)) return true;

        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(COMBAT, 100);
        instance.markDirty();

        if (tag.getInt(MARK) > 0) {
            // Ten damage becomes 12.5 unmastered or 13.8 mastered while MARK is running.
            multiply(damage, instance.isMastered(owner) ? 1.38F : 1.25F); // Opening bonus.
            instance.addMasteryPoint(owner, 0.04D);
        }
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance,
                                 LivingEntity owner, DamageSource source,
                                 Changeable<Float> damage) {
        // Damage that bypasses invulnerability, or empty or non-positive amounts, is left
        // unchanged.
        if (!valid(instance, owner)
                || source == null
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || damage == null
                || damage.isEmpty()
                || !Float.isFinite(value(damage))
                || value(damage) <= 0.0F) return true;

        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(COMBAT, 100);

        boolean mastered = instance.isMastered(owner);
        int shield = tag.getInt(SHIELD);
        float original = value(damage);

        // Each shield charge cuts one hit to 32 percent, or 24 percent when mastered.
        if (shield > 0) {
            multiply(damage, mastered ? 0.24F : 0.32F);
            tag.putInt(SHIELD, shield - 1);
            GuideVisuals.shieldHit(owner);
            instance.addMasteryPoint(owner, 0.05D);
        } else {
            // Unshielded example, unmastered and toggled with MARK running, 8 damage at 20 max
            // health: 0.68 - 0.08 = 0.60, then 8 reaches the 6 threshold so 0.48; the floor is
            // 0.44, giving 3.84 damage and at least one new shield charge.
            float multiplier = instance.isToggled()
                    ? (mastered ? 0.58F : 0.68F)
                    : (mastered ? 0.72F : 0.82F);
            if (tag.getInt(MARK) > 0) multiplier -= mastered ? 0.12F : 0.08F;
            if (original >= owner.getMaxHealth() * 0.30F) {
                multiplier -= mastered ? 0.18F : 0.12F;
                tag.putInt(SHIELD, Math.max(tag.getInt(SHIELD),
                        mastered ? 2 : 1));
            }
            // The floor keeps the reduction bounded: mastered toggled can reach 0.28 but is raised
            // to 0.34.
            multiply(damage, Math.max(mastered ? 0.34F : 0.44F, multiplier));
        }
        instance.markDirty();
        return true;
    }

    /**
     * Every hook does its work only on the server for a living owner.
     */
    private static boolean valid(ManasSkillInstance instance, LivingEntity owner) {
        return instance != null && owner != null && owner.isAlive() && !owner.level().isClientSide;
    }

    private static void decrement(CompoundTag tag, String key) {
        // Counters stop at zero and never go negative.
        if (tag.getInt(key) > 0) tag.putInt(key, tag.getInt(key) - 1);
    }

    private static void startCastVisual(ManasSkillInstance instance, LivingEntity owner) {
        // Sets the counter that onGameTick runs down for the follow-up pulses.
        instance.getOrCreateTag().putInt(CAST_FX, 12);
        GuideVisuals.castPulse(owner, 0.0D);
    }
}

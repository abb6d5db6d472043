/*
 * Runs a mode-based combat skill whose state lives in the skill instance's CompoundTag: an
 * awakened flag, a heat counter, a 12,000-step internal tick, an ignition countdown and the
 * barrage schedule. Awakening (the flag, or mastery at its maximum) raises the mode count from two
 * to four, unlocking the two higher-numbered modes, and strengthens every scaling factor.
 * onGameTick advances the tick, decays heat and ignition, and periodically adds magicule through
 * feedReactor, grants mastery and refreshes the presence passive. Presses route mode 0 to a shared
 * appraisal skill and other modes to MilimNova.launch. The damage hooks scale hits up or down,
 * raise heat and feed the reactor.
 */
package com.jalsavo.worldvoice.skills.ability;

import com.jalsavo.worldvoice.skills.WorldVoiceGameTickSkill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.extra.AnalyticalAppraisalSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Comparator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class MilimsSoulSkill extends WorldVoiceBaseSkill implements WorldVoiceGameTickSkill {
    /**
     * Tag keys read and written by the hooks below, so every value persists per skill instance.
     */
    private static final String AWAKENED = "WorldVoiceMilimReactorAwakened";
    /**
     * Heat is clamped to 0..160 and drops by one each game tick; damage, nearby threats and
     * reactor bursts push it back up.
     */
    private static final String HEAT = "WorldVoiceMilimReactorHeat";
    private static final String TICK = "WorldVoiceMilimGameTick";
    /**
     * Countdown from 100 that must reach zero before toggling on triggers another ignition burst.
     */
    private static final String IGNITION = "WorldVoiceMilimIgnitionCooldown";
    /**
     * Game time from which the next barrage shot may fire, paired with the dimension id it was
     * scheduled in.
     */
    private static final String NEXT_SHOT = "WorldVoiceMilimNextBarrageTick";
    private static final String SHOT_DIMENSION = "WorldVoiceMilimBarrageDimension";
    /**
     * One shared appraisal skill receives every mode-0 press.
     */
    private static final AnalyticalAppraisalSkill APPRAISAL = new AnalyticalAppraisalSkill();

    public MilimsSoulSkill() {
        super(1.0E6D);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return hasAwakened(instance) ? 4 : 2;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // sanitize clamps first, so an unawakened request for mode 3 (max 2) resolves to mode 1,
        // and a negative mode resolves to appraisal.
        return switch (sanitize(mode, getModes(instance))) {
            case 1 -> "milims_soul.nova_seed";
            case 2 -> "milims_soul.dragon_nova";
            case 3 -> "milims_soul.dragon_nova_barrage";
            default -> "milims_soul.analytical_appraisal";
        };
    }

    public int nextMode(LivingEntity owner, ManasSkillInstance instance, int mode, boolean backwards) {
        int max = getModes(instance);
        // floorMod wraps both ways: awakened (max 4) mode 3 forward gives 0, and mode 0 backwards
        // gives -1 mod 4 = 3.
        int next = Math.floorMod(sanitize(mode, max) + (backwards ? -1 : 1), max);
        if (instance != null) {
            // A null instance still gets the computed index (with two modes) but nothing is
            // stored.
            instance.getOrCreateTag().putInt(WorldVoiceAdvancedSkill.MODE_TAG, next);
            instance.markDirty();
        }
        return next;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity owner) {
        return true;
    }

    /**
     * The framework tick is disabled and its handler empty; periodic work runs in onGameTick
     * instead.
     */
    public final boolean canTick(ManasSkillInstance instance, LivingEntity owner) {
        return false;
    }

    public final void onTick(ManasSkillInstance instance, LivingEntity owner) {
    }

    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity owner) {
        return 72000;
    }

    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity owner, int mode) {
        // The awakened barrage skips the regular cooldown and is rate-limited by barrageReady's
        // five-tick window instead.
        return hasAwakened(instance) && mode == 3;
    }

    @Override
    public double getMagiculeCost(LivingEntity owner, ManasSkillInstance instance, int mode) {
        // Because of sanitize, an unawakened request for mode 2 or 3 is priced as mode 1, at 350.
        return switch (sanitize(mode, getModes(instance))) {
            case 1 -> 350.0D;
            case 2 -> 10_000.0D;
            case 3 -> 1_500.0D;
            default -> 0.0D;
        };
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity owner) {
        if (!valid(instance, owner)) {
            return;
        }

        applyPassive(instance, owner);
        // The countdown is decremented in onGameTick, so toggling on again within 100 ticks skips
        // the burst and the visual.
        if (instance.getOrCreateTag().getInt(IGNITION) <= 0) {
            instance.getOrCreateTag().putInt(IGNITION, 100);
            feedReactor(instance, owner, hasAwakened(instance) ? 0.012D : 0.0040D, true);
            MilimVisuals.reactor(owner, true);
        }
        instance.markDirty();
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity owner) {
        // Passing false with 0 switches the presence passive off.
        WorldVoiceAdvancedSkill.syncPresenceSense(instance, owner, "WorldVoiceMilimPresenceActive",
                "WorldVoiceMilimPresenceAmount", false, 0.0D);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity owner) {
        if (instance == null || owner == null || owner.level().isClientSide) {
            return;
        }
        // The finally block clears the presence passive even when the parent cleanup throws.
        try {
            super.onForgetSkill(instance, owner);
        } finally {
            onToggleOff(instance, owner);
        }
    }

    @Override
    public void onGameTick(ManasSkillInstance instance, LivingEntity owner) {
        if (!valid(instance, owner)) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // 저장된 tick이 없으면 WorldVoicePassiveTick에서 시작 위치를 이어받는다.
        int currentTick = tag.contains(TICK, Tag.TAG_ANY_NUMERIC)
                ? tag.getInt(TICK)
                : Math.max(0, tag.getInt("WorldVoicePassiveTick")) % 120 * 100;
        // Discards corrupted stored values outside the cycle.
        if (currentTick < 0 || currentTick > 11_999) {
            currentTick = 0;
        }
        // 11,999 wraps to 0, so the cycle restarts and the once-per-cycle reward fires.
        int tick = (currentTick + 1) % 12_000;
        tag.putInt(TICK, tick);
        // A stored 200 becomes 160 - 1 = 159; a stored 0 stays 0.
        tag.putInt(HEAT, Math.max(0, Math.min(160, Math.max(0, tag.getInt(HEAT))) - 1));
        tag.putInt(IGNITION, Math.max(0, Math.min(100, Math.max(0, tag.getInt(IGNITION))) - 1));

        // Awakens on the first tick after full mastery, even if onSkillMastered did not run.
        if (!tag.getBoolean(AWAKENED) && (hasAwakened(instance) || instance.isMastered(owner))) {
            awaken(instance, owner);
        }

        // 버프 표시가 아니라 실제 reactor capacity를 기존 Magicule에 더해 재생한다.
        if (tick % 2_000 == 0) {
            // Fires at ticks 0, 2,000 … 10,000, six times per cycle.
            feedReactor(instance, owner, hasAwakened(instance) ? 0.006D : 0.0020D, false);
        }

        if (tick == 0) {
            instance.addMasteryPoint(owner, hasAwakened(instance) ? 0.05D : 0.12D);
        }

        // Presence sense and threat-driven heat are refreshed every 40 ticks while toggled.
        if (instance.isToggled() && tick % 40 == 0) {
            applyPassive(instance, owner);
        }
        if (instance.isToggled() && tag.getInt(HEAT) > 0 && tick % 20 == 0) {
            MilimVisuals.reactor(owner, false);
        }
        instance.markDirty();
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity owner, int slot, int mode) {
        if (!valid(instance, owner) || mode < 0) {
            return;
        }
        if (!instance.canInteractSkill(owner)) {
            blocked(instance, owner, mode, "suppressed");
            return;
        }
        int max = getModes(instance);
        // Unlockable modes 2 and 3 report a lock message; any higher index is ignored silently.
        if (mode >= max) {
            if (mode < 4) {
                blocked(instance, owner, mode, "milim_locked");
            }
            return;
        }
        // Awakening is checked here too, so a press made right after mastery is reached already
        // uses the awakened behaviour.
        if (!instance.getOrCreateTag().getBoolean(AWAKENED) && (hasAwakened(instance) || instance.isMastered(owner))) {
            awaken(instance, owner);
        }

        if (mode == 0) {
            try {
                // Errors from the delegated appraisal are logged and reported as unavailable
                // instead of propagating.
                instance.getOrCreateTag().putBoolean("WorldVoiceAnalyticalProxy", true);
                APPRAISAL.onPressed(instance, owner, slot, 0);
                instance.markDirty();
            } catch (RuntimeException | LinkageError error) {
                MilimNova.log(error);
                blocked(instance, owner, mode, "unavailable");
            }
            return;
        }

        // Modes 1 and 2 use the regular cooldown; mode 3 uses only the barrage schedule.
        if ((mode != 3 && cooldownBlocked(instance, owner, mode))
                || (mode == 3 && !barrageReady(instance, owner))) {
            return;
        }

        boolean awakened = hasAwakened(instance);
        // Cooldown, schedule and mastery are applied only after a successful launch.
        if (!MilimNova.launch(this, instance, owner, mode, awakened)) {
            blocked(instance, owner, mode, "launch_failed");
            return;
        }

        if (mode == 1) {
            instance.setCoolDown(awakened ? 4 : 5, mode);
            instance.addMasteryPoint(owner, awakened ? 0.05D : 0.20D);
        } else if (mode == 2) {
            instance.setCoolDown(27, mode);
            instance.addMasteryPoint(owner, 0.30D);
        } else {
            scheduleBarrage(instance, owner);
            instance.addMasteryPoint(owner, 0.05D);
        }
        instance.markDirty();
    }

    public boolean onHeld(ManasSkillInstance instance, LivingEntity owner, int heldFor, int mode) {
        // Holding fires only the awakened barrage; any other mode ends the hold.
        if (!valid(instance, owner) || !instance.canInteractSkill(owner) || mode != 3 || !hasAwakened(instance)) {
            return false;
        }
        if (heldFor < 0) {
            return false;
        }
        // Shots fire at heldFor 5, 10, 15 …; other ticks return true without firing.
        if (heldFor == 0 || heldFor % 5 != 0 || !barrageReady(instance, owner)) {
            return true;
        }
        if (!MilimNova.launch(this, instance, owner, 3, true)) {
            blocked(instance, owner, mode, "launch_failed");
            return false;
        }
        scheduleBarrage(instance, owner);
        // Every 20 held ticks, which is every fourth shot, adds mastery.
        if (heldFor % 20 == 0) {
            instance.addMasteryPoint(owner, 0.08D);
        }
        instance.markDirty();
        return true;
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
            DamageSource source, Changeable<Float> amount) {
        // Every path returns true; this hook only rescales the amount.
        if (!valid(instance, owner) || !positive(amount) || !WorldVoiceTargets.canTarget(owner, target, true)) {
            return true;
        }
        boolean awakened = hasAwakened(instance) || instance.isMastered(owner);
        // Awakened with heat: 1.22 + 0.12 = 1.34, so 10 damage becomes 13.4.
        float multiplier = awakened ? 1.22F : 1.10F;
        if (instance.getOrCreateTag().getInt(HEAT) > 0) {
            multiplier += awakened ? 0.12F : 0.06F;
        }
        // Clamped so a huge hit cannot overflow to infinity.
        amount.set((float) Math.min(Float.MAX_VALUE, (double) amount.get() * multiplier));
        feedReactor(instance, owner, awakened ? 0.004D : 0.0020D, false);
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        // Damage that bypasses invulnerability passes through unchanged.
        if (!valid(instance, owner) || !positive(amount) || source == null || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return true;
        }
        boolean awakened = hasAwakened(instance) || instance.isMastered(owner);
        // Multiplier on incoming damage; at or below 35% health it becomes 0.60 awakened or 0.78
        // otherwise, so 20 damage to a low-health awakened owner becomes 12.
        float reduction = awakened ? 0.72F : 0.84F;
        if (owner.getHealth() <= owner.getMaxHealth() * 0.35F) {
            // Extra reduction at low health.
            reduction -= awakened ? 0.12F : 0.06F;
        }
        amount.set(amount.get() * Math.max(awakened ? 0.52F : 0.68F, reduction));
        // Heat is raised to at least 160 or 100 and never lowered here; a successful burst below
        // then lifts it to at least 120.
        instance.getOrCreateTag().putInt(HEAT, Math.max(instance.getOrCreateTag().getInt(HEAT), awakened ? 160 : 100));
        feedReactor(instance, owner, awakened ? 0.012D : 0.005D, true);
        instance.addMasteryPoint(owner, awakened ? 0.04D : 0.08D);
        instance.markDirty();
        return true;
    }

    public void onSkillMastered(ManasSkillInstance instance, LivingEntity owner) {
        if (valid(instance, owner)) {
            awaken(instance, owner);
        }
    }

    private static void awaken(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        // The flag is set before any effect, so repeated or re-entrant calls return at once.
        if (tag.getBoolean(AWAKENED)) {
            return;
        }
        tag.putBoolean(AWAKENED, true);
        instance.markDirty();

        // A 40-health owner heals max(12, 8) = 12; a 100-health owner heals 20.
        WorldVoiceHealing.heal(owner, Math.max(12.0F, owner.getMaxHealth() * 0.20F));
        // Box radius 16 plus the squared-distance check (256 = 16²) limits hits to the 16 nearest
        // visible targets within 16 blocks.
        owner.level().getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(16.0),
                        entity -> WorldVoiceTargets.canTarget(owner, entity, false)).stream()
                .filter(entity -> owner.position().distanceToSqr(entity.position()) <= 256.0D && owner.hasLineOfSight(entity))
                .distinct()
                .sorted(Comparator.comparingDouble(entity -> owner.position().distanceToSqr(entity.position())))
                .limit(16)
                .forEach(entity -> {
                    try {
                        // Conditions are rechecked per entity because earlier hits can change the
                        // world; each failure is logged and the rest are still hit.
                        if (WorldVoiceTargets.canTarget(owner, entity, false)
                                && owner.position().distanceToSqr(entity.position()) <= 256.0D
                                && owner.hasLineOfSight(entity)) {
                            WorldVoiceDamage.hurtMagic(owner, entity, 60.0F);
                        }
                    } catch (RuntimeException | LinkageError error) {
                        MilimNova.log(error);
                    }
                });

        feedReactor(instance, owner, 0.10D, true);
        MilimVisuals.awaken(owner);
        WorldVoiceAdvancedSkill.feedback(instance, owner, "WorldVoiceMilimBloomMsg",
                "The reactor stabilizes. The star blooms.", 20);
    }

    private static void applyPassive(ManasSkillInstance instance, LivingEntity owner) {
        boolean awakened = hasAwakened(instance);
        WorldVoiceAdvancedSkill.syncPresenceSense(instance, owner, "WorldVoiceMilimPresenceActive",
                "WorldVoiceMilimPresenceAmount", true, awakened ? 60.0D : 38.0D);

        // Any counted threat raises heat to at least 140 or 90.
        int threats = WorldVoiceAdvancedSkill.countNearbyThreats(owner, awakened ? 60.0D : 38.0D, awakened ? 30 : 16);
        if (threats > 0) instance.getOrCreateTag().putInt(HEAT, Math.max(instance.getOrCreateTag().getInt(HEAT),
                awakened ? 140 : 90));
    }

    /**
     * Gain is max(floor, maximum × rate), with a floor of 50 for a burst and 20 otherwise: maximum
     * 100,000 at rate 0.002 gives 200, while maximum 5,000 gives 10, raised to 20. Invalid energy
     * readings skip the gain.
     */
    private static void feedReactor(ManasSkillInstance instance, LivingEntity owner, double rate, boolean burst) {
        try {
            double maximum = EnergyHelper.getMaxMagicule(owner);
            double current = TensuraStorages.getExistenceFrom(owner).getMagicule();
            if (!Double.isFinite(maximum) || maximum <= 0.0D || !Double.isFinite(current) || current < 0.0D) {
                return;
            }
            double target = Math.max(burst ? 50.0D : 20.0D, maximum * rate);
            // Keeps current + gain from exceeding Double.MAX_VALUE.
            double actualGain = Math.min(Double.MAX_VALUE - current, target);
            if (actualGain <= 0.0D) {
                return;
            }
            EnergyHelper.gainMagicule(owner, actualGain, EnergyHelper.GainType.NORMAL);
            if (burst) {
                instance.getOrCreateTag().putInt(HEAT, Math.max(instance.getOrCreateTag().getInt(HEAT), 120));
            }
        } catch (RuntimeException | LinkageError error) {
            MilimNova.log(error);
        }
    }

    private static boolean barrageReady(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        // Scheduled at 1,000 + 5: at time 1,002 the remaining 3 blocks firing, and at 1,005 the
        // remaining 0 allows it.
        long remaining = tag.getLong(NEXT_SHOT) - owner.level().getGameTime();
        // 다른 차원에서 예약됐거나, 시간이 지났거나, 5틱보다 멀면 발사 가능으로 본다.
        return !owner.level().dimension().location().toString().equals(tag.getString(SHOT_DIMENSION))
                || remaining <= 0L
                || remaining > 5L;
    }

    private static void scheduleBarrage(ManasSkillInstance instance, LivingEntity owner) {
        // Shots are spaced five game ticks apart in the current dimension.
        instance.getOrCreateTag().putLong(NEXT_SHOT, owner.level().getGameTime() + 5L);
        instance.getOrCreateTag().putString(SHOT_DIMENSION, owner.level().dimension().location().toString());
    }

    private static boolean hasAwakened(ManasSkillInstance instance) {
        // Unlike the damage hooks, this check ignores isMastered; a null instance counts as not
        // awakened.
        return instance != null && (instance.getOrCreateTag().getBoolean(AWAKENED)
                || instance.getMastery() >= instance.getSkill().getMaxMastery());
    }

    private static boolean valid(ManasSkillInstance instance, LivingEntity owner) {
        return instance != null && owner != null && !owner.level().isClientSide && owner.isAlive()
                && !owner.isRemoved() && !owner.isSpectator();
    }

    private static boolean positive(Changeable<Float> amount) {
        // Rejects null, empty, NaN, infinite, zero and negative amounts.
        return amount != null && !amount.isEmpty() && amount.get() != null
                && Float.isFinite(amount.get()) && amount.get() > 0.0F;
    }

    private static int sanitize(int mode, int max) {
        // Clamps to 0..max-1: (7, 4) gives 3 and (-2, 4) gives 0.
        return Math.max(0, Math.min(mode, max - 1));
    }
}

/*
 * Implements a two-mode skill whose state lives mostly as countdown timers in the skill instance's
 * tag. AWE, THRONE and TAUNT are raised by extend and lowered once a tick in onGameTick, and the
 * damage hooks read them to scale outgoing damage up and incoming damage down. Every 20 ticks
 * onGameTick prunes HollowCrownState and, while toggled or taunting, runs pressure or attention
 * over targets found by nearby; hitting targets in turn keeps the timers alive. Marks and control
 * for individual targets are held in HollowCrownState.
 */
package com.jalsavo.worldvoice.skills.ability;

import com.jalsavo.worldvoice.skills.WorldVoiceGameTickSkill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.extra.HakiSkill;

import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class HollowCrownSkill extends WorldVoiceAdvancedSkill implements WorldVoiceGameTickSkill {
    /**
     * Tag keys for the counters. The caps passed to decrement and extend are AWE 160, THRONE 120,
     * TAUNT 170 and GUARD 10, while TICK cycles 0 to 39 and CROWD holds the crowd-count cache.
     */
    private static final String AWE = "WorldVoiceHollowCrownAwe";
    private static final String THRONE = "WorldVoiceHollowCrownThrone";
    private static final String TAUNT = "WorldVoiceHollowCrownTaunt";
    private static final String TICK = "WorldVoiceHollowCrownTick";
    private static final String GUARD = "WorldVoiceHollowCrownGuardVisual";
    private static final String CROWD = "WorldVoiceHollowCrownCrowd";
    private static final System.Logger LOGGER = System.getLogger(HollowCrownSkill.class.getName());
    /**
     * nanoTime of the last logged failure; zero means nothing has been logged yet, so the first
     * error always logs.
     */
    private static long lastError;

    public HollowCrownSkill() {
        super(180_000.0D);
    }

    @Override
    public int getModes(ManasSkillInstance skill) {
        return 2;
    }
    @Override
    public String getModeId(ManasSkillInstance skill, int mode) {
        return sanitize(mode, 2) == 0 ? "hollow_crown.kneel" : "hollow_crown.usurped_attention";
    }
    /**
     * Mode 0 costs 45 and the other mode 110; onPressed pays this before doing anything.
     */
    @Override
    public double getMagiculeCost(LivingEntity owner, ManasSkillInstance skill, int mode) {
        return sanitize(mode, 2) == 0 ? 45.0D : 110.0D;
    }
    /**
     * Per-tick work is done in onGameTick, so this tick path is switched off and onTick is empty.
     */
    @Override
    public final boolean canTick(ManasSkillInstance skill, LivingEntity owner) {
        return false;
    }
    public final void onTick(ManasSkillInstance skill, LivingEntity owner) {
    }

    /**
     * Tops AWE up to at least 90 (120 mastered) and THRONE to at least 50 (80 mastered), never
     * shortening a longer timer.
     */
    public void onToggleOn(ManasSkillInstance skill, LivingEntity owner) {
        if (!valid(skill, owner)) {
            return;
        }
        boolean mastered = skill.isMastered(owner);
        CompoundTag tag = skill.getOrCreateTag();
        extend(tag, AWE, mastered ? 120 : 90, 160);
        extend(tag, THRONE, mastered ? 80 : 50, 120);
        sense(skill, owner, true, mastered);
        HollowCrownVisuals.crown(owner, false, false);
        feedback(skill, owner, "worldvoice_hollow_crown", "A hollow crown settles over your soul.", 70);
        skill.markDirty();
    }

    public void onToggleOff(ManasSkillInstance skill, LivingEntity owner) {
        if (skill == null || owner == null || owner.level().isClientSide) {
            return;
        }
        sense(skill, owner, false, false);
        skill.markDirty();
    }

    @Override
    public void onForgetSkill(ManasSkillInstance skill, LivingEntity owner) {
        if (skill == null || owner == null || owner.level().isClientSide) {
            return;
        }
        // Cleanup sits in finally, so the sense is switched off and timers and HollowCrownState
        // entries are removed even if the superclass throws. TICK and GUARD stay in the tag.
        try {
            super.onForgetSkill(skill, owner);
        } finally {
            onToggleOff(skill, owner);
            HollowCrownState.forget(skill, owner);
            CompoundTag tag = skill.getOrCreateTag();
            tag.remove(AWE);
            tag.remove(THRONE);
            tag.remove(TAUNT);
            tag.remove(CROWD);
            skill.markDirty();
        }
    }

    @Override
    public void onGameTick(ManasSkillInstance skill, LivingEntity owner) {
        if (!valid(skill, owner)) {
            return;
        }
        CompoundTag tag = skill.getOrCreateTag();
        decrement(tag, AWE, 160);
        decrement(tag, THRONE, 120);
        decrement(tag, TAUNT, 170);
        decrement(tag, GUARD, 10);
        // floorMod repairs a negative stored counter, then the phase advances by one modulo 40, so
        // 39 wraps to 0.
        int phase = (Math.floorMod(tag.getInt(TICK), 40) + 1) % 40;
        tag.putInt(TICK, phase);
        boolean mastered = skill.isMastered(owner);
        boolean attention = tag.getInt(TAUNT) > 0;
        sense(skill, owner, skill.isToggled(), mastered);
        // Target scans run twice per 40-tick cycle, at phase 0 and 20. Taunting takes priority
        // over passive pressure, and the attention duration is capped at 45 ticks even though
        // TAUNT can run to 170.
        if (phase % 20 == 0) {
            HollowCrownState.prune(skill, owner);
            int affected = 0;
            if (attention) {
                affected = attention(skill, owner, mastered, Math.min(45, tag.getInt(TAUNT)));
            } else if (skill.isToggled()) {
                affected = pressure(skill, owner, mastered, mastered ? 8.5D : 7.0D, 70, false);
            }
            // Affecting targets while toggled keeps AWE alive, and three or more targets also
            // extend THRONE; this is what lets the damage bonuses persist between casts.
            if (skill.isToggled() && affected > 0) {
                extend(tag, AWE, mastered ? 100 : 70, 160);
                if (affected >= 3) {
                    extend(tag, THRONE, mastered ? 90 : 60, 120);
                }
                skill.addMasteryPoint(owner, 0.02D);
            }
        }
        // The crown visual plays once per 40-tick cycle, using the attention variant while TAUNT
        // is active.
        if (phase == 1 && (skill.isToggled() || attention)) {
            HollowCrownVisuals.crown(owner, attention, true);
        }
        skill.markDirty();
    }

    public void onPressed(ManasSkillInstance skill, LivingEntity owner, int keyNumber, int mode) {
        // The cost is paid before any effect, so a failed payment does nothing and starts no
        // cooldown.
        if (!valid(skill, owner) || !tryPayMagiculeCost(skill, owner, mode)) {
            return;
        }
        CompoundTag tag = skill.getOrCreateTag();
        boolean mastered = skill.isMastered(owner);
        // Any mode other than 0 is treated as Usurped Attention.
        if (mode == 0) {
            double radius = mastered ? 10.0D : 8.0D;
            int affected = pressure(skill, owner, mastered, radius, mastered ? 130 : 100, true);
            extend(tag, AWE, mastered ? 160 : 120, 160);
            // THRONE is extended only when Kneel affects two or more targets, while AWE is
            // extended even when none are affected.
            if (affected >= 2) {
                extend(tag, THRONE, mastered ? 90 : 55, 120);
            }
            HollowCrownVisuals.kneel(owner, radius);
            feedback(skill, owner, "worldvoice_hollow_crown", affected > 0 ? "Kneel: targets pressured and marked." : "Kneel: no eligible targets affected; crown pressure remains active.", 45);
            cooldown(skill, mode, mastered ? 120 : 140);
            skill.addMasteryPoint(owner, affected > 0 ? 0.08D : 0.025D);
        } else {
            extend(tag, TAUNT, mastered ? 170 : 140, 170);
            int affected = attention(skill, owner, mastered, 45);
            HollowCrownVisuals.crown(owner, true, false);
            feedback(skill, owner, "worldvoice_hollow_crown", affected > 0 ? "Usurped Attention: dominance field active." : "Usurped Attention: field active, awaiting eligible targets.", 85);
            cooldown(skill, mode, mastered ? 360 : 420);
            skill.addMasteryPoint(owner, affected > 0 ? 0.12D : 0.035D);
        }
        skill.markDirty();
    }

    /**
     * Always returns true and only rescales damage.
     */
    public boolean onDamageEntity(ManasSkillInstance skill, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> damage) {
        if (!valid(skill, owner) || !positive(damage) || !eligible(owner, target)) {
            return true;
        }
        CompoundTag tag = skill.getOrCreateTag();
        // No bonus applies while TAUNT runs or against a target marked with the attention flag.
        if (tag.getInt(TAUNT) > 0 || HollowCrownState.marked(skill, owner, target, true)) {
            return true;
        }
        boolean mastered = skill.isMastered(owner);
        boolean marked = HollowCrownState.marked(skill, owner, target, false);
        // Bonuses add: an unmastered owner hitting a marked target with AWE and THRONE active and
        // at least two mobs nearby deals 1 + 0.24 + 0.12 + 0.10 = 1.46 times damage.
        double multiplier = 1.0D;
        if (marked) {
            multiplier += mastered ? 0.35D : 0.24D;
        }
        if (tag.getInt(AWE) > 0) {
            multiplier += mastered ? 0.18D : 0.12D;
        }
        // A radius of 9 reads the outer count, which covers mobs within 9 blocks.
        if (tag.getInt(THRONE) > 0 && crowd(skill, owner, 9) >= 2) {
            multiplier += mastered ? 0.16D : 0.10D;
        }
        if (multiplier > 1.0D) {
            // The product is computed in double and clamped so a huge result cannot become float
            // infinity.
            damage.set((float) Math.min(Float.MAX_VALUE, damage.get() * multiplier));
            skill.addMasteryPoint(owner, 0.045D);
            skill.markDirty();
        }
        return true;
    }

    /**
     * Always returns true. Damage that bypasses invulnerability is left untouched. Any eligible
     * living attacker is marked for 70 ticks (100 mastered), whether or not the damage is then
     * reduced.
     */
    public boolean onTakenDamage(ManasSkillInstance skill, LivingEntity owner, DamageSource source, Changeable<Float> damage) {
        if (!valid(skill, owner) || !positive(damage) || source == null || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return true;
        }
        CompoundTag tag = skill.getOrCreateTag();
        boolean mastered = skill.isMastered(owner);
        boolean attention = tag.getInt(TAUNT) > 0;
        if (source.getEntity() instanceof LivingEntity attacker && eligible(owner, attacker)) {
            HollowCrownState.mark(skill, owner, attacker, mastered ? 100 : 70, false);
        }
        float multiplier = 1.0F;
        // The crowd scan is skipped while taunting because the flat multiplier ignores it; a
        // radius of 8 reads the inner count.
        int crowd = attention ? 0 : crowd(skill, owner, 8);
        if (attention) {
            // While TAUNT runs, the multiplier is a flat 0.30 (0.25 mastered) and replaces every
            // other reduction.
            multiplier = mastered ? 0.25F : 0.30F;
        } else {
            // Reductions subtract and are floored at 0.48 (0.38 mastered). Unmastered with all
            // four active gives 1 - 0.12 - 0.10 - 0.16 - 0.10 = 0.52; mastered would reach 0.26
            // and is raised to 0.38.
            if (skill.isToggled()) {
                multiplier -= mastered ? 0.18F : 0.12F;
            }
            if (tag.getInt(AWE) > 0) {
                multiplier -= mastered ? 0.16F : 0.10F;
            }
            if (tag.getInt(THRONE) > 0) {
                multiplier -= mastered ? 0.24F : 0.16F;
            }
            if (crowd >= 3) {
                multiplier -= mastered ? 0.16F : 0.10F;
            }
            multiplier = Math.max(mastered ? 0.38F : 0.48F, multiplier);
        }
        // An untoggled owner with no timers and a small crowd keeps 1.0 and skips all of this,
        // including feedback and mastery.
        if (multiplier < 1.0F) {
            damage.set(damage.get() * multiplier);
            if (!attention) {
                extend(tag, AWE, mastered ? 120 : 80, 160);
                if (crowd >= 3) {
                    extend(tag, THRONE, mastered ? 120 : 80, 120);
                }
            }
            // Since onGameTick counts GUARD down each tick, the guard visual plays at most once
            // per 10 ticks.
            if (tag.getInt(GUARD) <= 0) {
                tag.putInt(GUARD, 10);
                HollowCrownVisuals.guard(owner);
            }
            feedback(skill, owner, "worldvoice_hollow_crown", attention ? "The throne absorbs the challenge." : "The crown does not bow.", 70);
            skill.addMasteryPoint(owner, 0.05D);
            skill.markDirty();
        }
        return true;
    }

    @Override
    public void onSkillMastered(ManasSkillInstance skill, LivingEntity owner) {
        if (!valid(skill, owner)) {
            return;
        }
        super.onSkillMastered(skill, owner);
        HollowCrownVisuals.crown(owner, true, false);
        feedback(skill, owner, "worldvoice_hollow_crown", "The hollow throne accepts you.", 120);
    }

    /**
     * Marks up to cap of the nearest targets and counts each mark as affected, even when the push
     * is skipped. A push needs no active TAUNT, a target not already controlled, and a max health
     * no more than max(owner max health, 20) times 1.25 (1.65 mastered). For example, an
     * unmastered owner with 10 max health can push targets with up to 25.
     */
    private int pressure(ManasSkillInstance skill, LivingEntity owner, boolean mastered, double radius, int duration, boolean strong) {
        int affected = 0;
        // Strong casts reach 9 targets (12 mastered); passive ticks reach 4 (6 mastered).
        int cap = strong ? (mastered ? 12 : 9) : (mastered ? 6 : 4);
        for (LivingEntity target : nearby(owner, radius, cap, false)) {
            try {
                HollowCrownState.mark(skill, owner, target, duration, false);
                affected++;
                if (skill.getOrCreateTag().getInt(TAUNT) <= 0 && !HollowCrownState.controlled(target) && target.getMaxHealth() <= Math.max(owner.getMaxHealth(), 20.0F) * (mastered ? 1.65D : 1.25D)) {
                    if (target instanceof Mob mob) {
                        // The cleared target is read back, and if it stays set that mob is not
                        // pushed.
                        mob.setTarget(null);
                        if (mob.getTarget() != null) {
                            continue;
                        }
                    }
                    HakiSkill.hakiPush(target, owner, skill, mastered ? 5 : 4);
                }
            } catch (RuntimeException | LinkageError error) {
                log(error);
            }
        }
        return affected;
    }

    /**
     * Scans 11 blocks (13 mastered) for up to 10 (14) mobs able to attack the owner and makes the
     * owner their target. Only mobs whose target reads back as the owner are controlled, marked
     * with the attention flag and counted. The cast to Mob holds because nearby is called with
     * mobsOnly.
     */
    private int attention(ManasSkillInstance skill, LivingEntity owner, boolean mastered, int duration) {
        int affected = 0;
        for (LivingEntity target : nearby(owner, mastered ? 13.0D : 11.0D, mastered ? 14 : 10, true)) {
            try {
                Mob mob = (Mob) target;
                mob.setTarget(owner);
                if (mob.getTarget() != owner) {
                    continue;
                }
                HollowCrownState.control(owner, mob, duration);
                HollowCrownState.mark(skill, owner, mob, duration, true);
                affected++;
                HollowCrownVisuals.attention(owner, mob);
            } catch (RuntimeException | LinkageError error) {
                log(error);
            }
        }
        return affected;
    }

    /**
     * The inflated bounding box gives a cube query, which the predicate trims to a sphere by
     * squared distance, then filters by eligibility, line of sight and, for mobsOnly, a Mob able
     * to attack the owner. Results are sorted nearest first and cut to cap. An error inside the
     * predicate excludes only that entity; an error in the query returns an empty list.
     */
    private static List<LivingEntity> nearby(LivingEntity owner, double radius, int cap, boolean mobsOnly) {
        try {
            return owner.level().getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(radius), entity -> {
                try {
                    return eligible(owner, entity)
                        && (!mobsOnly || (entity instanceof Mob mob && mob.canAttack(owner)))
                        && owner.position().distanceToSqr(entity.position()) <= radius * radius
                        && owner.hasLineOfSight(entity);
                } catch (RuntimeException | LinkageError error) {
                    log(error);
                    return false;
                }
            }).stream()
                .sorted(Comparator.comparingDouble(entity -> owner.position().distanceToSqr(entity.position())))
                .limit(cap)
                .toList();
        } catch (RuntimeException | LinkageError error) {
            log(error);
            return List.of();
        }
    }

    // Counts are cached per game tick and position; radius 8 reads the inner count, anything else the outer one.
    private static int crowd(ManasSkillInstance skill, LivingEntity owner, int radius) {
        CompoundTag root = skill.getOrCreateTag();
        CompoundTag cache = root.getCompound(CROWD);
        long now = owner.level().getGameTime();
        String dimension = owner.level().dimension().location().toString();
        // Recomputed whenever game time, dimension or exact coordinates differ from the cached
        // entry, so even slight movement within one tick forces a new scan.
        if (cache.getLong("Time") != now || !dimension.equals(cache.getString("Dimension"))
                || cache.getDouble("X") != owner.getX() || cache.getDouble("Y") != owner.getY() || cache.getDouble("Z") != owner.getZ()) {
            int inner = 0;
            int outer = 0;
            // nearby returns at most 8 mobs within 9 blocks, so both counts range from 0 to 8. The
            // inner count takes only those within 8 blocks, 64 being 8 squared.
            for (LivingEntity entity : nearby(owner, 9.0D, 8, true)) {
                if (outer < 8) {
                    outer++;
                }
                if (owner.position().distanceToSqr(entity.position()) <= 64.0D && inner < 8) {
                    inner++;
                }
                if (inner == 8) {
                    break;
                }
            }
            cache = new CompoundTag();
            cache.putLong("Time", now);
            cache.putString("Dimension", dimension);
            cache.putDouble("X", owner.getX());
            cache.putDouble("Y", owner.getY());
            cache.putDouble("Z", owner.getZ());
            cache.putInt("Inner", inner);
            cache.putInt("Outer", outer);
            // Stored in the skill tag alongside the timers, and removed on forget.
            root.put(CROWD, cache);
            skill.markDirty();
        }
        return cache.getInt(radius == 8 ? "Inner" : "Outer");
    }

    static boolean eligible(LivingEntity owner, LivingEntity target) {
        return WorldVoiceTargets.canTarget(owner, target, true);
    }

    /**
     * Requires a server-side, live, present, non-spectating owner. onToggleOff and onForgetSkill
     * use a looser check, so their cleanup still runs for a dead owner.
     */
    private static boolean valid(ManasSkillInstance skill, LivingEntity owner) {
        return skill != null && owner != null && !owner.level().isClientSide && owner.isAlive() && !owner.isRemoved() && !owner.isSpectator();
    }

    /**
     * Rejects null, empty, non-finite and non-positive damage, so the multipliers never act on NaN
     * or infinity.
     */
    private static boolean positive(Changeable<Float> damage) {
        return damage != null && !damage.isEmpty() && Float.isFinite(damage.get()) && damage.get() > 0.0F;
    }

    /**
     * Clamps into 0..clamp, subtracts one and floors at zero; a stored 200 for AWE drops to 159,
     * and a zero timer stays at zero.
     */
    private static void decrement(CompoundTag tag, String key, int clamp) {
        tag.putInt(key, Math.max(0, Math.min(clamp, Math.max(0, tag.getInt(key))) - 1));
    }

    /**
     * Raises the timer to at least duration but never shortens it, after first cutting a stored
     * value above cap down to cap. AWE at 30 extended by 90 becomes 90, at 140 stays 140, and at
     * 200 becomes 160.
     */
    private static void extend(CompoundTag tag, String key, int duration, int cap) {
        tag.putInt(key, Math.max(duration, Math.min(cap, tag.getInt(key))));
    }

    /**
     * The presence sense amount is 0.65, or 0.95 when mastered.
     */
    private static void sense(ManasSkillInstance skill, LivingEntity owner, boolean active, boolean mastered) {
        syncPresenceSense(skill, owner, "WorldVoiceHollowCrownSenseActive", "WorldVoiceHollowCrownSenseAmount", active, mastered ? 0.95D : 0.65D);
    }

    /**
     * Logs at most one warning per 30 seconds (30e9 nanoseconds), shared across all instances.
     */
    static void log(Throwable error) {
        long now = System.nanoTime();
        if (lastError == 0L || now - lastError > 30_000_000_000L) {
            lastError = now;
            LOGGER.log(System.Logger.Level.WARNING, "Hollow Crown could not complete an ability operation.", error);
        }
    }
}

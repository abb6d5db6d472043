/*
 * Two-mode skill whose pressed abilities, per-game-tick scans and damage hooks share counters
 * stored in the instance NBT tag. PANIC holds 0–7 charges that cut incoming damage, THREAT holds
 * 0–520 ticks that boost outgoing damage, and AUTO, REARM, GUARD, TOGGLE, TICK and MASTERY are
 * cooldown and phase counters. onGameTick counts these down and periodically scans for nearby
 * targets to refill THREAT and charges. onPressed pays magicules, grants charges, and then either
 * hits nearby targets (mode 0) or heals the owner (mode 1). onTakenDamage spends a charge or
 * applies a graded reduction, and onDamageEntity multiplies outgoing damage while THREAT is
 * positive.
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class ParanoiaSkill extends WorldVoiceAdvancedSkill implements WorldVoiceGameTickSkill {
    private static final String PANIC = "WorldVoiceParanoiaPanic";
    private static final String THREAT = "WorldVoiceParanoiaThreat";
    private static final String TICK = "WorldVoiceParanoiaTick";
    private static final String AUTO = "WorldVoiceParanoiaAuto";
    private static final String MASTERY = "WorldVoiceParanoiaMasteryTick";
    private static final String REARM = "WorldVoiceParanoiaRearm";
    private static final String GUARD = "WorldVoiceParanoiaGuardVisual";
    private static final String TOGGLE = "WorldVoiceParanoiaToggleCd";
    private static final String SENSE_ACTIVE = "WorldVoiceParanoiaPresenceActive";
    private static final String SENSE_AMOUNT = "WorldVoiceParanoiaPresenceAmount";
    /**
     * Identity set of instances currently inside onPressed: a second add for the same instance
     * fails, so a nested press is ignored, and onForgetSkill removing an instance makes a running
     * press stop at its next contains check.
     */
    private static final Set<ManasSkillInstance> CASTING =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private static final System.Logger LOGGER = System.getLogger(ParanoiaSkill.class.getName());
    /**
     * System.nanoTime of the last logged failure, where 0 means nothing has been logged yet.
     */
    private static long lastError;

    public ParanoiaSkill() {
        super(65_000.0D);
    }

    @Override
    public int getModes(final ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public String getModeId(final ManasSkillInstance instance, final int mode) {
        // Mode 0, after sanitize, is Threat Ping, which costs 20; any other sanitized mode is
        // Panic Reflex, which costs 45.
        return sanitize(mode, 2) == 0 ? "paranoia.threat_ping" : "paranoia.panic_reflex";
    }

    @Override
    public double getMagiculeCost(
            final LivingEntity owner,
            final ManasSkillInstance instance,
            final int mode
    ) {
        return sanitize(mode, 2) == 0 ? 20.0D : 45.0D;
    }

    @Override
    public final boolean canTick(final ManasSkillInstance instance, final LivingEntity owner) {
        // Per-tick work happens in onGameTick instead, so the framework tick path is switched off
        // here.
        return false;
    }

    public final void onTick(final ManasSkillInstance instance, final LivingEntity owner) {
    }

    public void onToggleOn(final ManasSkillInstance instance, final LivingEntity owner) {
        if (!valid(instance, owner)) {
            return;
        }
        final boolean mastered = instance.isMastered(owner);
        final CompoundTag tag = instance.getOrCreateTag();
        // Presence sense is refreshed on every toggle-on, but the bonus block below runs only when
        // the TOGGLE cooldown has reached 0; that cooldown is set to 100 and loses 1 per game
        // tick.
        sense(instance, owner, true, mastered);
        if (tag.getInt(TOGGLE) <= 0) {
            tag.putInt(TOGGLE, 100);
            rearm(tag, mastered);
            extend(tag, THREAT, mastered ? 260 : 180, 520);
            instance.addMasteryPoint(owner, 0.04D);
            ParanoiaVisuals.ping(owner, 0.0D);
            warnings(owner, nearby(owner, mastered ? 66.0D : 50.0D));
        }
        instance.markDirty();
    }

    public void onToggleOff(final ManasSkillInstance instance, final LivingEntity owner) {
        // Uses lighter checks than valid, so a dead or spectating owner still has the presence
        // sense switched off.
        if (instance == null || owner == null || owner.level().isClientSide) {
            return;
        }
        sense(instance, owner, false, instance.isMastered(owner));
        instance.markDirty();
    }

    @Override
    public void onForgetSkill(final ManasSkillInstance instance, final LivingEntity owner) {
        if (instance == null || owner == null || owner.level().isClientSide) {
            return;
        }
        // Removing the instance here makes any press still running for it stop at its next
        // contains check.
        CASTING.remove(instance);
        try {
            super.onForgetSkill(instance, owner);
        } finally {
            // Runs in finally, so the presence sense is cleared and the counters are removed even
            // when the parent forget logic throws.
            syncPresenceSense(instance, owner, SENSE_ACTIVE, SENSE_AMOUNT, false, 0.0D);
            final CompoundTag tag = instance.getOrCreateTag();
            tag.remove(PANIC);
            tag.remove(THREAT);
            tag.remove(TICK);
            tag.remove(AUTO);
            tag.remove(MASTERY);
            tag.remove(REARM);
            tag.remove(GUARD);
            tag.remove(TOGGLE);
            instance.markDirty();
        }
    }

    @Override
    public void onGameTick(final ManasSkillInstance instance, final LivingEntity owner) {
        if (!valid(instance, owner)) {
            return;
        }
        final CompoundTag tag = instance.getOrCreateTag();
        final boolean mastered = instance.isMastered(owner);
        // MASTERY wraps at 8000; when the key is missing, it is seeded from TICK, so a TICK of 37
        // starts it at 3700.
        final int mastery = tag.contains(MASTERY, Tag.TAG_ANY_NUMERIC)
                ? Math.floorMod(tag.getInt(MASTERY), 8_000)
                : Math.floorMod(tag.getInt(TICK), 80) * 100;
        final int nextMastery = (mastery + 1) % 8_000;
        tag.putInt(MASTERY, nextMastery);
        // TICK cycles through 0..119, so a stored value of 119 becomes 0.
        final int phase = (Math.floorMod(tag.getInt(TICK), 120) + 1) % 120;
        tag.putInt(TICK, phase);
        // Each countdown clamps into range before subtracting, so an oversized stored value is
        // pulled down to its maximum.
        decrement(tag, THREAT, 520);
        decrement(tag, AUTO, 160);
        decrement(tag, REARM, 100);
        decrement(tag, GUARD, 10);
        decrement(tag, TOGGLE, 100);
        // PANIC charges do not decay with time; they are only clamped here and are spent in
        // onTakenDamage.
        tag.putInt(PANIC, clamp(tag.getInt(PANIC), 7));
        sense(instance, owner, instance.isToggled(), mastered);

        // A base scan runs at phases 0, 40 and 80 and whenever the mastery counter reaches 0 or
        // 4000; an active scan runs every 30 phases while toggled, and active scans use the larger
        // range.
        final boolean base = phase % 40 == 0 || nextMastery % 4_000 == 0;
        final boolean active = instance.isToggled() && phase % 30 == 0;
        if (base || active) {
            final double baseRange = mastered ? 42.0D : 32.0D;
            final double activeRange = mastered ? 52.0D : 40.0D;
            final List<LivingEntity> found = nearby(owner, active ? activeRange : baseRange);
            // The list is sorted nearest first, so checking the first entry against baseRange is
            // needed when the search used the larger active range.
            final boolean threat = base && !found.isEmpty()
                    && owner.position().distanceToSqr(found.getFirst().position()) <= baseRange * baseRange;
            final boolean activeThreat = active && !found.isEmpty();
            if (threat) {
                extend(tag, THREAT, mastered ? 160 : 120, 520);
                if (lowHealth(owner, 0.45F)) {
                    rearm(tag, mastered);
                }
                // The base-scan mastery point is granted only on ticks where the mastery counter
                // reaches 0 or 4000.
                if (nextMastery % 4_000 == 0) {
                    instance.addMasteryPoint(owner, 0.015D);
                }
            }
            if (activeThreat) {
                extend(tag, THREAT, mastered ? 240 : 180, 520);
                rearm(tag, mastered);
            }
            warnings(owner, found);
        }
        // While toggled, the mastery counter reaching 0 grants a point once every 8000 ticks.
        if (instance.isToggled() && nextMastery == 0) {
            instance.addMasteryPoint(owner, 0.03D);
        }
        // The ready visual is shown at most every 20 ticks and only while charges or threat time
        // remain.
        if (phase % 20 == 0 && (tag.getInt(PANIC) > 0 || tag.getInt(THREAT) > 0)) {
            ParanoiaVisuals.ready(owner, tag.getInt(PANIC), tag.getInt(THREAT) > 0);
        }
        instance.markDirty();
    }

    public void onPressed(
            final ManasSkillInstance instance,
            final LivingEntity owner,
            final int keyNumber,
            final int mode
    ) {
        // Only modes 0 and 1 exist, so any other mode is ignored before the cooldown check.
        if (!valid(instance, owner) || mode < 0 || mode >= 2) {
            return;
        }
        if (cooldownBlocked(instance, owner, mode)) {
            return;
        }
        if (!CASTING.add(instance)) {
            return;
        }
        try {
            // On a failed payment, the finally block still releases the instance from CASTING.
            if (!tryPayMagiculeCost(instance, owner, mode)) {
                return;
            }
            final CompoundTag tag = instance.getOrCreateTag();
            final boolean mastered = instance.isMastered(owner);
            final int cooldown = mode == 0 ? (mastered ? 65 : 85) : (mastered ? 140 : 180);
            cooldown(instance, mode, cooldown);
            // Both values only ever rise: PANIC reaches at least 2 or 3 for a ping and 5 or 7 for
            // a reflex, capped at 7, while THREAT is capped at 520.
            extend(tag, PANIC, mode == 0 ? (mastered ? 3 : 2) : (mastered ? 7 : 5), 7);
            extend(tag, THREAT, mode == 0 ? (mastered ? 520 : 380) : (mastered ? 340 : 240), 520);
            instance.markDirty();

            final List<LivingEntity> found = nearby(owner,
                    mode == 0 ? (mastered ? 54.0D : 42.0D) : (mastered ? 32.0D : 24.0D));
            // A call made after the instance joined CASTING may have led to onForgetSkill removing
            // it, so each contains check ends the press.
            if (!CASTING.contains(instance)) {
                return;
            }
            if (mode == 0) {
                // The damage radius (7 or 9) is smaller than the search radius (42 or 54), and the
                // hit count is capped at 6 or 10; since found is nearest first, the nearest
                // targets are hit first, and only successful hurts count.
                final double radius = mastered ? 9.0D : 7.0D;
                int targets = 0;
                final int maximum = mastered ? 10 : 6;
                for (final LivingEntity target : found) {
                    if (!CASTING.contains(instance)) {
                        return;
                    }
                    if (targets >= maximum) {
                        break;
                    }
                    try {
                        if (eligible(owner, target, false)
                                && owner.position().distanceToSqr(target.position()) <= radius * radius
                                && owner.hasLineOfSight(target)
                                && WorldVoiceDamage.hurtMagic(owner, target, mastered ? 18.0F : 11.0F)) {
                            targets++;
                        }
                    } catch (final RuntimeException | LinkageError error) {
                        log(error);
                    }
                }
                if (!CASTING.contains(instance)) {
                    return;
                }
                instance.addMasteryPoint(owner, 0.11D);
                instance.markDirty();
                ParanoiaVisuals.ping(owner, radius);
                // The empty-list wording depends on the wider search list, not on whether anyone
                // was actually hit.
                feedback(instance, owner, "WorldVoiceParanoiaThreatMsg",
                        found.isEmpty()
                                ? "Threat Ping: no eligible threats found; defensive charges are ready."
                                : "Threat Ping: threats detected and defensive charges ready.", 40);
            } else {
                if (healthyValues(owner)) {
                    try {
                        // Heals the larger of a flat amount and a share of max health: unmastered
                        // with 20 max health heals max(5, 1.6) = 5, and mastered with 100 heals
                        // max(8, 12) = 12.
                        WorldVoiceHealing.heal(owner,
                                Math.max(mastered ? 8.0F : 5.0F,
                                        owner.getMaxHealth() * (mastered ? 0.12F : 0.08F)));
                    } catch (final RuntimeException | LinkageError error) {
                        log(error);
                    }
                }
                if (!CASTING.contains(instance)) {
                    return;
                }
                instance.addMasteryPoint(owner, 0.14D);
                instance.markDirty();
                ParanoiaVisuals.reflex(owner);
                feedback(instance, owner, "WorldVoiceParanoiaCloseMsg",
                        "Panic Reflex: defensive charges ready; recovery attempted.", 40);
            }
            warnings(owner, found);
        } finally {
            CASTING.remove(instance);
        }
    }

    public boolean onDamageEntity(
            final ManasSkillInstance instance,
            final LivingEntity owner,
            final LivingEntity target,
            final DamageSource source,
            final Changeable<Float> damage
    ) {
        // Players can be targets here, unlike in the periodic scans; every path returns true.
        if (!valid(instance, owner) || !positive(damage) || !eligible(owner, target, true)) {
            return true;
        }
        if (instance.getOrCreateTag().getInt(THREAT) > 0) {
            // While THREAT is positive, 10 damage becomes 12.8, or 14.2 when mastered; the cap at
            // Float.MAX_VALUE keeps the product within float range.
            damage.set((float) Math.min(Float.MAX_VALUE,
                    damage.get() * (instance.isMastered(owner) ? 1.42D : 1.28D)));
            instance.addMasteryPoint(owner, 0.04D);
            instance.markDirty();
        }
        return true;
    }

    public boolean onTakenDamage(
            final ManasSkillInstance instance,
            final LivingEntity owner,
            final DamageSource source,
            final Changeable<Float> damage
    ) {
        // Damage that bypasses invulnerability is never reduced or counted.
        if (!valid(instance, owner) || !positive(damage) || source == null
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return true;
        }
        final CompoundTag tag = instance.getOrCreateTag();
        final boolean mastered = instance.isMastered(owner);
        int panic = clamp(tag.getInt(PANIC), 7);
        final boolean low = lowHealth(owner, 0.40F);
        boolean auto = false;
        // The auto trigger fires on a hit of at least 28% of max health (5.6 of 20) or when health
        // is already at most 40%, provided the AUTO cooldown is 0; it then grants at least 2 or 3
        // charges and sets AUTO to 160 or 120.
        if (healthyValues(owner)
                && (damage.get() >= owner.getMaxHealth() * 0.28F || low)
                && tag.getInt(AUTO) <= 0) {
            auto = true;
            panic = Math.max(panic, mastered ? 3 : 2);
            tag.putInt(AUTO, mastered ? 120 : 160);
            extend(tag, THREAT, mastered ? 240 : 180, 520);
        }
        // Spending a charge cuts 10 damage to 2.6, or 1.8 when mastered; GUARD limits the guard
        // visual to once per 10 ticks.
        if (panic > 0) {
            tag.putInt(PANIC, panic - 1);
            damage.set(damage.get() * (mastered ? 0.18F : 0.26F));
            instance.markDirty();
            if (tag.getInt(GUARD) <= 0) {
                tag.putInt(GUARD, 10);
                ParanoiaVisuals.guard(owner, auto);
            }
            feedback(instance, owner, "WorldVoiceParanoiaKnewMsg", "I knew it.", 100);
            instance.addMasteryPoint(owner, 0.06D);
        } else {
            // With no charge, the multiplier is 0.58 toggled or 0.78 untoggled (0.48 or 0.68
            // mastered), reduced by threat and low health and floored: an unmastered, toggled
            // owner with both at 0.38 is raised to 0.40, and a mastered owner with both at 0.17 is
            // raised to 0.30.
            final float base = instance.isToggled()
                    ? (mastered ? 0.48F : 0.58F)
                    : (mastered ? 0.68F : 0.78F);
            float multiplier = base;
            if (tag.getInt(THREAT) > 0) {
                multiplier -= mastered ? 0.15F : 0.10F;
            }
            if (low) {
                multiplier -= mastered ? 0.16F : 0.10F;
            }
            damage.set(damage.get() * Math.max(mastered ? 0.30F : 0.40F, multiplier));
        }
        instance.markDirty();
        return true;
    }

    private static boolean rearm(final CompoundTag tag, final boolean mastered) {
        final int required = mastered ? 2 : 1;
        // Grants charges only when the 100-tick REARM cooldown is over and PANIC is below the
        // required 1 (or 2 when mastered); it raises PANIC to that minimum and returns true, a
        // result the callers ignore.
        if (tag.getInt(REARM) > 0 || clamp(tag.getInt(PANIC), 7) >= required) {
            return false;
        }
        tag.putInt(REARM, 100);
        extend(tag, PANIC, required, 7);
        return true;
    }

    private static List<LivingEntity> nearby(final LivingEntity owner, final double radius) {
        try {
            // Searches the box inflated by the radius, keeps only eligible entities inside the
            // sphere, and sorts them nearest first; a target whose check throws is left out, and
            // an overall failure yields an empty list.
            return owner.level().getEntitiesOfClass(LivingEntity.class,
                    owner.getBoundingBox().inflate(radius),
                    target -> {
                        try {
                            return eligible(owner, target, false)
                                    && owner.position().distanceToSqr(target.position()) <= radius * radius;
                        } catch (final RuntimeException | LinkageError error) {
                            log(error);
                            return false;
                        }
                    }).stream()
                    .sorted(Comparator.comparingDouble(
                            target -> owner.position().distanceToSqr(target.position())))
                    .toList();
        } catch (final RuntimeException | LinkageError error) {
            log(error);
            return List.of();
        }
    }

    private static void warnings(final LivingEntity owner, final List<LivingEntity> targets) {
        // Only the first six entries, which are the nearest, get a warning; eligibility is checked
        // again because the list may be out of date.
        for (int i = 0; i < Math.min(6, targets.size()); i++) {
            final LivingEntity target = targets.get(i);
            try {
                if (eligible(owner, target, false)) {
                    ParanoiaVisuals.warning(owner, target);
                }
            } catch (final RuntimeException | LinkageError error) {
                log(error);
            }
        }
    }

    private static boolean eligible(
            final LivingEntity owner,
            final LivingEntity target,
            final boolean allowPlayers
    ) {
        return WorldVoiceTargets.canTarget(owner, target, allowPlayers);
    }

    private static boolean valid(
            final ManasSkillInstance instance,
            final LivingEntity owner
    ) {
        return instance != null && owner != null && !owner.level().isClientSide
                && owner.isAlive() && !owner.isRemoved() && !owner.isSpectator();
    }

    private static boolean positive(final Changeable<Float> damage) {
        return damage != null && !damage.isEmpty()
                && Float.isFinite(damage.get()) && damage.get() > 0.0F;
    }

    private static boolean healthyValues(final LivingEntity owner) {
        return Float.isFinite(owner.getMaxHealth()) && owner.getMaxHealth() > 0.0F
                && Float.isFinite(owner.getHealth()) && owner.getHealth() > 0.0F;
    }

    private static boolean lowHealth(final LivingEntity owner, final float fraction) {
        return healthyValues(owner) && owner.getHealth() <= owner.getMaxHealth() * fraction;
    }

    private static int clamp(final int value, final int maximum) {
        return Math.max(0, Math.min(maximum, value));
    }

    private static void decrement(
            final CompoundTag tag,
            final String key,
            final int maximum
    ) {
        // Never goes below 0: a stored 600 with a maximum of 520 becomes 519, and 0 stays 0.
        tag.putInt(key, Math.max(0, clamp(tag.getInt(key), maximum) - 1));
    }

    private static void extend(
            final CompoundTag tag,
            final String key,
            final int value,
            final int maximum
    ) {
        // Never lowers a counter: with THREAT at 300, extending by 180 leaves it at 300.
        tag.putInt(key, Math.max(clamp(tag.getInt(key), maximum), value));
    }

    private static void sense(
            final ManasSkillInstance instance,
            final LivingEntity owner,
            final boolean active,
            final boolean mastered
    ) {
        // The presence radius is 50 or 66 while active and 30 or 42 while passive, the larger
        // value applying when mastered.
        syncPresenceSense(instance, owner, SENSE_ACTIVE, SENSE_AMOUNT, true,
                active ? (mastered ? 66.0D : 50.0D) : (mastered ? 42.0D : 30.0D));
    }

    static void log(final Throwable error) {
        final long now = System.nanoTime();
        // Failures within 30 seconds of the last logged one are dropped, and the 0 check lets the
        // first failure log.
        if (lastError != 0L && now - lastError <= 30_000_000_000L) {
            return;
        }
        lastError = now;
        LOGGER.log(System.Logger.Level.WARNING,
                "Paranoia could not complete an ability operation.", error);
    }
}

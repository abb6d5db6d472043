/*
 * Runs a timed self-healing window for entities whose race is a DeathmanRace, keeping all
 * persistent state in the race instance's NBT under the WINDOW, MASTERY and ANCHOR keys. cast, or
 * anchor when it cancels a death, first checks the magicule cost, then calls begin, which stamps
 * the window times, raises the cooldown and applies an immediate heal. tick then applies pulse
 * heals every 20 ticks, closes the window, drops a stale barrier, runs passive regeneration and
 * pushes state through DeathmanSync. damage lowers incoming damage by blood-loss halving, guard
 * and barrier. The window is checked against game time, DURATION, the stage ordinal and the
 * dimension on each read, so inconsistent data reads as zero.
 */
package com.jalsavo.worldvoice.skills.deathman;

import com.jalsavo.worldvoice.skills.ability.WorldVoiceHealing;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public final class DeathmanRuntime {
    /**
     * NBT key of the compound that holds the window: Start, Until, NextHeal, BarrierUntil,
     * Barrier, Guard, Stage, Dimension, PassiveAt and CombatUntil.
     */
    public static final String WINDOW = "WorldVoiceDeathmanWindow";
    public static final String MASTERY = "WorldVoiceReconstructionMastery";
    public static final String ANCHOR = "WorldVoiceSoulAnchorSeconds";
    /**
     * Window length in game ticks; at 20 ticks per second, 80 is four seconds, and the barrier
     * lasts three times as long.
     */
    public static final int DURATION = 80;
    /**
     * tick lowers ANCHOR by one every 20 ticks, so 300 is counted in seconds.
     */
    public static final int ANCHOR_COOLDOWN = 300;
    /**
     * Damage carrying this tag is halved in damage before guard and barrier apply.
     */
    public static final TagKey<DamageType> BLOOD_LOSS =
            TagKey.create(Registries.DAMAGE_TYPE,
                    ResourceLocation.fromNamespaceAndPath("worldvoice_skills", "blood_loss"));

    // Entities currently inside an energy-consuming operation, guards against re-entry.
    private static final Set<LivingEntity> OPERATING =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Weak keys let entities that are no longer referenced drop out; the value is the game time of
     * the last tick that ran.
     */
    private static final Map<LivingEntity, Long> TICKED = new WeakHashMap<>();
    private static final System.Logger LOGGER =
            System.getLogger(DeathmanRuntime.class.getName());
    /**
     * System.nanoTime deadline before which log stays silent; 0 means nothing has been logged yet.
     */
    private static long nextLog;

    private DeathmanRuntime() {
    }

    /**
     * Yields the race instance only when its race is a DeathmanRace; a null owner, another race or
     * any thrown error (which is logged) gives null.
     */
    public static ManasRaceInstance find(LivingEntity owner) {
        if (owner == null) {
            return null;
        }
        try {
            return RaceAPI.getRaceFrom(owner).getRace()
                    .filter(instance -> instance.getRace() instanceof DeathmanRace)
                    .orElse(null);
        } catch (RuntimeException | LinkageError error) {
            log(error);
            return null;
        }
    }

    /**
     * Callers must pass a non-null instance whose race is a DeathmanRace, as find guarantees, or
     * the cast throws.
     */
    public static DeathmanStage stage(ManasRaceInstance instance) {
        return ((DeathmanRace) instance.getRace()).stage;
    }

    /**
     * A missing tag or key reads as 0, and stored values are clamped to 0..1,000,000.
     */
    public static int mastery(ManasRaceInstance instance) {
        return instance == null || instance.getTag() == null ? 0
                : Math.max(0, Math.min(1_000_000,
                        instance.getTag().getInt(MASTERY)));
    }

    /**
     * The returned compound may not be attached to the tag, so writes that must persist go through
     * state.
     */
    public static CompoundTag read(ManasRaceInstance instance) {
        return instance == null || instance.getTag() == null ? new CompoundTag()
                : instance.getTag().getCompound(WINDOW);
    }

    // Returns the window state, resetting it when the owner changed dimension.
    private static CompoundTag state(ManasRaceInstance instance,
            LivingEntity owner) {
        var tag = instance.getOrCreateTag();
        var dimension = owner.level().dimension().location().toString();
        var state = read(instance);
        // A missing window has an empty Dimension, so the first call also creates and stores a
        // fresh compound.
        if (!dimension.equals(state.getString("Dimension"))) {
            state = new CompoundTag();
            state.putString("Dimension", dimension);
            tag.put(WINDOW, state);
            instance.markDirty();
        }
        return state;
    }

    /**
     * dying lets a dead entity pass, for anchor; the find identity check rejects an instance that
     * is no longer the entity's live race.
     */
    private static boolean current(ManasRaceInstance instance,
            LivingEntity entity, boolean dying) {
        return entity != null && !entity.level().isClientSide
                && !entity.isRemoved() && !entity.isSpectator()
                && (dying || entity.isAlive()) && instance != null
                && find(entity) == instance && ((DeathmanRace) instance.getRace())
                .canUsePowers(instance, entity);
    }

    /**
     * With dying true, zero or negative health is accepted as long as it is finite and max health
     * is positive.
     */
    private static boolean healthValid(LivingEntity entity, boolean dying) {
        return Float.isFinite(entity.getMaxHealth())
                && entity.getMaxHealth() > 0
                && Float.isFinite(entity.getHealth())
                && (dying || entity.getHealth() > 0);
    }

    /**
     * Ticks left in the window, or 0 when any stored field is inconsistent. For example Start
     * 1000, Until 1080 and now 1050 give 30. A stage change after begin also gives 0.
     */
    public static int remaining(ManasRaceInstance instance, LivingEntity owner) {
        if (instance == null || owner == null) {
            return 0;
        }
        var t = read(instance);
        long now = owner.level().getGameTime();
        long s = t.getLong("Start");
        long u = t.getLong("Until");
        return s < 0 || u < s || u - s != DURATION || now < s
                || now >= u || t.getInt("Stage") != stage(instance).ordinal()
                || !owner.level().dimension().location().toString()
                .equals(t.getString("Dimension"))
                ? 0 : (int) (u - now);
    }

    /**
     * Guard is cleared by tick when the window closes and by combat when an early stage attacks.
     */
    public static boolean guarding(ManasRaceInstance instance,
            LivingEntity entity) {
        return remaining(instance, entity) > 0
                && read(instance).getBoolean("Guard")
                && current(instance, entity, false);
    }

    /**
     * The barrier outlives the heal window, being valid from Start to Start + 240. It is capped at
     * a quarter of max health, so max health 40 caps it at 10.
     */
    public static float barrier(ManasRaceInstance instance, LivingEntity owner) {
        if (instance == null || !stage(instance).reinforcement()
                || !healthValid(owner, false)) {
            return 0;
        }
        var t = read(instance);
        long now = owner.level().getGameTime();
        long u = t.getLong("BarrierUntil");
        long s = t.getLong("Start");
        float value = t.getFloat("Barrier");
        if (s < 0 || u < s || now < s || u <= now || u - s != DURATION * 3L
                || !owner.level().dimension().location().toString()
                .equals(t.getString("Dimension")) || !Float.isFinite(value)) {
            return 0;
        }
        return Math.max(0, Math.min(owner.getMaxHealth() * 0.25F, value));
    }

    /**
     * Checks run in order: the entity may act, its health is sane, the cooldown has ended and no
     * window is open. Any thrown error is logged rather than passed on.
     */
    public static void cast(ManasRaceInstance instance, LivingEntity owner) {
        try {
            if (!current(instance, owner, false) || !healthValid(owner, false)
                    || instance.isOnCooldown()
                    || remaining(instance, owner) > 0) {
                return;
            }
            // add returns false when an operation for this entity is already running, which blocks
            // re-entry.
            if (!OPERATING.add(owner)) {
                return;
            }
            try {
                var level = owner.level();
                long now = level.getGameTime();
                // begin writes times up to now + 240, so this keeps them from overflowing.
                if (now > Long.MAX_VALUE - 3L * DURATION) {
                    return;
                }
                double maximum = EnergyHelper.getMaxMagicule(owner);
                // For example 1000 max magicules at stage fraction 0.10 cost 100.
                double cost = maximum * stage(instance).costFraction();
                if (!Double.isFinite(maximum) || maximum <= 0
                        || !Double.isFinite(cost) || cost <= 0) {
                    return;
                }
                // Taken before begin, whose immediate heal would fill health; it decides whether
                // mastery grows. CombatUntil is set by combat.
                boolean useful = owner.getHealth() < owner.getMaxHealth()
                        || read(instance).getLong("CombatUntil") > now;
                // The later checks abort if the entity's state changed while the energy check ran.
                if (EnergyHelper.isOutOfEnergy(owner, 0, cost)
                        || !OPERATING.contains(owner)
                        || !current(instance, owner, false)
                        || owner.level() != level) {
                    return;
                }
                begin(instance, owner, useful, false);
            } finally {
                // Always released, so an early return or exception cannot lock the entity out of
                // later operations.
                OPERATING.remove(owner);
            }
        } catch (RuntimeException | LinkageError error) {
            log(error);
        }
    }

    /**
     * anchor only picks the action-bar message; both callers have already checked the cost and the
     * overflow bound.
     */
    private static void begin(ManasRaceInstance instance, LivingEntity owner,
            boolean useful, boolean anchor) {
        long now = owner.level().getGameTime();
        if (now > Long.MAX_VALUE - 3L * DURATION) {
            return;
        }
        var stageValue = stage(instance);
        var t = state(instance, owner);
        t.putLong("Start", now);
        t.putLong("Until", now + DURATION);
        // The first pulse heal comes 20 ticks after the start.
        t.putLong("NextHeal", now + 20);
        // The barrier window is stamped from the same Start, so barrier sees a span of 3 ×
        // DURATION.
        t.putLong("BarrierUntil", now + DURATION * 3L);
        t.putFloat("Barrier", 0);
        t.putBoolean("Guard", true);
        t.putInt("Stage", stageValue.ordinal());
        // Passive regeneration stays off for 120 ticks after a window opens.
        t.putLong("PassiveAt", now + 120);
        // A longer cooldown that is already running is kept.
        instance.setCooldown(Math.max(instance.getCooldown(),
                stageValue.cooldownSeconds));
        if (useful) {
            instance.getOrCreateTag().putInt(MASTERY,
                    Math.min(1_000_000, mastery(instance) + 1));
        }
        instance.markDirty();
        DeathmanSync.update(owner, instance, true);
        notice(owner, anchor ? "anchor" : "reconstitution");
        // Runs last so the window it checks is already written, which lets overflow become
        // barrier.
        heal(instance, owner, stageValue.immediateHeal, true);
    }

    // Heals a fraction of max health; overflow turns into barrier for reinforced stages.
    private static void heal(ManasRaceInstance instance, LivingEntity owner,
            float fraction, boolean overflow) {
        if (!current(instance, owner, false) || !healthValid(owner, false)) {
            return;
        }
        float maximum = owner.getMaxHealth();
        // For example max 20 and fraction 0.25 request 5; at health 18 only 2 is missing, so 2 is
        // healed and 3 is excess, but only for reinforced stages.
        float requested = maximum * fraction;
        float missing = Math.max(0, maximum - owner.getHealth());
        float amount = Math.min(missing, requested);
        float excess = overflow && stage(instance).reinforcement()
                ? Math.max(0, requested - amount) : 0;
        if (amount > 0) {
            WorldVoiceHealing.heal(owner, amount);
        }
        var end = read(instance).getLong("Until");
        var start = read(instance).getLong("Start");
        var now = owner.level().getGameTime();
        // Excess is banked only while a window that passes the same checks as remaining is open.
        if (excess <= 0
                || !current(instance, owner, false) || end <= 0 || end < start
                || end - start != DURATION || now < start || now > end
                || !owner.level().dimension().location().toString()
                .equals(read(instance).getString("Dimension"))) {
            return;
        }
        var t = state(instance, owner);
        // The new barrier is again capped at a quarter of max health.
        t.putFloat("Barrier", Math.min(maximum * 0.25F,
                barrier(instance, owner) + excess));
        instance.markDirty();
    }

    public static void tick(LivingEntity owner) {
        if (owner == null || owner.level().isClientSide || owner.isRemoved()) {
            return;
        }
        var tickLevel = owner.level();
        long now = tickLevel.getGameTime();
        // Run at most once per entity per game tick.
        if (Objects.equals(TICKED.put(owner, now), now)) {
            return;
        }
        var instance = find(owner);
        if (instance == null) {
            return;
        }
        try {
            // A dead entity loses its window, and clients receive an update.
            if (!owner.isAlive()) {
                clearWindow(instance);
                DeathmanSync.update(owner, instance, false);
                return;
            }
            var root = instance.getOrCreateTag();
            int anchor = Math.max(0, Math.min(ANCHOR_COOLDOWN,
                    root.getInt(ANCHOR)));
            // One step every 20 ticks, so the full 300 takes 6000 ticks.
            if (anchor > 0 && Math.floorMod(now, 20) == 0) {
                root.putInt(ANCHOR, anchor - 1);
                instance.markDirty();
            }
            // When the devil-protection tick returns false, the rest of this tick is skipped.
            if (!DeathmanDevilProtection.tick(instance, owner)) {
                return;
            }
            // Rechecked because that call may have changed the race or moved the entity.
            if (find(owner) != instance || owner.level() != tickLevel) {
                return;
            }
            if (!current(instance, owner, false)) {
                clearWindow(instance);
                DeathmanSync.update(owner, instance, false);
                return;
            }
            var t = state(instance, owner);
            long s = t.getLong("Start");
            long u = t.getLong("Until");
            long next = t.getLong("NextHeal");
            // A window whose span or stage no longer fits is wiped, and a fresh state is taken
            // with u set to 0 so no later branch uses it.
            if (u > 0 && (now < s || u - s != DURATION
                    || t.getInt("Stage") != stage(instance).ordinal())) {
                clearWindow(instance);
                t = state(instance, owner);
                u = 0;
            }
            // next >= s + 20 rejects a NextHeal left over from an older window; NextHeal moves
            // forward before healing, so each pulse fires once.
            if (u > 0 && now >= s && now <= u && next >= s + 20 && next <= now) {
                t.putLong("NextHeal", now + 20);
                instance.markDirty();
                heal(instance, owner, stage(instance).pulseHeal, true);
                // read(instance) != t catches a heal that replaced or cleared the window compound.
                if (find(owner) != instance || read(instance) != t
                        || owner.level() != tickLevel
                        || !current(instance, owner, false)) {
                    return;
                }
            }
            // Start is kept, so the barrier can last past the heal window until BarrierUntil.
            if (u > 0 && now >= u) {
                t.remove("Until");
                t.remove("NextHeal");
                t.putBoolean("Guard", false);
                instance.markDirty();
            }
            // Removes a stored barrier value that has gone stale.
            if (t.getFloat("Barrier") > 0 && barrier(instance, owner) <= 0) {
                t.remove("Barrier");
                instance.markDirty();
            }
            passive(instance, owner, now);
            // Unforced updates every 5 ticks; DeathmanSync still resends only on change or after
            // 20 ticks.
            if (Math.floorMod(now, 5) == 0) {
                DeathmanSync.update(owner, instance, false);
            }
            RaceAPI.getRaceFrom(owner).checkAndMarkDirty(instance);
        } catch (RuntimeException | LinkageError error) {
            log(error);
        }
    }

    // Slow out-of-combat regeneration paid for with magicules.
    private static void passive(ManasRaceInstance instance,
            LivingEntity owner, long now) {
        // Only runs when hurt and outside an open window.
        if (!healthValid(owner, false) || owner.getHealth() >= owner.getMaxHealth()
                || remaining(instance, owner) > 0) return;
        var t = state(instance, owner);
        if (t.getLong("CombatUntil") > now || t.getLong("PassiveAt") > now) {
            return;
        }
        if (!OPERATING.add(owner)) return;
        try {
            // Set before the energy checks, so a failed attempt also waits 40 ticks.
            t.putLong("PassiveAt", now + 40);
            instance.markDirty();
            double max = EnergyHelper.getMaxMagicule(owner);
            double cost = max * 0.002;
            if (!Double.isFinite(max) || max <= 0 || !Double.isFinite(cost)) return;
            double available = TensuraStorages.getExistenceFrom(owner).getMagicule();
            // The cost must leave at least 20% of max magicules: with max 1000 the cost is 2, so
            // 202 must be available.
            if (!Double.isFinite(available) || available - cost < max * 0.2) return;
            var level = owner.level();
            if (EnergyHelper.isOutOfEnergy(owner, 0, cost)
                    || !OPERATING.contains(owner)
                    || !current(instance, owner, false)
                    || owner.level() != level) {
                return;
            }
            // overflow is false, so passive healing never builds barrier.
            heal(instance, owner, stage(instance).passiveHealFraction(), false);
        } finally {
            OPERATING.remove(owner);
        }
    }

    /**
     * attack marks that the owner struck rather than was hit; both cases keep the combat timer 200
     * ticks ahead, saturating at Long.MAX_VALUE.
     */
    public static void combat(LivingEntity owner, boolean attack) {
        if (owner == null || owner.level().isClientSide) return;
        var instance = find(owner);
        if (instance == null) return;
        var t = state(instance, owner);
        long now = owner.level().getGameTime();
        t.putLong("CombatUntil", now > Long.MAX_VALUE - 200L
                ? Long.MAX_VALUE : now + 200L);
        // Below AWAKENED_DEATHMAN, attacking ends the guard for the rest of the window.
        if (attack && !stage(instance).battleReconstruction()
                && t.getBoolean("Guard")) {
            t.putBoolean("Guard", false);
            DeathmanSync.update(owner, instance, true);
        }
        instance.markDirty();
    }

    /**
     * Rewrites pre-damage in order: devil-protection block, blood-loss halving, guard reduction,
     * then barrier absorption.
     */
    public static void damage(LivingDamageEvent.Pre event) {
        var owner = event.getEntity();
        float amount = event.getNewDamage();
        if (owner.level().isClientSide || !Float.isFinite(amount)
                || amount <= 0) return;
        var instance = find(owner);
        if (instance == null || !current(instance, owner, false)) return;
        var source = event.getSource();
        // Damage that bypasses invulnerability is left unchanged.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        if (DeathmanDevilProtection.blocks(instance, owner, source)) {
            event.setNewDamage(0);
            return;
        }
        // For example 20 blood-loss damage becomes 10, a 0.5 guard makes it 5, and a 3-point
        // barrier takes 3, leaving 2 and an empty barrier.
        if (source.is(BLOOD_LOSS)) amount *= 0.5F;
        if (guarding(instance, owner)) {
            amount *= 1 - stage(instance).guard;
        }
        float shield = barrier(instance, owner);
        float spent = Math.min(amount, shield);
        if (spent > 0) {
            state(instance, owner).putFloat("Barrier", shield - spent);
            instance.markDirty();
            amount -= spent;
        }
        event.setNewDamage(Math.max(0, amount));
    }

    // Death Sovereign soul anchor: cancels a death once per cooldown.
    public static void anchor(LivingDeathEvent event) {
        // A death already cancelled elsewhere is left alone, and the cost is not checked.
        if (event.isCanceled()) return;
        var owner = event.getEntity();
        var instance = find(owner);
        try {
            if (instance == null || stage(instance) != DeathmanStage.DEATH_SOVEREIGN
                    || !current(instance, owner, true) || !healthValid(owner, true)
                    || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                    || instance.getOrCreateTag().getInt(ANCHOR) > 0) return;
            if (!OPERATING.add(owner)) return;
            try {
                var level = owner.level();
                if (level.getGameTime() > Long.MAX_VALUE - 3L * DURATION) return;
                double max = EnergyHelper.getMaxMagicule(owner);
                // The anchor costs 35% of max magicules.
                double cost = max * 0.35;
                if (!Double.isFinite(max) || max <= 0 || !Double.isFinite(cost)
                        || EnergyHelper.isOutOfEnergy(owner, 0, cost)
                        || event.isCanceled() || !OPERATING.contains(owner)
                        || !current(instance, owner, true)
                        || owner.level() != level) return;
                instance.getOrCreateTag().putInt(ANCHOR, ANCHOR_COOLDOWN);
                instance.markDirty();
                // Health becomes at least min(1, max health): health -3 with max 40 becomes 1.
                owner.setHealth(Math.max(Math.min(1, owner.getMaxHealth()),
                        Math.min(owner.getMaxHealth(), owner.getHealth())));
                event.setCanceled(true);
                owner.resetFallDistance();
                // useful is true, so an anchored death also adds one mastery.
                begin(instance, owner, true, true);
            } finally {
                OPERATING.remove(owner);
            }
        } catch (RuntimeException | LinkageError error) {
            log(error);
        }
    }

    /**
     * Only the window and devil-protection state are removed; MASTERY and ANCHOR are kept.
     */
    public static void clearWindow(ManasRaceInstance instance) {
        if (instance != null && instance.getTag() != null) {
            instance.getTag().remove(WINDOW);
            DeathmanDevilProtection.clearWindow(instance);
            instance.markDirty();
        }
    }

    /**
     * Drops the entity from both static maps before clearing its window and forcing a sync.
     */
    public static void clear(LivingEntity owner) {
        OPERATING.remove(owner);
        TICKED.remove(owner);
        var instance = find(owner);
        clearWindow(instance);
        DeathmanSync.update(owner, instance, true);
    }

    /**
     * The true argument sends the translated text to the action bar rather than chat.
     */
    private static void notice(LivingEntity owner, String key) {
        try {
            if (owner instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                        "worldvoice_skills.race.message." + key), true);
            }
        } catch (RuntimeException | LinkageError error) {
            log(error);
        }
    }

    // Rate-limited to one warning every 30 seconds.
    public static void log(Throwable error) {
        long now = System.nanoTime();
        // Comparing the difference rather than the values keeps the check correct if nanoTime
        // wraps.
        if (nextLog == 0 || now - nextLog >= 0) {
            nextLog = now + 30_000_000_000L;
            LOGGER.log(System.Logger.Level.WARNING, "Deathman race operation failed.", error);
        }
    }
}

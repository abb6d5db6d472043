/*
 * Gives an eligible owner at Deathman stage or above a short damage-immune window once damage
 * leaves it alive but under 35% of max health. The window lives in the race instance's tag under
 * WINDOW, holding start and end ticks, the next heal tick, the dimension and the stage, beside a
 * separate cooldown counter. afterDamage opens the window and heals at once, and tick counts down
 * the cooldown, heals every 20 ticks and clears the window once it is stale. incoming, finalDamage
 * and death use blocks to cancel damage or death while the window is live, and damage tagged as
 * bypassing invulnerability is never blocked.
 */
package com.jalsavo.worldvoice.skills.deathman;

import com.jalsavo.worldvoice.skills.ability.WorldVoiceHealing;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "worldvoice_skills")
public final class DeathmanDevilProtection {
    public static final String WINDOW = "WorldVoiceDevilProtection";
    public static final String COOLDOWN = "WorldVoiceDevilProtectionCooldownTicks";
    /**
     * Both values are in game ticks, since the window and cooldown are measured with level game
     * time.
     */
    public static final int DURATION = 80;
    public static final int COOLDOWN_TICKS = 1_800;

    private DeathmanDevilProtection() {
    }

    /**
     * The dying flag lets the death handler accept an owner that is no longer alive; the stored
     * race is cast to DeathmanRace.
     */
    private static boolean eligible(ManasRaceInstance instance, LivingEntity owner, boolean dying) {
        return instance != null && owner != null
                && !owner.level().isClientSide
                && !owner.isRemoved()
                && !owner.isSpectator()
                && (dying || owner.isAlive())
                && DeathmanRuntime.find(owner) == instance
                && DeathmanRuntime.stage(instance).ordinal() >= DeathmanStage.DEATHMAN.ordinal()
                && ((DeathmanRace) instance.getRace()).canUsePowers(instance, owner);
    }

    /**
     * Rejects NaN, infinite or non-positive health values, so the fraction and threshold math
     * below stays finite.
     */
    private static boolean validHealth(LivingEntity owner) {
        return Float.isFinite(owner.getHealth()) && Float.isFinite(owner.getMaxHealth()) && owner.getMaxHealth() > 0f;
    }

    /**
     * A missing key yields an empty compound, so an absent window reads as zero start and end.
     */
    private static CompoundTag read(ManasRaceInstance instance) {
        return instance != null && instance.getTag() != null
                ? instance.getTag().getCompound(WINDOW) : new CompoundTag();
    }

    public static int remaining(ManasRaceInstance instance, LivingEntity owner) {
        if (instance == null || owner == null) return 0;
        CompoundTag state = read(instance);
        long now = owner.level().getGameTime();
        long start = state.getLong("Start");
        long end = state.getLong("Until");
        // An empty window gives start = end = 0 and fails here. Example: Start 1000, Until 1080,
        // now 1030, in the same stage and dimension, gives 50; now 1080, another stage or another
        // dimension gives 0.
        if (end <= start || end - start != DURATION || start < 0L || now < start || now >= end
                || state.getInt("Stage") != DeathmanRuntime.stage(instance).ordinal()
                || !owner.level().dimension().location().toString().equals(state.getString("Dimension")))
            return 0;
        return (int) (end - now);
    }

    public static boolean blocks(
            ManasRaceInstance instance, LivingEntity owner, DamageSource source) {
        return source != null
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && eligible(instance, owner, true)
                && remaining(instance, owner) > 0;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterDamage(LivingDamageEvent.Post event) {
        LivingEntity owner = event.getEntity();
        try {
            // Opens only on positive, finite, non-bypassing damage that leaves health above 0 and
            // below 35% of max; with max 20, health must be under 7.
            if (owner.level().isClientSide || !Float.isFinite(event.getNewDamage())
                    || event.getNewDamage() <= 0f
                    || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                    || !validHealth(owner) || owner.getHealth() <= 0f
                    || owner.getHealth() >= owner.getMaxHealth() * 0.35f) return;
            ManasRaceInstance instance = DeathmanRuntime.find(owner);
            // No new window while the cooldown is still counting or a window is already live.
            if (!eligible(instance, owner, false)
                    || instance.getOrCreateTag().getInt(COOLDOWN) > 0
                    || remaining(instance, owner) > 0) return;
            long now = owner.level().getGameTime();
            // Keeps now + DURATION from overflowing.
            if (now < 0L || now > Long.MAX_VALUE - DURATION) return;
            CompoundTag state = new CompoundTag();
            state.putLong("Start", now);
            state.putLong("Until", now + DURATION);
            // The first periodic heal is due 20 ticks after the start.
            state.putLong("NextHeal", now + 20L);
            state.putString("Dimension", owner.level().dimension().location().toString());
            state.putInt("Stage", DeathmanRuntime.stage(instance).ordinal());
            // The cooldown starts as the window opens, so it covers the window's 80 ticks as part
            // of its 1800.
            instance.getOrCreateTag().putInt(COOLDOWN, COOLDOWN_TICKS);
            instance.getOrCreateTag().put(WINDOW, state);
            instance.markDirty();
            DeathmanRuntime.combat(owner, false);
            DeathmanSync.update(owner, instance, true);
            // Immediate heal of 15% of max health, capped at the missing health.
            heal(instance, owner, 0.15f);
            if (owner instanceof Player player) {
                player.displayClientMessage(
                        Component.translatable("worldvoice_skills.race.message.devils_protection"), true);
            }
        } catch (RuntimeException | LinkageError error) {
            DeathmanRuntime.log(error);
        }
    }

    public static boolean tick(ManasRaceInstance instance, LivingEntity owner) {
        CompoundTag root = instance.getOrCreateTag();
        // Clamps a stored cooldown into 0..COOLDOWN_TICKS before counting down, so a negative or
        // oversized tag value cannot stall or stretch it.
        int cooldown = Math.max(0, Math.min(COOLDOWN_TICKS, root.getInt(COOLDOWN)));
        if (cooldown > 0) {
            root.putInt(COOLDOWN, cooldown - 1);
            instance.markDirty();
        }
        CompoundTag state = read(instance);
        // With no window there is nothing more to do; false is returned only below, when healing
        // altered the window or the owner.
        if (state.isEmpty()) return true;
        long now = owner.level().getGameTime();
        long start = state.getLong("Start");
        long end = state.getLong("Until");
        long next = state.getLong("NextHeal");
        boolean valid = eligible(instance, owner, false)
                && start >= 0L && end > start && end - start == DURATION && now >= start
                && state.getInt("Stage") == DeathmanRuntime.stage(instance).ordinal()
                && owner.level().dimension().location().toString()
                .equals(state.getString("Dimension"));
        // A NextHeal earlier than start + 20 is rejected. With start 1000 and this method run
        // every tick, heals land at 1020, 1040, 1060 and 1080, each 2.5% of max.
        if (valid && now <= end && next >= start + 20L && next <= now) {
            Level level = owner.level();
            // The next heal is scheduled before healing, so the stored window already shows the
            // next due tick while heal runs.
            state.putLong("NextHeal", now + 20L);
            instance.markDirty();
            heal(instance, owner, 0.025f);
            // Compares by identity: if the stored compound is no longer this same object, or the
            // owner changed level or lost eligibility during the heal, the method stops with false
            // and skips the cleanup below.
            if (read(instance) != state || owner.level() != level
                    || !eligible(instance, owner, false)) return false;
        }
        // An invalid or expired window is removed and the change pushed through DeathmanSync.
        if (!valid || now >= end) {
            clearWindow(instance);
            DeathmanSync.update(owner, instance, true);
        }
        return true;
    }

    private static void heal(ManasRaceInstance instance, LivingEntity owner, float fraction) {
        if (!eligible(instance, owner, false) || !validHealth(owner) || owner.getHealth() <= 0f) return;
        // Example: max 20, health 18, fraction 0.15 gives min(2, 3) = 2.
        float amount = Math.min(owner.getMaxHealth() - owner.getHealth(), owner.getMaxHealth() * fraction);
        if (amount > 0f) WorldVoiceHealing.heal(owner, amount);
    }

    public static void clearWindow(ManasRaceInstance instance) {
        if (instance != null && instance.getTag() != null && instance.getTag().contains(WINDOW)) {
            instance.getTag().remove(WINDOW);
            instance.markDirty();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void incoming(LivingIncomingDamageEvent event) {
        // Highest priority, so protected damage is cancelled before other listeners see it;
        // cancelled, non-finite or non-positive amounts are ignored.
        if (event.isCanceled() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0f) return;
        if (blocks(DeathmanRuntime.find(event.getEntity()), event.getEntity(), event.getSource())) {
            event.setAmount(0f);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finalDamage(LivingDamageEvent.Pre event) {
        // Lowest priority among pre-damage listeners, so any amount that reaches this point is set
        // to zero while blocks still holds.
        if (event.getNewDamage() > 0f
                && blocks(DeathmanRuntime.find(event.getEntity()), event.getEntity(), event.getSource()))
            event.setNewDamage(0f);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        LivingEntity owner = event.getEntity();
        if (!validHealth(owner)) return;
        if (blocks(DeathmanRuntime.find(owner), owner, event.getSource())) {
            // A cancelled death still leaves the owner with at least 1 health, or max health if
            // max is below 1, and with its fall distance cleared.
            if (owner.getHealth() < 1f) owner.setHealth(Math.min(1f, owner.getMaxHealth()));
            owner.resetFallDistance();
            event.setCanceled(true);
        }
    }
}

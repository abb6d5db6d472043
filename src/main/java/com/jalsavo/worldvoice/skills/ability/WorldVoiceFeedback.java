/*
 * Routes skill messages to server players through one gate, send, which drops a message when its
 * exact cause or its whole category was shown within that call's cooldown. Each public entry point
 * builds a styled Component and picks a category ("notice", "blocked" or "death"), a per-cause
 * cooldown and a category cooldown, then calls send. Any runtime or linkage error is caught and
 * handed to log. Per-player timing lives in a weak map of State objects, which is reset when game
 * time runs backwards or the player changes dimension.
 */
package com.jalsavo.worldvoice.skills.ability;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Coalesces skill feedback by cause so repeated failures do not spam either chat or the action-bar. */
public final class WorldVoiceFeedback {
    /**
     * Weak keys let a player's State go once the player object is otherwise unreachable; the map
     * has no locking of its own.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

    /**
     * Per-player throttle: times maps category keys such as "blocked" and cause keys such as
     * "blocked:magicules:40" to the game tick they last fired; dimension and clock detect a
     * dimension change or time running backwards; sending blocks nested sends.
     */
    private static final class State {
        final Map<String, Long> times = new HashMap<>();
        String dimension = "";
        long clock;
        boolean sending;
    }

    private static final System.Logger LOGGER = System.getLogger(WorldVoiceFeedback.class.getName());
    /**
     * System.nanoTime value before which log stays quiet; 0 means nothing has been logged yet.
     */
    private static long nextError;
    private WorldVoiceFeedback() {}

    /** Sends or refreshes one unlocalized action-bar notice. */
    public static void notice(LivingEntity owner, String key, String message, int cooldownTicks) {
        // Null or empty text is dropped before any styling or timing.
        if (message == null || message.isEmpty()) return;
        try {
            // The per-key cooldown is at least 20 ticks, so a caller passing 5 still waits 20; the
            // 12-tick category gap also spaces notices with different keys, and the color comes
            // from the key text.
            send(owner, "notice", key, Component.literal(message).withStyle(color(key)),
                    Math.max(20, cooldownTicks), 12, true);
        } catch (RuntimeException | LinkageError e) { log(e); }
    }

    /** Sends or refreshes one localized action-bar notice. */
    public static void translatedNotice(LivingEntity owner, String key, int cooldownTicks) {
        try {
            // The key doubles as the translation suffix, e.g. key "x" looks up
            // worldvoice_skills.feedback.x.
            send(owner, "notice", key, Component.translatable("worldvoice_skills.feedback." + key)
                    .withStyle(ChatFormatting.AQUA), Math.max(20, cooldownTicks), 12, true);
        } catch (RuntimeException | LinkageError e) { log(e); }
    }

    /** Tells the player which of a skill's modes cannot run and why. */
    public static void blocked(ManasSkillInstance instance, LivingEntity owner, int mode, String key,
                               Object... arguments) {
        // Only skills extending WorldVoiceBaseSkill have modes to name; any other skill gets no
        // message.
        if (instance == null || !(instance.getSkill() instanceof WorldVoiceBaseSkill skill)) return;
        // Checked here as well as in send so no components are built for non-player or client-side
        // owners.
        if (!(owner instanceof ServerPlayer) || owner.level() == null || owner.level().isClientSide) return;
        try {
            Component reason = Component.translatable("worldvoice_skills.feedback." + key, arguments);
            // A mode outside 0 to getModes - 1 falls back to the generic skill name instead of a
            // mode id lookup.
            Component modeName = mode >= 0 && mode < skill.getModes(instance)
                    ? Component.translatable("worldvoice_skills.skill.mode." + skill.getModeId(instance, mode))
                    : Component.translatable("worldvoice_skills.skill");
            // The cause holds key, skill class and mode, so the same reason for two modes
            // throttles separately for 40 ticks, while any "blocked" message waits 4 ticks after
            // the previous one.
            send(owner, "blocked", key + ":" + skill.getClass().getName() + ":" + mode,
                    Component.translatable("worldvoice_skills.feedback.mode", modeName, reason)
                            .withStyle(ChatFormatting.RED), 40, 4, true);
        } catch (RuntimeException | LinkageError e) { log(e); }
    }

    /** Tells the player how many Magicules an operating power could not spend. */
    public static void payment(LivingEntity owner, double amount, boolean unavailable) {
        try {
            // Whole amounts print without decimals (50.0 becomes "50"), others keep
            // Double.toString (12.5); the text is part of the cause key, so a different cost
            // counts as a different cause.
            String cost = amount == Math.rint(amount) ? String.format(java.util.Locale.ROOT, "%.0f", amount)
                    : Double.toString(amount);
            String key = unavailable ? "payment_unavailable" : "magicules";
            // Shares the "blocked" category with blocked, so payment and mode messages are spaced
            // by the same 4-tick category cooldown.
            send(owner, "blocked", key + ":" + cost, Component.translatable(
                    "worldvoice_skills.feedback." + key, cost).withStyle(ChatFormatting.RED), 40, 4, true);
        } catch (RuntimeException | LinkageError e) { log(e); }
    }

    /** Delivers a death note through ordinary chat rather than the action bar. */
    public static void death(ServerPlayer owner, String message) {
        try {
            // Repeated death notices within 60 ticks are suppressed.
            send(owner, "death", "death", Component.literal("[THE WORLD VOICE] " + message)
                    .withStyle(ChatFormatting.LIGHT_PURPLE), 60, 60, false);
        } catch (RuntimeException | LinkageError e) { log(e); }
    }

    /**
     * Returns silently unless the owner is a present server-side ServerPlayer, no delivery to that
     * player is already running, and neither the cause nor its category fired within its cooldown.
     */
    private static void send(LivingEntity owner, String category, String cause, Component message,
                             int causeCooldown, int globalCooldown, boolean actionBar) {
        if (!(owner instanceof ServerPlayer player) || owner.level() == null || owner.level().isClientSide
                || owner.isRemoved()) return;
        State state = STATES.computeIfAbsent(player, ignored -> new State());
        // sending is set while displayClientMessage runs, so a send triggered from inside that
        // delivery stops here instead of recursing.
        if (state.sending) return;
        long now = owner.level().getGameTime();
        String dimension = owner.level().dimension().location().toString();
        // A tick below the last one seen, or a new dimension, clears all stamps so old ticks
        // cannot hold back messages.
        if (now < state.clock || !dimension.equals(state.dimension)) {
            state.times.clear();
            state.dimension = dimension;
        }
        state.clock = now;
        String causeKey = category + ":" + cause;
        // Example with cooldowns 40 and 4: a cause last sent at tick 100 is held until tick 140,
        // while another cause in the same category may go from tick 104.
        if (recent(state.times.get(causeKey), now, causeCooldown) || recent(state.times.get(category), now, globalCooldown)) return;
        // Bound pathological key churn without needing a scheduler to evict stale entries.
        if (state.times.size() >= 128) state.times.clear();
        // Both stamps are written before delivery, so the cooldowns start even if
        // displayClientMessage throws.
        state.times.put(causeKey, now);
        state.times.put(category, now);
        state.sending = true;
        // actionBar true shows the text above the hotbar; false puts it in chat.
        try { player.displayClientMessage(message, actionBar); }
        finally { state.sending = false; }
    }

    private static boolean recent(Long time, long now, int cooldown) {
        // No stamp means never sent. Example: stamp 100 with cooldown 40 is recent at tick 139
        // (elapsed 39) and not at tick 140.
        if (time == null || now < time) return false;
        // A timestamp from the future, e.g. after game time went backwards, never counts as recent.
        long elapsed = now - time;
        return elapsed >= 0 && elapsed < cooldown;
    }

    /**
     * Picks the color of the first matching substring in the lowercased key, tested top to bottom;
     * a null or unmatched key gives white.
     */
    private static ChatFormatting color(String cause) {
        String id = cause == null ? "" : cause.toLowerCase(java.util.Locale.ROOT);
        if (id.contains("milim")) return ChatFormatting.LIGHT_PURPLE;
        if (id.contains("avenger")) return ChatFormatting.DARK_RED;
        if (id.contains("looter") || id.contains("crown")) return ChatFormatting.GOLD;
        if (id.contains("guide") || id.contains("duelist")) return ChatFormatting.AQUA;
        if (id.contains("paranoia") || id.contains("scapegoat")) return ChatFormatting.DARK_PURPLE;
        if (id.contains("wisher") || id.contains("witness")) return ChatFormatting.YELLOW;
        return ChatFormatting.WHITE;
    }

    public static void log(Throwable error) {
        // Rate-limits warnings to at most one every 30 seconds.
        long now = System.nanoTime();
        // Comparing by difference still works when nanoTime wraps; 0 doubles as the never-logged
        // marker.
        if (nextError == 0 || now - nextError >= 0) {
            nextError = now + 30_000_000_000L;
            LOGGER.log(System.Logger.Level.WARNING, "World Voice could not deliver ability feedback; gameplay continues.", error);
        }
    }
}

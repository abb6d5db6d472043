/*
 * Sends each server player its HUD snapshot, with the rate limited per player. After each player
 * tick the snapshot is sampled at most once every 5 game ticks, unless the dimension changed or
 * game time went backwards. It is sent when sampling was forced, when the entries differ from the
 * last list sent, or when a non-empty list has gone 20 ticks without a send. Per-player state sits
 * in a weak map keyed by player. On the client, valid payloads are passed to the replaceable
 * clientReceiver through enqueueWork.
 */
package com.jalsavo.worldvoice.skills.hud;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "worldvoice_skills")
public final class WorldVoiceHudSync {
    private static final Map<ServerPlayer, Sent> SENT = new WeakHashMap<>();
    private static final System.Logger LOGGER = System.getLogger(WorldVoiceHudSync.class.getName());
    private static long nextLog;
    /**
     * A no-op until client code assigns a handler.
     */
    public static Consumer<HudPayload> clientReceiver = payload -> {};

    private WorldVoiceHudSync() {
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(HudPayload.TYPE, HudPayload.CODEC, (payload, context) -> {
            if (payload.valid()) context.enqueueWork(() -> clientReceiver.accept(payload));
        });
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTick(PlayerTickEvent.Post event) {
        tick(event.getEntity());
    }

    public static void tick(Player raw) {
        if (!(raw instanceof ServerPlayer player) || player.level().isClientSide || player.isRemoved()) return;
        try {
            long now = player.level().getGameTime();
            String dim = player.level().dimension().location().toString();
            Sent sent = SENT.computeIfAbsent(player, ignored -> new Sent());
            // Game time going below the last sample, as when moving to a level with a different
            // clock, forces a sample just like a dimension change.
            boolean immediate = !dim.equals(sent.dimension) || now < sent.sampled;
            // Example: last sampled at 100, so ticks 101 to 104 return early and tick 105 samples.
            if (!immediate && now - sent.sampled < 5L) return;
            sent.sampled = now;
            sent.dimension = dim;
            List<HudEntry> entries = HudSnapshot.read(player);
            boolean changed = !entries.equals(sent.rows);
            // Without a change, a non-empty list is resent every 20 ticks, while an empty list is
            // not resent until something changes.
            if (immediate || changed || !entries.isEmpty() && now - sent.delivered >= 20L) {
                PacketDistributor.sendToPlayer(player, new HudPayload(player.level().dimension().location(),
                    player.getUUID(), entries));
                sent.rows = entries;
                sent.delivered = now;
            }
        } catch (RuntimeException | LinkageError failure) {
            long now = System.nanoTime();
            // A nextLog of 0 means nothing has been logged yet; comparing by subtraction keeps the
            // once-per-60-seconds limit correct across nanoTime wraparound.
            if (nextLog == 0L || now - nextLog >= 0L) {
                nextLog = now + 60_000_000_000L;
                LOGGER.log(System.Logger.Level.WARNING, "World Voice HUD update failed; combat continues.", failure);
            }
        }
    }

    private static final class Sent {
        String dimension = "";
        long sampled;
        long delivered;
        List<HudEntry> rows = List.of();
    }
}

// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor (the real mod loader is not available here).
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Sends payloads from the server: each goes through its codec, and the decoded copy reaches the player's connection. */
public final class PacketDistributor {
    /** How far a player tracks an entity in this host. */
    private static final double TRACKING_RANGE = 64.0;

    private PacketDistributor() { }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(List.of(player), payload, payloads);
    }

    /** Players in the entity's level within 64 blocks of it, then the entity itself if it is a player; each once. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (!(entity.level() instanceof ServerLevel level)) {
            throw new IllegalStateException("Cannot send clientbound payloads on the client");
        }
        Set<ServerPlayer> targets = new LinkedHashSet<>();
        for (ServerPlayer player : level.players()) {
            if (player != entity && player.position().distanceToSqr(entity.position()) <= TRACKING_RANGE * TRACKING_RANGE) targets.add(player);
        }
        if (entity instanceof ServerPlayer self) targets.add(self);
        send(targets, payload, payloads);
    }

    /** Players in the level closer than radius to (x, y, z), except the excluded one (null excludes nobody). */
    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius,
            CustomPacketPayload payload, CustomPacketPayload... payloads) {
        List<ServerPlayer> targets = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            double dx = x - player.getX(), dy = y - player.getY(), dz = z - player.getZ();
            if (player != excluded && dx * dx + dy * dy + dz * dz < radius * radius) targets.add(player);
        }
        send(targets, payload, payloads);
    }

    private static void send(Iterable<ServerPlayer> players, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        List<CustomPacketPayload> all = new ArrayList<>(payloads.length + 1);
        all.add(payload);
        all.addAll(List.of(payloads));
        for (ServerPlayer player : players) {
            for (CustomPacketPayload each : all) player.connection.accept(NetworkRegistry.transfer(each));
        }
    }
}

/*
 * Carries one entity's Deathward countdown from server to clients. It is checked on both encode
 * and decode, so a malformed snapshot throws instead of being written or delivered.
 */
package com.jalsavo.worldvoice.skills.deathward;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

// Self-contained observer packet. The UUID guards against recycled network ids.
public record DeathwardPayload(ResourceLocation dimension, int entityId, UUID entityUuid, int remaining, int duration) implements CustomPacketPayload {
    public static final Type<DeathwardPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("worldvoice_skills", "deathward"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DeathwardPayload> CODEC = StreamCodec.of((b, p) -> {
        if (!p.valid()) throw new IllegalArgumentException("Invalid Deathward snapshot");
        b.writeResourceLocation(p.dimension); b.writeVarInt(p.entityId); b.writeUUID(p.entityUuid); b.writeVarInt(p.remaining); b.writeVarInt(p.duration);
    }, b -> { DeathwardPayload p = new DeathwardPayload(b.readResourceLocation(), b.readVarInt(), b.readUUID(), b.readVarInt(), b.readVarInt()); if (!p.valid()) throw new IllegalArgumentException("Invalid Deathward snapshot"); return p; });

    /**
     * Only two shapes pass. An active snapshot has duration 260 or 360 and 0 <= remaining <=
     * duration; the clear snapshot has both at 0. A negative network id or a missing dimension or
     * UUID also fails.
     */
    public boolean valid() {
        return dimension != null && entityUuid != null && entityId >= 0 && remaining >= 0 && remaining <= duration && (duration == 260 || duration == 360 || duration == 0 && remaining == 0);
    }
    @Override public Type<DeathwardPayload> type() { return TYPE; }
}

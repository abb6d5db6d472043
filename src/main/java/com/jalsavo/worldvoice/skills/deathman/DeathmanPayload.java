/*
 * Carries a network snapshot of one entity's Deathman state: dimension, entity id and UUID, stage,
 * remaining time, guard flag, shield points and devil time. CODEC writes and reads the fields in
 * one fixed order, and both directions check valid() and throw IllegalArgumentException when it
 * fails. An inconsistent snapshot is therefore neither encoded nor decoded.
 */
package com.jalsavo.worldvoice.skills.deathman;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DeathmanPayload(ResourceLocation dimension, int entityId, UUID entityUuid, int stage, int remaining, boolean guard, int shield, int devil) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<DeathmanPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("worldvoice_skills", "deathman"));
    /**
     * Older seven-field form; devil defaults to 0, which passes validation at any stage.
     */
    public DeathmanPayload(ResourceLocation dimension,int entityId,UUID entityUuid,int stage,int remaining,boolean guard,int shield){this(dimension,entityId,entityUuid,stage,remaining,guard,shield,0);}
    /**
     * The writer and the reader must keep the same field order, since fields are read back
     * positionally; the numbers travel as var ints.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DeathmanPayload> CODEC = StreamCodec.of(
        (buffer, payload) -> { if (!payload.valid()) throw new IllegalArgumentException("Invalid Deathman snapshot"); buffer.writeResourceLocation(payload.dimension); buffer.writeVarInt(payload.entityId); buffer.writeUUID(payload.entityUuid); buffer.writeVarInt(payload.stage); buffer.writeVarInt(payload.remaining); buffer.writeBoolean(payload.guard); buffer.writeVarInt(payload.shield); buffer.writeVarInt(payload.devil); },
        buffer -> { DeathmanPayload payload = new DeathmanPayload(buffer.readResourceLocation(), buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean(), buffer.readVarInt(), buffer.readVarInt()); if (!payload.valid()) throw new IllegalArgumentException("Invalid Deathman snapshot"); return payload; });
    /**
     * Stage -1 means no snapshot and requires every other value to be zero or false. devil needs
     * stage 2 or higher, and guard needs remaining above 0. The DURATION and 25 caps match the progress
     * and shield ranges used by DeathmanGeometry.
     */
    public boolean valid() { return dimension != null && entityUuid != null && entityId >= 0 && stage >= -1 && stage < 6 && remaining >= 0 && remaining <= DeathmanRuntime.DURATION && shield >= 0 && shield <= 25 && devil >= 0 && devil <= DeathmanDevilProtection.DURATION && (devil == 0 || stage >= 2) && (!guard || remaining > 0) && (stage != -1 || (remaining == 0 && !guard && shield == 0 && devil == 0)); }
    /**
     * Returns the shared TYPE, whose id ties this payload to its registered handler.
     */
    @Override public CustomPacketPayload.Type<DeathmanPayload> type() { return TYPE; }
}

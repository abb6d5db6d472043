/*
 * Network record for one entity's Incarnate form: dimension, network id, UUID, a two-bit flags
 * field and a charge from 0 to 100. The codec checks valid both before writing and after reading,
 * so an invalid record throws instead of being sent or accepted. valid also requires charge 0
 * whenever the active bit is clear.
 */
package com.jalsavo.worldvoice.skills.incarnate;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record IncarnatePayload(ResourceLocation dimension, int entityId, UUID entityUuid, int flags, int charge)
        implements CustomPacketPayload {
    public static final Type<IncarnatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("worldvoice_skills",
        "incarnate_form"));
    public static final StreamCodec<RegistryFriendlyByteBuf, IncarnatePayload> CODEC = StreamCodec.of(
        (buffer, p) -> {
            if (!p.valid()) throw new IllegalArgumentException("Invalid Incarnate form");
            buffer.writeResourceLocation(p.dimension);
            buffer.writeVarInt(p.entityId);
            buffer.writeUUID(p.entityUuid);
            // writeByte keeps only the low 8 bits; the valid check above keeps flags and charge
            // within a byte, so readUnsignedByte reads back the same values.
            buffer.writeByte(p.flags);
            buffer.writeByte(p.charge);
        },
        buffer -> {
            IncarnatePayload payload = new IncarnatePayload(buffer.readResourceLocation(), buffer.readVarInt(),
                buffer.readUUID(), buffer.readUnsignedByte(), buffer.readUnsignedByte());
            if (!payload.valid()) throw new IllegalArgumentException("Invalid Incarnate form");
            return payload;
        });

    @Override
    public Type<IncarnatePayload> type() {
        return TYPE;
    }

    public boolean valid() {
        // Flags of 2, mastered without active, still pass, as long as the charge is 0.
        return dimension != null && entityUuid != null && entityId >= 0 && flags >= 0 && flags <= 3
            && charge >= 0 && charge <= 100 && (active() || charge == 0);
    }

    public boolean active() {
        return (flags & 1) != 0;
    }

    public boolean mastered() {
        return (flags & 2) != 0;
    }
}

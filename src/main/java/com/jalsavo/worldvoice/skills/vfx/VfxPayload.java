/*
 * Describes one visual cue as ten fields, writes them to the network in a fixed order through
 * CODEC, and offers valid() so that code building or receiving a payload can reject values outside
 * the cue tables and world bounds. The reader must consume fields in exactly the order the writer
 * emits them. The three small ints travel as single bytes, so valid() is what keeps them within
 * range.
 */
package com.jalsavo.worldvoice.skills.vfx;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * A bounded description of one visual cue. No shape, colour, particle, texture, or command crosses
 * the wire.
 */
public record VfxPayload(
        int family,
        int cue,
        int variant,
        ResourceLocation dimension,
        Vec3 origin,
        Vec3 look,
        Vec3 end,
        float radius,
        int entityId,
        UUID entityUuid
) implements CustomPacketPayload {
    /**
     * Channel identifier under which WorldVoiceVfx.register installs this payload's codec and
     * client handler.
     */
    public static final CustomPacketPayload.Type<VfxPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("worldvoice_skills", "vfx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VfxPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // Each of these three writes keeps only the low eight bits, and the reader takes
                // them back as unsigned bytes, so only 0 to 255 round-trip unchanged. For example,
                // family 3 arrives as 3.
                buffer.writeByte(payload.family);
                buffer.writeByte(payload.cue);
                buffer.writeByte(payload.variant);
                buffer.writeResourceLocation(payload.dimension);
                buffer.writeVec3(payload.origin);
                buffer.writeVec3(payload.look);
                buffer.writeVec3(payload.end);
                buffer.writeFloat(payload.radius);
                // A var-int keeps small entity ids to a few bytes.
                buffer.writeVarInt(payload.entityId);
                buffer.writeUUID(payload.entityUuid);
            },
            buffer -> new VfxPayload(
                    buffer.readUnsignedByte(),
                    buffer.readUnsignedByte(),
                    buffer.readUnsignedByte(),
                    buffer.readResourceLocation(),
                    buffer.readVec3(),
                    buffer.readVec3(),
                    buffer.readVec3(),
                    buffer.readFloat(),
                    buffer.readVarInt(),
                    buffer.readUUID())
    );

    @Override
    public CustomPacketPayload.Type<VfxPayload> type() {
        return TYPE;
    }

    /**
     * The bounds match the tables in WorldVoiceVfx: family below FAMILIES, cue below seven and
     * variant up to eight. The look vector must be about unit length: squared length above 1e-6
     * and below 1.001, so (0,0,1), with 1.0, passes. The end point may be at most 64 blocks from
     * the origin, which is 4096 squared. The radius range is the same one emit() clamps to, 0.15
     * to 18.
     */
    public boolean valid() {
        return family >= 0 && family < WorldVoiceVfx.FAMILIES
                && cue >= 0 && cue < 7
                && variant >= 0 && variant <= 8
                && dimension != null
                && entityUuid != null
                && finite(origin)
                && finite(look)
                && finite(end)
                && Math.abs(origin.x) <= 3.0e7
                && Math.abs(origin.y) <= 3.0e7
                && Math.abs(origin.z) <= 3.0e7
                && end.distanceToSqr(origin) <= 64 * 64.0
                && look.lengthSqr() > 1.0e-6
                && look.lengthSqr() < 1.001
                && Float.isFinite(radius)
                && radius >= 0.15F
                && radius <= 18.0F;
    }

    /**
     * A null vector counts as not finite, so valid() also rejects missing vectors here.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}

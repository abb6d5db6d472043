/*
 * Carries one owner's HUD rows for a dimension from server to client. Both sides of the codec
 * validate, so malformed snapshots throw.
 */
package com.jalsavo.worldvoice.skills.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record HudPayload(ResourceLocation dimension, UUID owner, List<HudEntry> entries) implements CustomPacketPayload {
    /**
     * The compact constructor copies entries into an unmodifiable list, so later changes to the
     * caller's list don't reach the payload.
     */
    public static final Type<HudPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("worldvoice_skills", "combat_hud")); public HudPayload { entries = List.copyOf(entries); }
    /**
     * The row count is sent as one byte, read unsigned and checked against COUNT before any rows
     * are read, so an oversized count fails early. Each kind is also sent as one byte, which is
     * enough for kinds below 10.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HudPayload> CODEC = StreamCodec.of((b,p) -> { if (!p.valid()) throw new IllegalArgumentException("Invalid HUD snapshot"); b.writeResourceLocation(p.dimension); b.writeUUID(p.owner); b.writeByte(p.entries.size()); for (HudEntry e : p.entries) { b.writeByte(e.kind()); b.writeFloat(e.value()); b.writeFloat(e.maximum()); b.writeVarInt(e.ticks()); } }, b -> { ResourceLocation dimension = b.readResourceLocation(); UUID owner = b.readUUID(); int count = b.readUnsignedByte(); if (count > HudEntry.COUNT) throw new IllegalArgumentException("Too many HUD rows"); List<HudEntry> list = new ArrayList<>(count); for (int i = 0; i < count; i++) list.add(new HudEntry(b.readUnsignedByte(), b.readFloat(), b.readFloat(), b.readVarInt())); HudPayload p = new HudPayload(dimension, owner, list); if (!p.valid()) throw new IllegalArgumentException("Invalid HUD values"); return p; });
    /**
     * valid tracks the kinds it has seen in a bitmask, one bit per kind, and rejects a second row
     * of any kind. For example, two BARRIER rows both use bit 0, so the second one fails.
     */
    @Override public Type<HudPayload> type() { return TYPE; } public boolean valid() { if (dimension == null || owner == null || entries.size() > HudEntry.COUNT) return false; int seen = 0; for (HudEntry e : entries) { if (!e.valid() || (seen & (1 << e.kind())) != 0) return false; seen |= 1 << e.kind(); } return true; }
}

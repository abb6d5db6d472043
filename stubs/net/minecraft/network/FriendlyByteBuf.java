// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf (the real game is not available here).
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** A growable netty heap buffer with Minecraft's wire formats on top. */
public class FriendlyByteBuf extends UnpooledHeapByteBuf {
    private static final int MAX_STRING = 32767;

    /**
     * This buffer owns its own heap storage with a starting capacity of 256 bytes, whereas the
     * game's FriendlyByteBuf wraps another ByteBuf passed to its constructor.
     */
    public FriendlyByteBuf() {
        super(UnpooledByteBufAllocator.DEFAULT, 256, Integer.MAX_VALUE);
    }

    /** 7 bits a byte, low bits first, high bit set while more bytes follow; at most 5 bytes. */
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        String text = id.toString();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // An over-long string throws IllegalArgumentException here, where the game throws netty's
        // EncoderException.
        if (text.length() > MAX_STRING || bytes.length > MAX_STRING * 3) throw new IllegalArgumentException("String too big: " + text.length());
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public ResourceLocation readResourceLocation() {
        int length = readVarInt();
        // Bad lengths throw IllegalStateException here, where the game throws netty's
        // DecoderException.
        if (length < 0 || length > MAX_STRING * 3 || length > readableBytes())
            throw new IllegalStateException("Bad string length " + length + " with " + readableBytes() + " bytes left");
        String text = toString(readerIndex(), length, StandardCharsets.UTF_8);
        skipBytes(length);
        if (text.length() > MAX_STRING) throw new IllegalStateException("String too long: " + text.length());
        return ResourceLocation.parse(text);
    }

    public void writeVec3(Vec3 v) {
        writeDouble(v.x);
        writeDouble(v.y);
        writeDouble(v.z);
    }

    public Vec3 readVec3() { return new Vec3(readDouble(), readDouble(), readDouble()); }
}

// Stand-in for Minecraft's net.minecraft.core.BlockPos (the real game is not available here).
package net.minecraft.core;

import java.util.stream.LongStream;

public class BlockPos {
    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** Every position in the box the two corners span, x fastest, then y, then z. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        int x0 = Math.min(a.x, b.x), y0 = Math.min(a.y, b.y), z0 = Math.min(a.z, b.z);
        long dx = Math.abs(a.x - b.x) + 1L, dy = Math.abs(a.y - b.y) + 1L, dz = Math.abs(a.z - b.z) + 1L;
        // Each step here yields a new BlockPos, but the game's betweenClosed reuses one mutable
        // position, so a position kept from the game's iteration changes unless it is copied with
        // immutable().
        return () -> LongStream.range(0, dx * dy * dz)
                .mapToObj(i -> new BlockPos(x0 + (int) (i % dx), y0 + (int) (i / dx % dy), z0 + (int) (i / dx / dy))).iterator();
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    @Override public boolean equals(Object o) { return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z; }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}

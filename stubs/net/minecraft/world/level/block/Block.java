// Stand-in for Minecraft's net.minecraft.world.level.block.Block (the real game is not available here).
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/** A block: its id, whether it is a solid cube, and whether it holds a fluid. */
public record Block(ResourceLocation id, boolean solid, boolean fluid) {
    public static final Block AIR = vanilla("air", false, false);
    public static final Block STONE = vanilla("stone", true, false);

    public static Block vanilla(String name, boolean solid, boolean fluid) {
        return new Block(ResourceLocation.fromNamespaceAndPath("minecraft", name), solid, fluid);
    }

    public BlockState defaultBlockState() { return new BlockState(this); }
}

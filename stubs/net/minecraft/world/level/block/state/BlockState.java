// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState (the real game is not available here).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block's state: solid blocks collide as a full cube, fluids hold a fluid state. */
public record BlockState(Block block) {
    private static final VoxelShape FULL = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));
    private static final VoxelShape EMPTY = new VoxelShape();

    public Block getBlock() { return block; }

    public boolean is(TagKey<Block> tag) { return TagLoader.contains(tag, block.id()); }

    public FluidState getFluidState() { return new FluidState(!block.fluid()); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.solid() ? FULL : EMPTY;
    }
}

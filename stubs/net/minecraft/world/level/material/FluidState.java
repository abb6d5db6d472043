// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState (the real game is not available here).
package net.minecraft.world.level.material;

/** The fluid in a block, or none. */
public record FluidState(boolean isEmpty) {
}

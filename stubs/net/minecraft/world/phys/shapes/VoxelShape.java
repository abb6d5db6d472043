// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape (the real game is not available here).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

/** A collision shape kept as its boxes (block-local coordinates); no boxes is the empty shape. */
public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(AABB... boxes) { this.boxes = List.of(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return boxes; }
}

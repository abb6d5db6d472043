// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions (the real game is not available here).
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record EntityDimensions(float width, float height) {
    /** A box of this size centred on x and z, standing on the point's y. */
    public AABB makeBoundingBox(Vec3 position) {
        double half = width / 2.0;
        return new AABB(position.x - half, position.y, position.z - half,
                position.x + half, position.y + height, position.z + half);
    }
}

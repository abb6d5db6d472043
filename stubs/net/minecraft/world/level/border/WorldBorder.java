// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder (the real game is not available here).
package net.minecraft.world.level.border;

import net.minecraft.world.phys.AABB;

/** A square border centred on 0, 0. */
public class WorldBorder {
    private double size = 59_999_968.0;

    public void setSize(double size) { this.size = size; }

    public boolean isWithinBounds(AABB box) {
        double half = size / 2.0;
        return box.maxX > -half && box.minX < half && box.maxZ > -half && box.minZ < half;
    }
}

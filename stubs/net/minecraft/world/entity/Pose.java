// Stand-in for Minecraft's net.minecraft.world.entity.Pose (the real game is not available here).
package net.minecraft.world.entity;

public enum Pose {
    STANDING
}

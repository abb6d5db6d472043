// Stand-in for Minecraft's net.minecraft.world.entity.HumanoidArm (the real game is not available here).
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT,
    RIGHT
}

// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType (the real game is not available here).
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}

// Stand-in for Minecraft's net.minecraft.client.ParticleStatus (the real game is not available here).
package net.minecraft.client;

public enum ParticleStatus {
    ALL,
    DECREASED,
    MINIMAL
}

// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions (the real game is not available here).
package net.minecraft.core.particles;

public interface ParticleOptions {
}

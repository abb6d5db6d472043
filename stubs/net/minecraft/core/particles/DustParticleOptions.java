// Stand-in for Minecraft's net.minecraft.core.particles.DustParticleOptions (the real game is not available here).
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Coloured dust; the scale is clamped to 0.01..4 as in the real game. */
public record DustParticleOptions(Vector3f color, float scale) implements ParticleOptions {
    public DustParticleOptions {
        scale = Math.max(0.01F, Math.min(4.0F, scale));
    }
}

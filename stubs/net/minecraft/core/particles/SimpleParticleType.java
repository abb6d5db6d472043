// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType (the real game is not available here).
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

/** A particle type without options, named by its registry id. */
public record SimpleParticleType(ResourceLocation id) implements ParticleOptions {
}

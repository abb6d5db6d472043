// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes (the real game is not available here).
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final SimpleParticleType CRIT = type("crit");
    public static final SimpleParticleType END_ROD = type("end_rod");

    private ParticleTypes() {}

    private static SimpleParticleType type(String name) {
        return new SimpleParticleType(ResourceLocation.fromNamespaceAndPath("minecraft", name));
    }
}

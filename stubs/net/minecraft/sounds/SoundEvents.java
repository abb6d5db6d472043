// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents (the real game is not available here).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("block.amethyst_block.chime");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = register("block.amethyst_block.resonate");

    private SoundEvents() {}

    private static SoundEvent register(String name) {
        return new SoundEvent(ResourceLocation.fromNamespaceAndPath("minecraft", name));
    }
}

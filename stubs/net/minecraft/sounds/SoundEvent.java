// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent (the real game is not available here).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public record SoundEvent(ResourceLocation location) {
}

// Stand-in for Minecraft's net.minecraft.sounds.SoundSource (the real game is not available here).
package net.minecraft.sounds;

public enum SoundSource {
    PLAYERS
}

// Stand-in for Minecraft's net.minecraft.client.resources.PlayerSkin (the real game is not available here).
package net.minecraft.client.resources;

/** A player's skin; the stand-in keeps only its arm model. */
public record PlayerSkin(Model model) {
    public enum Model {
        SLIM,
        WIDE
    }
}

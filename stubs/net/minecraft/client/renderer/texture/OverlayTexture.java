// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture (the real game is not available here).
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** No hurt flash, no white flash: u 0, v 10. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() { }
}

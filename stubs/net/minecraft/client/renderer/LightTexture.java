// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture (the real game is not available here).
package net.minecraft.client.renderer;

public final class LightTexture {
    /** Block and sky light both at 15. */
    public static final int FULL_BRIGHT = 0x00F000F0;

    private LightTexture() { }
}

// Stand-in for Minecraft's net.minecraft.util.Mth (the real game is not available here).
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /** Interpolates from start toward end along the shorter way round, in degrees. */
    public static float rotLerp(float delta, float start, float end) {
        float d = (end - start) % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return start + delta * d;
    }
}

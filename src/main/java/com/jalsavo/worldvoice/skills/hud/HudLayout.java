/*
 * Sizes the HUD from its row count and places it from stored screen fractions. It shrinks the
 * scale and shifts the position so the panel stays on screen.
 */
package com.jalsavo.worldvoice.skills.hud;

// Fixed-size HUD layout: a header, up to ten rows and a footer, placed by screen fractions.
public final class HudLayout {
    private HudLayout() {}
    public record Settings(boolean enabled, double x, double y, double scale) { public Settings { x = clamp(x, 0, 1, .025D); y = clamp(y, 0, 1, .25D); scale = clamp(scale, .65D, 1.5D, 1D); } public static Settings defaults() { return new Settings(true, .025D, .25D, 1D); } }
    /**
     * contains is half-open, so a point exactly on the right or bottom edge counts as outside.
     */
    public record Bounds(int x, int y, int width, int height, double scale) { public boolean contains(double mx, double my) { return mx >= x && my >= y && mx < x + width && my < y + height; } }
    public static final int WIDTH = 196, HEADER = 19, ROW = 25, FOOT = 5;
    /**
     * Rows clamp to 0..10; for example, three rows give 19 + 75 + 5 = 99.
     */
    public static int height(int rows) { return HEADER + ROW * Math.max(0, Math.min(10, rows)) + FOOT; }
    public static Bounds fit(Settings settings, int screenWidth, int screenHeight, int rows) {
        // Example: a 320x240 screen with 3 rows and scale 1.5. The panel would fit up to 320/196
        // and 240/99, so 1.5 stays, giving 294x149 at x 8, y 60. On a smaller screen the scale
        // drops instead.
        int sw = Math.max(1, screenWidth), sh = Math.max(1, screenHeight), h = height(rows); double scale = Math.min(settings.scale(), Math.min(sw / (double) WIDTH, sh / (double) h));
        int width = Math.min(sw, (int) Math.ceil(WIDTH * scale)), height = Math.min(sh, (int) Math.ceil(h * scale));
        // Taking the min with sw - width pulls a right or bottom placement back, so the panel ends
        // at the screen edge.
        return new Bounds(Math.min(sw - width, (int) Math.round(sw * settings.x())), Math.min(sh - height, (int) Math.round(sh * settings.y())), width, height, scale);
    }
    // Converts a dragged pixel position into screen fractions.
    public static Settings move(Settings old, int sw, int sh, int rows, double x, double y) { return new Settings(old.enabled(), x / Math.max(1, sw), y / Math.max(1, sh), old.scale()); }
    /**
     * Non-finite input such as NaN falls back to the given default instead of being clamped.
     */
    private static double clamp(double v, double lo, double hi, double fallback) { return Double.isFinite(v) ? Math.max(lo, Math.min(hi, v)) : fallback; }
}

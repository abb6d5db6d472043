// Stand-in for Minecraft's net.minecraft.client.gui.Font (the real game is not available here).
package net.minecraft.client.gui;

/** The default font measured as a fixed 6 pixels per character (5 for the glyph, 1 for the gap). */
public class Font {
    private static final int CHAR_WIDTH = 6;

    public int width(String text) { return text.length() * CHAR_WIDTH; }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth) / CHAR_WIDTH));
    }
}

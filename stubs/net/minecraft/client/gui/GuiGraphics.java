// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics (the real game is not available here).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;

import org.joml.Vector3f;

/** Records what the GUI draws: each text with its on-screen position (after the pose), and a count of fills. */
public class GuiGraphics {
    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();
    public final List<Text> texts = new ArrayList<>();
    public int fills;
    /** Host: how many of the texts lie under a screen's blurred background. */
    public int blurred;

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public record Text(String text, int x, int y) { }

    public int guiWidth() { return guiWidth; }

    public int guiHeight() { return guiHeight; }

    public PoseStack pose() { return pose; }

    public void fill(int x1, int y1, int x2, int y2, int color) { fills++; }

    /** Four one-pixel fills, as the game draws an outline. */
    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** Returns the x where the text ends; an empty text draws nothing. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text.isEmpty()) return x;
        Vector3f at = pose.last().pose().transformPosition(x, y, 0, new Vector3f());
        texts.add(new Text(text, Math.round(at.x), Math.round(at.y)));
        return x + font.width(text);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        String value = text.getString();
        drawString(font, value, x - font.width(value) / 2, y, color, true);
    }
}

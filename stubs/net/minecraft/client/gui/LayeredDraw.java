// Stand-in for Minecraft's net.minecraft.client.gui.LayeredDraw (the real game is not available here).
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

/** The in-game GUI drawn as a stack of layers. */
public class LayeredDraw {
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker deltaTracker);
    }
}

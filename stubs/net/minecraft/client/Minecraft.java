// Stand-in for Minecraft's net.minecraft.client.Minecraft (the real game is not available here).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

/** The client: its level and player, options, open screen, renderers; a single-player game on a 854x480 window at GUI scale 2. */
public class Minecraft {
    private static Minecraft instance;
    public final Options options = new Options();
    public final Font font = new Font();
    public final int guiWidth = 427;
    public final int guiHeight = 240;
    /** Chat and action bar lines shown since the host last read them. */
    public final List<String> gui = new ArrayList<>();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();

    public Minecraft() { instance = this; }

    public static Minecraft getInstance() { return instance; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    /** A single-player game pauses while a pause screen is open. */
    public boolean isPaused() { return screen != null && screen.isPauseScreen(); }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, guiWidth, guiHeight);
    }
}

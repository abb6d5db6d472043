// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer (the real game is not available here).
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

/** The player this client plays as; its messages go to the chat or the action bar. */
public class LocalPlayer extends AbstractClientPlayer {
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, String name) {
        super(level, name);
        this.minecraft = minecraft;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        minecraft.gui.add((actionBar ? "[action bar] " : "[chat] ") + message.getString());
    }
}

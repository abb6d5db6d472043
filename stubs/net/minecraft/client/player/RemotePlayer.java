// Stand-in for Minecraft's net.minecraft.client.player.RemotePlayer (the real game is not available here).
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

/** Another player, seen from this client. */
public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, String name) { super(level, name); }

    /** Messages for other players never reach this client. */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) { }
}

// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer (the real game is not available here).
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;

/** A player as the client sees it; every stand-in player wears the default (wide) skin. */
public abstract class AbstractClientPlayer extends Player {
    private final PlayerSkin skin = new PlayerSkin(PlayerSkin.Model.WIDE);

    protected AbstractClientPlayer(ClientLevel level, String name) { super(level, name); }

    public PlayerSkin getSkin() { return skin; }
}

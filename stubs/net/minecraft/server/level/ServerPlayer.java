// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (the real game is not available here).
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/** A player on the server: what it is sent (chat, action bar, payloads) goes through its connection. */
public class ServerPlayer extends Player {
    /** Receives what the server sends this player: a Message or a payload. */
    public Consumer<Object> connection = packet -> { };

    public ServerPlayer(ServerLevel level, String name) { super(level, name); }

    public record Message(Component text, boolean actionBar) { }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        connection.accept(new Message(message, actionBar));
    }

    public void send(CustomPacketPayload payload) { connection.accept(payload); }
}

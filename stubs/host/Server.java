// Stand-in host: the game server, its levels and players, and what it sends each player.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** An overworld and a nether; players join, leave, die, respawn and change dimension here. */
public final class Server {
    public static final ResourceKey<Level> OVERWORLD = dimension("overworld");
    public static final ResourceKey<Level> NETHER = dimension("the_nether");
    public final ServerLevel overworld = new ServerLevel(OVERWORLD);
    public final ServerLevel nether = new ServerLevel(NETHER);
    /** Receives everything a player is sent: a ServerPlayer.Message or a decoded payload. */
    private final BiConsumer<ServerPlayer, Object> sent;

    public Server(BiConsumer<ServerPlayer, Object> sent) { this.sent = sent; }

    private static ResourceKey<Level> dimension(String name) {
        return ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "dimension")),
                ResourceLocation.fromNamespaceAndPath("minecraft", name));
    }

    public ServerLevel level(String name) { return name.contains("nether") ? nether : overworld; }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>(overworld.players());
        players.addAll(nether.players());
        return players;
    }

    public ServerPlayer join(String name, ServerLevel level, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(level, name);
        player.connection = packet -> sent.accept(player, packet);
        player.setPos(x, y, z);
        return login(player);
    }

    /** The player enters its level with what it holds, as a saved player is loaded. */
    public ServerPlayer login(ServerPlayer player) {
        player.level().addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void leave(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.level().removeEntity(player);
    }

    /** A dead player comes back at full health at the world spawn. */
    public void respawn(ServerPlayer player) {
        player.revive();
        player.setPos(0.5, Level.GROUND, 0.5);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
    }

    public void changeDimension(ServerPlayer player, ServerLevel to) {
        if (player.level() == to) return;
        player.level().removeEntity(player);
        to.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player));
    }

    public void tick() {
        overworld.tick();
        nether.tick();
    }
}

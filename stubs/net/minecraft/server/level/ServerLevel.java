// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (the real game is not available here).
package net.minecraft.server.level;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** The server's level: ticks its entities, posting the tick events, and keeps the particles sent. */
public class ServerLevel extends Level {
    public final Map<String, Integer> particles = new LinkedHashMap<>();

    public ServerLevel(ResourceKey<Level> dimension) { super(dimension, false); }

    public List<ServerPlayer> players() {
        return getAllEntities().stream().filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).toList();
    }

    /** One game tick: time advances, then each entity ticks and its tick events are posted. */
    public void tick() {
        advanceTime();
        for (Entity entity : getAllEntities()) {
            if (entity.isRemoved()) continue;
            entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
            if (entity instanceof Player player) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
    }

    /** Sends the particles to the players within 32 blocks; returns how many there are. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        particles.merge(type.toString(), Math.max(1, count), Integer::sum);
        return (int) players().stream().filter(player -> near(player, x, y, z, 32)).count();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean force,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        if (!near(player, x, y, z, force ? 512 : 32)) return false;
        particles.merge(type.toString(), Math.max(1, count), Integer::sum);
        return true;
    }

    private boolean near(ServerPlayer player, double x, double y, double z, double range) {
        return player.level() == this && player.position().distanceToSqr(new Vec3(x, y, z)) <= range * range;
    }
}

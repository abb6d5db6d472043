// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.PlayerTickEvent (the real mod loader is not available here).
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public abstract class PlayerTickEvent extends PlayerEvent {
    protected PlayerTickEvent(Player player) { super(player); }

    /** Posted after a player ticked. */
    public static class Post extends PlayerTickEvent {
        public Post(Player player) { super(player); }
    }
}

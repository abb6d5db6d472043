// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel (the real game is not available here).
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The client's copy of the level it is in: the entities the server told it about, by their network id. */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

    public Entity getEntity(int id) {
        for (Entity entity : getAllEntities()) if (entity.getId() == id) return entity;
        return null;
    }
}

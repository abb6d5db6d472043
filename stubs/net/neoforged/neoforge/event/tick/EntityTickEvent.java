// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.EntityTickEvent (the real mod loader is not available here).
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.entity.EntityEvent;

public abstract class EntityTickEvent extends EntityEvent {
    protected EntityTickEvent(Entity entity) { super(entity); }

    /** Posted after an entity ticked. */
    public static class Post extends EntityTickEvent {
        public Post(Entity entity) { super(entity); }
    }
}

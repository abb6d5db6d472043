// Stand-in for Minecraft's net.minecraft.world.phys.EntityHitResult (the real game is not available here).
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** An entity that was hit, and where. */
public class EntityHitResult {
    private final Entity entity;
    private final Vec3 location;

    public EntityHitResult(Entity entity, Vec3 location) {
        this.entity = entity;
        this.location = location;
    }

    public Entity getEntity() { return entity; }
    public Vec3 getLocation() { return location; }
}

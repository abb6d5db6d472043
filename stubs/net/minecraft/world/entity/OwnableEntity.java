// Stand-in for Minecraft's net.minecraft.world.entity.OwnableEntity (the real game is not available here).
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();

    LivingEntity getOwner();
}

// Stand-in for Tensura's io.github.manasmods.tensura.util.SubordinateHelper (the real mod is not available here).
package io.github.manasmods.tensura.util;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Who an entity serves (named or tamed subordinates). */
public final class SubordinateHelper {
    private static final Map<LivingEntity, UUID> OWNERS = new WeakHashMap<>();

    private SubordinateHelper() { }

    /** Host: makes the entity serve the owner; a null owner frees it. */
    public static void setSubordinateOwner(LivingEntity subordinate, LivingEntity owner) {
        synchronized (OWNERS) {
            if (owner == null) OWNERS.remove(subordinate);
            else OWNERS.put(subordinate, owner.getUUID());
        }
    }

    public static UUID getSubordinateOwnerUUID(LivingEntity entity) {
        synchronized (OWNERS) {
            return OWNERS.get(entity);
        }
    }

    /** The owner if it is loaded in the entity's level. */
    public static LivingEntity getSubordinateOwner(LivingEntity entity) {
        UUID owner = getSubordinateOwnerUUID(entity);
        Entity found = owner == null ? null : entity.level().getEntity(owner);
        return found instanceof LivingEntity living ? living : null;
    }

    /** One serves the other, or both serve the same owner. */
    public static boolean isAlly(LivingEntity a, LivingEntity b) {
        UUID ownerA = getSubordinateOwnerUUID(a);
        UUID ownerB = getSubordinateOwnerUUID(b);
        return b.getUUID().equals(ownerA) || a.getUUID().equals(ownerB) || ownerA != null && ownerA.equals(ownerB);
    }
}

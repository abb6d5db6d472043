// Stand-in for ManasCore's io.github.manasmods.manascore.race.api.RaceAPI (the real library is not available here).
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.race.impl.RaceStorage;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class RaceAPI {
    private static final ResourceKey<Registry<ManasRace>> REGISTRY_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "races"));
    /**
     * Kept only in memory, unlike ManasCore, which saves an entity's race with the entity across
     * reloads.
     */
    private static final Map<LivingEntity, RaceStorage> STORAGES = new WeakHashMap<>();

    private RaceAPI() { }

    /** The entity's race storage, created on first use. */
    public static RaceStorage getRaceFrom(LivingEntity entity) {
        synchronized (STORAGES) {
            return STORAGES.computeIfAbsent(entity, RaceStorage::new);
        }
    }

    public static ResourceKey<Registry<ManasRace>> getRaceRegistryKey() { return REGISTRY_KEY; }
}

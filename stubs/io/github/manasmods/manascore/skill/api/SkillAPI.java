// Stand-in for ManasCore's io.github.manasmods.manascore.skill.api.SkillAPI (the real library is not available here).
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class SkillAPI {
    private static final ResourceKey<Registry<ManasSkill>> REGISTRY_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "skills"));
    /**
     * Kept only in memory, unlike ManasCore, which saves an entity's learned skills with the
     * entity across reloads.
     */
    private static final Map<LivingEntity, SkillStorage> STORAGES = new WeakHashMap<>();

    private SkillAPI() { }

    /** The entity's skill storage, created on first use. */
    public static SkillStorage getSkillsFrom(LivingEntity entity) {
        synchronized (STORAGES) {
            return STORAGES.computeIfAbsent(entity, SkillStorage::new);
        }
    }

    public static ResourceKey<Registry<ManasSkill>> getSkillRegistryKey() { return REGISTRY_KEY; }
}

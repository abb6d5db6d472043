// Stand-in for Tensura's io.github.manasmods.tensura.storage.TensuraStorages (the real mod is not available here).
package io.github.manasmods.tensura.storage;

import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

/** Tensura's per-entity storages; an entity's existence starts empty (no magicules, no aura). */
public final class TensuraStorages {
    private static final Map<LivingEntity, IExistence> EXISTENCES = new WeakHashMap<>();

    private TensuraStorages() { }

    public static IExistence getExistenceFrom(LivingEntity entity) {
        synchronized (EXISTENCES) {
            return EXISTENCES.computeIfAbsent(entity, e -> new Existence());
        }
    }

    private static final class Existence implements IExistence {
        private double magicule, maxMagicule, aura, maxAura;
        private boolean awakened;
        private int syncs;

        @Override public double getMagicule() { return magicule; }
        @Override public void setMagicule(double magicule) { this.magicule = magicule; }
        @Override public double getMaxMagicule() { return maxMagicule; }
        @Override public void setMaxMagicule(double maxMagicule) { this.maxMagicule = maxMagicule; }
        @Override public double getAura() { return aura; }
        @Override public void setAura(double aura) { this.aura = aura; }
        @Override public double getMaxAura() { return maxAura; }
        @Override public void setMaxAura(double maxAura) { this.maxAura = maxAura; }
        @Override public boolean isAwakened() { return awakened; }
        @Override public void setAwakened(boolean awakened) { this.awakened = awakened; }
        @Override public void markDirty() { syncs++; }
        @Override public int getSyncCount() { return syncs; }
    }
}

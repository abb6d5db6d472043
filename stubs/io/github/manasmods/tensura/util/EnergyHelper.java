// Stand-in for Tensura's io.github.manasmods.tensura.util.EnergyHelper (the real mod is not available here).
package io.github.manasmods.tensura.util;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.entity.LivingEntity;

/** Spending and gaining an entity's energy (aura and magicules). */
public final class EnergyHelper {
    private EnergyHelper() { }

    /** True when the entity lacks either amount; otherwise both are spent and it returns false. */
    public static boolean isOutOfEnergy(LivingEntity entity, double auraCost, double magiculeCost) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (!(existence.getAura() >= auraCost && existence.getMagicule() >= magiculeCost)) return true;
        existence.setAura(existence.getAura() - auraCost);
        existence.setMagicule(existence.getMagicule() - magiculeCost);
        existence.markDirty();
        return false;
    }

    /** Existence points: max magicules plus max aura. */
    public static double getMaxEP(LivingEntity entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        return existence.getMaxMagicule() + existence.getMaxAura();
    }

    public static double getMaxMagicule(LivingEntity entity) { return TensuraStorages.getExistenceFrom(entity).getMaxMagicule(); }

    /** Adds magicules up to the max; a gain never lowers what is already there. */
    public static void gainMagicule(LivingEntity entity, double amount, GainType type) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double current = existence.getMagicule();
        existence.setMagicule(Math.max(current, Math.min(existence.getMaxMagicule(), current + amount)));
        existence.markDirty();
    }

    /** Where a gain comes from; the stand-in treats every kind alike. */
    public enum GainType {
        NORMAL
    }
}

// Stand-in for Tensura's io.github.manasmods.tensura.race.template.EvolutionRequirement (the real mod is not available here).
package io.github.manasmods.tensura.race.template;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/** One condition of an evolution; its progress runs from 0 to 1. */
public abstract class EvolutionRequirement {
    public abstract float getProgress(ManasRaceInstance instance, LivingEntity entity);

    /** The line an evolution screen shows for it. */
    public abstract Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity);

    /** Reaching an amount of existence points (max magicules plus max aura). */
    public static class EPRequirement extends EvolutionRequirement {
        private final double required;

        public EPRequirement(double required) { this.required = required; }

        @Override
        public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            return required <= 0 ? 1F : (float) Math.min(1.0, EnergyHelper.getMaxEP(entity) / required);
        }

        @Override
        public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return Component.literal("EP " + Math.round(EnergyHelper.getMaxEP(entity)) + "/" + Math.round(required));
        }
    }

    /** Having awakened. */
    public static class AwakenRequirement extends EvolutionRequirement {
        @Override
        public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            return TensuraStorages.getExistenceFrom(entity).isAwakened() ? 1F : 0F;
        }

        @Override
        public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return Component.literal(getProgress(instance, entity) >= 1F ? "Awakened" : "Not awakened");
        }
    }
}

// Stand-in for Tensura's human race (the real mod is not available here): a plain starting race with no evolutions.
package io.github.manasmods.tensura.race.human;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.Tensura;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * A race with no evolutions: its evolution getters give empty lists or null, so checkEvolution
 * returns null, and ReincarnationMenu counts it as a starting race. Only aura and magicule get
 * ranges (500 to 1000), so applyDefaultAttributeModifiers records no attribute bonuses.
 */
public class HumanRace extends DefaultRace {
    private static final RaceConfig.Default STATS = new RaceConfig.Default() {
        @Override public double getMinAura() { return 500; }
        @Override public double getMaxAura() { return 1_000; }
        @Override public double getMinMagicule() { return 500; }
        @Override public double getMaxMagicule() { return 1_000; }
    };

    public HumanRace() { super(Difficulty.EASY); }

    @Override public RaceConfig.Default getDefaultConfig() { return STATS; }
    @Override public Alignment getAlignment() { return Alignment.HUMAN; }
    @Override public ResourceLocation getRaceIcon() { return Tensura.id("icons/races/human"); }
    @Override public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }
    @Override public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }
    @Override public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) { return null; }
    @Override public ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity) { return null; }
    @Override public ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity) { return null; }
    @Override public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) { return Map.of(); }
    @Override public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }
}

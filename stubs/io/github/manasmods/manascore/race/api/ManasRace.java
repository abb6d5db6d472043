// Stand-in for ManasCore's io.github.manasmods.manascore.race.api.ManasRace (the real library is not available here).
package io.github.manasmods.manascore.race.api;

import host.GameRegistries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** A race type; RaceStorage calls its hooks for the entity's race instance. */
public abstract class ManasRace {
    private final Difficulty difficulty;

    protected ManasRace(Difficulty difficulty) { this.difficulty = difficulty; }

    public enum Difficulty {
        EASY, INTERMEDIATE, HARD
    }

    public Difficulty getDifficulty() { return difficulty; }

    /** The id this race was registered under, or null before registration. */
    public ResourceLocation getRegistryName() {
        return GameRegistries.getKey(RaceAPI.getRaceRegistryKey(), this);
    }

    public ManasRaceInstance createDefaultInstance() { return new ManasRaceInstance(this); }

    /** The entity has just been given this race. */
    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity) { }

    /** Called on the race being left, with the instance of the race it evolves into. */
    public void onRaceEvolution(ManasRaceInstance instance, LivingEntity entity, ManasRaceInstance newInstance) { }

    public boolean canActivateAbility(ManasRaceInstance instance, LivingEntity entity) { return true; }

    public void onActivateAbility(ManasRaceInstance instance, LivingEntity entity) { }
}

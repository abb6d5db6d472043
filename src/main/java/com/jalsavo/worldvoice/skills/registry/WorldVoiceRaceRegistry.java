/*
 * Declares the Deathman races, one per DeathmanStage, and their intrinsic skills through deferred
 * registers under the worldvoice_skills namespace. register attaches both registers to an event
 * bus. The static block runs when the class loads, which fills STAGES before any lookup. race
 * resolves a holder to its instance, so it only works once registration has run. includeStarter is
 * the hook the reincarnation menu mixin uses to offer the first stage.
 */
package com.jalsavo.worldvoice.skills.registry;

import com.jalsavo.worldvoice.skills.deathman.DeathmanIntrinsic;
import com.jalsavo.worldvoice.skills.deathman.DeathmanRace;
import com.jalsavo.worldvoice.skills.deathman.DeathmanStage;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WorldVoiceRaceRegistry {
    public static final DeferredRegister<ManasRace> RACES = DeferredRegister.create(
            RaceAPI.getRaceRegistryKey(), "worldvoice_skills");
    public static final DeferredRegister<ManasSkill> INTRINSICS = DeferredRegister.create(
            SkillAPI.getSkillRegistryKey(), "worldvoice_skills");
    /**
     * EnumMap from each stage to its deferred race holder; it is filled only by the static block
     * below.
     */
    public static final Map<DeathmanStage, DeferredHolder<ManasRace, DeathmanRace>> STAGES =
            new EnumMap<>(DeathmanStage.class);
    public static final DeferredHolder<ManasSkill, DeathmanIntrinsic> UNDEAD_CONSTITUTION =
            INTRINSICS.register("undead_constitution", () -> new DeathmanIntrinsic(0));
    public static final DeferredHolder<ManasSkill, DeathmanIntrinsic> DEVILS_PROTECTION =
            INTRINSICS.register("devils_protection", () -> new DeathmanIntrinsic(2));
    public static final DeferredHolder<ManasSkill, DeathmanIntrinsic> SOUL_REINFORCEMENT =
            INTRINSICS.register("soul_reinforcement", () -> new DeathmanIntrinsic(3));
    public static final DeferredHolder<ManasSkill, DeathmanIntrinsic> BATTLE_RECONSTRUCTION =
            INTRINSICS.register("battle_reconstruction", () -> new DeathmanIntrinsic(4));
    public static final DeferredHolder<ManasSkill, DeathmanIntrinsic> SOUL_ANCHOR =
            INTRINSICS.register("soul_anchor", () -> new DeathmanIntrinsic(5));

    static {
        for (DeathmanStage stage : DeathmanStage.values()) {
            // The supplier captures the loop's stage, so each race is built for its own stage when
            // the register fires. Each race is stored under the stage's id.
            STAGES.put(stage, RACES.register(stage.id, () -> new DeathmanRace(stage)));
        }
    }

    private WorldVoiceRaceRegistry() {}

    /**
     * Fails if called before registration has bound the holder, since the holder has no value yet.
     */
    public static DeathmanRace race(DeathmanStage stage) { return STAGES.get(stage).get(); }

    public static void register(IEventBus bus) {
        RACES.register(bus);
        INTRINSICS.register(bus);
    }

    // Adds the starting Deathman race to a race pool if it is not already there
    public static List<ManasRace> includeStarter(List<ManasRace> original) {
        DeathmanRace starter = race(DeathmanStage.CORPSEBORN);
        // If the pool already holds the starter, the original list is returned as is, so the race
        // is never added twice.
        if (original.contains(starter)) return original;
        // The copy lets the code add to a pool that may be immutable.
        ArrayList<ManasRace> result = new ArrayList<>(original);
        result.add(starter);
        // The result is an unmodifiable list with the starter last: for example, [A, B] becomes
        // [A, B, Corpseborn].
        return List.copyOf(result);
    }
}

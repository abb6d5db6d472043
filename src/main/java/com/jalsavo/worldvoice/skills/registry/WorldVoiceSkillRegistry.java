/*
 * Registers the mod's twelve ability skills through a single deferred register under the
 * worldvoice_skills namespace, binding each to an id and a no-argument constructor. The holders
 * are static fields, so loading the class queues every registration. The skill objects themselves
 * are only built when the register fires on the bus passed to register. Other code reaches a skill
 * through its holder rather than constructing one, and register has to be called before the
 * registry events fire.
 */
package com.jalsavo.worldvoice.skills.registry;

import com.jalsavo.worldvoice.skills.ability.AvengerSkill;
import com.jalsavo.worldvoice.skills.ability.DuelistSkill;
import com.jalsavo.worldvoice.skills.ability.GuideSkill;
import com.jalsavo.worldvoice.skills.ability.HollowCrownSkill;
import com.jalsavo.worldvoice.skills.ability.IncarnateSkill;
import com.jalsavo.worldvoice.skills.ability.LastWitnessSkill;
import com.jalsavo.worldvoice.skills.ability.LooterSkill;
import com.jalsavo.worldvoice.skills.ability.MilimsSoulSkill;
import com.jalsavo.worldvoice.skills.ability.MuteBellSound;
import com.jalsavo.worldvoice.skills.ability.ParanoiaSkill;
import com.jalsavo.worldvoice.skills.ability.ScapegoatSkill;
import com.jalsavo.worldvoice.skills.ability.WisherSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WorldVoiceSkillRegistry {
    /**
     * Shares its namespace and registry key with WorldVoiceRaceRegistry.INTRINSICS, so ids across
     * both registers must not collide.
     */
    public static final DeferredRegister<ManasSkill> SKILL_REGISTRY = DeferredRegister.create(
            SkillAPI.getSkillRegistryKey(), "worldvoice_skills");

    /**
     * The registry id, not the class name, identifies this skill, and here the two differ.
     */
    public static final DeferredHolder<ManasSkill, MilimsSoulSkill> MILIM_EYE =
            SKILL_REGISTRY.register("milim_eye", MilimsSoulSkill::new);

    public static final DeferredHolder<ManasSkill, LooterSkill> LOOTER =
            SKILL_REGISTRY.register("looter", LooterSkill::new);

    public static final DeferredHolder<ManasSkill, AvengerSkill> AVENGER =
            SKILL_REGISTRY.register("avenger", AvengerSkill::new);

    public static final DeferredHolder<ManasSkill, GuideSkill> GUIDE =
            SKILL_REGISTRY.register("guide", GuideSkill::new);

    public static final DeferredHolder<ManasSkill, ParanoiaSkill> PARANOIA =
            SKILL_REGISTRY.register("paranoia", ParanoiaSkill::new);

    public static final DeferredHolder<ManasSkill, WisherSkill> WISHER =
            SKILL_REGISTRY.register("wisher", WisherSkill::new);

    public static final DeferredHolder<ManasSkill, HollowCrownSkill> HOLLOW_CROWN =
            SKILL_REGISTRY.register("hollow_crown", HollowCrownSkill::new);

    public static final DeferredHolder<ManasSkill, ScapegoatSkill> SCAPEGOAT =
            SKILL_REGISTRY.register("scapegoat", ScapegoatSkill::new);

    /**
     * The holder's type bound means MuteBellSound must be a ManasSkill subtype like the other
     * entries.
     */
    public static final DeferredHolder<ManasSkill, MuteBellSound> MUTE_BELL =
            SKILL_REGISTRY.register("mute_bell", MuteBellSound::new);

    public static final DeferredHolder<ManasSkill, LastWitnessSkill> LAST_WITNESS =
            SKILL_REGISTRY.register("last_witness", LastWitnessSkill::new);

    public static final DeferredHolder<ManasSkill, DuelistSkill> DUELIST =
            SKILL_REGISTRY.register("duelist", DuelistSkill::new);

    public static final DeferredHolder<ManasSkill, IncarnateSkill> INCARNATE =
            SKILL_REGISTRY.register("incarnate", IncarnateSkill::new);

    private WorldVoiceSkillRegistry() {}

    /**
     * Must be called with the mod's bus. Without this call, none of the skills above reach the
     * registry and every holder's get fails.
     */
    public static void register(IEventBus bus) { SKILL_REGISTRY.register(bus); }
}

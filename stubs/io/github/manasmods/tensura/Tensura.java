// Stand-in for Tensura's io.github.manasmods.tensura.Tensura (the real mod is not available here).
package io.github.manasmods.tensura;

import dev.architectury.registry.registries.RegistrySupplier;
import host.GameRegistries;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.extra.AnalyticalAppraisalSkill;
import io.github.manasmods.tensura.race.human.HumanRace;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.item.misc.TensuraArmorMaterials;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Tensura's start: its registry content and its game-bus listeners. */
public final class Tensura {
    public static final String MOD_ID = "tensura";

    private Tensura() { }

    /** Called once by the stand-in loader at start, after ManasCore.init(). */
    public static void init() {
        GameRegistries.register(SkillAPI.getSkillRegistryKey(), id("analytical_appraisal"), new AnalyticalAppraisalSkill());
        ResistanceSkills.register();
        GameRegistries.register(RaceAPI.getRaceRegistryKey(), id("human"), new HumanRace());
        TensuraMobEffects.register();
        TensuraArmorMaterials.register();
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, Tensura::onEntityTick);
    }

    /** A race given or evolved through ManasCore's storage gets Tensura's part within the tick. */
    private static void onEntityTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof LivingEntity living && !living.level().isClientSide) DefaultRace.update(living);
    }

    public static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath(MOD_ID, path); }

    /** The value registered under tensura:<path>; it throws until init() has registered it. */
    public static <T> RegistrySupplier<T> lookup(ResourceKey<? extends Registry<T>> registry, String path) {
        ResourceLocation id = id(path);
        return () -> {
            T value = GameRegistries.get(registry, id);
            if (value == null) throw new IllegalStateException("Registry object not present: " + id);
            return value;
        };
    }
}

// Stand-in for Tensura's io.github.manasmods.tensura.registry.skill.ResistanceSkills (the real mod is not available here).
package io.github.manasmods.tensura.registry.skill;

import dev.architectury.registry.registries.RegistrySupplier;
import host.GameRegistries;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.Tensura;
import io.github.manasmods.tensura.ability.skill.resist.ResistanceSkill;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

public final class ResistanceSkills {
    /** Poison damage, dealt as tensura:poison. */
    private static final ResourceKey<DamageType> POISON = ResourceKey.create(Registries.DAMAGE_TYPE, Tensura.id("poison"));
    public static final RegistrySupplier<ManasSkill> POISON_RESISTANCE = Tensura.lookup(SkillAPI.getSkillRegistryKey(), "poison_resistance");
    public static final RegistrySupplier<ManasSkill> MAGIC_RESISTANCE = Tensura.lookup(SkillAPI.getSkillRegistryKey(), "magic_resistance");
    public static final RegistrySupplier<ManasSkill> PHYSICAL_ATTACK_RESISTANCE = Tensura.lookup(SkillAPI.getSkillRegistryKey(), "physical_attack_resistance");
    public static final RegistrySupplier<ManasSkill> PHYSICAL_ATTACK_NULLIFICATION = Tensura.lookup(SkillAPI.getSkillRegistryKey(), "physical_attack_nullification");

    private ResistanceSkills() { }

    /** Called by Tensura.init(): resistances halve what they cover, nullification cancels it. */
    public static void register() {
        register("poison_resistance", new ResistanceSkill(source -> source.is(POISON), 0.5F));
        register("magic_resistance", new ResistanceSkill(source -> source.is(DamageTypes.MAGIC), 0.5F));
        register("physical_attack_resistance", new ResistanceSkill(ResistanceSkills::isPhysicalAttack, 0.5F));
        register("physical_attack_nullification", new ResistanceSkill(ResistanceSkills::isPhysicalAttack, 0F));
    }

    private static void register(String path, ManasSkill skill) {
        GameRegistries.register(SkillAPI.getSkillRegistryKey(), Tensura.id(path), skill);
    }

    /** A direct melee hit: a player or mob attack dealt by the attacker itself. */
    private static boolean isPhysicalAttack(DamageSource source) {
        return source.getDirectEntity() != null && source.getDirectEntity() == source.getEntity()
                && (source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK) || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO));
    }
}

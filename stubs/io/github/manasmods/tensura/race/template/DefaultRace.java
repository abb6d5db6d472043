// Stand-in for Tensura's io.github.manasmods.tensura.race.template.DefaultRace (the real mod is not available here).
package io.github.manasmods.tensura.race.template;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.race.impl.RaceStorage;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.Tensura;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * A Tensura race: config stats, intrinsic skills and an evolution tree. Its stats and intrinsics come
 * with the race itself (update), not through onRaceSet, so a subclass's hooks need not call super.
 */
public abstract class DefaultRace extends ManasRace {
    private static final ResourceLocation MODIFIER = Tensura.id("race");
    /** The race instance whose stats and intrinsics each entity has. */
    private static final Map<LivingEntity, ManasRaceInstance> APPLIED = new WeakHashMap<>();
    private final Map<Holder<Attribute>, Double> modifiers = new LinkedHashMap<>();

    protected DefaultRace(Difficulty difficulty) { super(difficulty); }

    public abstract RaceConfig.Default getDefaultConfig();
    public abstract Alignment getAlignment();
    public abstract ResourceLocation getRaceIcon();
    public abstract List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity);
    public abstract List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity);
    /** The evolution taken once its progress allows, or null. */
    public abstract ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity);
    public abstract ManasRace getAwakeningEvolution(ManasRaceInstance instance, LivingEntity entity);
    public abstract ManasRace getHarvestFestivalEvolution(ManasRaceInstance instance, LivingEntity entity);
    /** What it takes to evolve into this race, with weights summing to 100. */
    public abstract Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity);
    public abstract List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity);

    /** 0 to 100: the weighted progress of the evolution's requirements. */
    public float getEvolutionProgress(ManasRaceInstance instance, LivingEntity entity, ManasRace evolution) {
        if (!(evolution instanceof DefaultRace next)) return 0F;
        float progress = 0F;
        for (Map.Entry<EvolutionRequirement, Float> requirement : next.getEvolutionRequirements(instance, entity).entrySet()) {
            progress += requirement.getValue() * Math.max(0F, Math.min(1F, requirement.getKey().getProgress(instance, entity)));
        }
        return progress;
    }

    /** Records the attribute bonuses of getDefaultConfig(), given to entities of this race. */
    public void applyDefaultAttributeModifiers() {
        RaceConfig.Default config = getDefaultConfig();
        modifiers.clear();
        modifiers.put(Attributes.MAX_HEALTH, config.getMaxHealth());
        modifiers.put(Attributes.ATTACK_DAMAGE, config.getAttack());
        modifiers.put(Attributes.ATTACK_SPEED, config.getAttackSpeed());
        modifiers.put(Attributes.KNOCKBACK_RESISTANCE, config.getKnockbackResistance());
        modifiers.put(Attributes.MOVEMENT_SPEED, config.getMovementSpeed());
        modifiers.values().removeIf(amount -> amount == 0);
    }

    /**
     * Tensura's part of a race change, once per race instance: the previous race's bonuses and the
     * intrinsics the new race lacks go; the new race's intrinsics are learned, its bonuses applied and
     * max magicules and aura rolled within its config (and filled).
     */
    public static void update(LivingEntity entity) {
        ManasRaceInstance current = RaceAPI.getRaceFrom(entity).getRace().orElse(null);
        ManasRaceInstance previous;
        synchronized (APPLIED) {
            previous = APPLIED.get(entity);
            if (previous == current) return;
            APPLIED.put(entity, current);
        }
        DefaultRace race = current != null && current.getRace() instanceof DefaultRace r ? r : null;
        List<ManasSkill> intrinsics = race == null ? List.of() : race.getIntrinsicSkills(current, entity);
        SkillStorage skills = SkillAPI.getSkillsFrom(entity);
        if (previous != null && previous.getRace() instanceof DefaultRace old) {
            old.modifiers.keySet().forEach(attribute -> entity.getAttribute(attribute).removeModifier(MODIFIER));
            for (ManasSkill skill : old.getIntrinsicSkills(previous, entity)) {
                if (!intrinsics.contains(skill)) skills.forgetSkill(skill);
            }
        }
        if (race == null) return;
        intrinsics.forEach(skills::learnSkill);
        race.modifiers.forEach((attribute, amount) -> entity.getAttribute(attribute)
                .addOrUpdateTransientModifier(new AttributeModifier(MODIFIER, amount, AttributeModifier.Operation.ADD_VALUE)));
        entity.setHealth(entity.getHealth());
        RaceConfig.Default config = race.getDefaultConfig();
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // The race's roll is a floor: an evolution never takes energy the entity already has.
        existence.setMaxMagicule(Math.max(existence.getMaxMagicule(), roll(entity, config.getMinMagicule(), config.getMaxMagicule())));
        existence.setMagicule(existence.getMaxMagicule());
        existence.setMaxAura(Math.max(existence.getMaxAura(), roll(entity, config.getMinAura(), config.getMaxAura())));
        existence.setAura(existence.getMaxAura());
        existence.markDirty();
    }

    private static double roll(LivingEntity entity, double min, double max) {
        return max <= min ? min : min + entity.getRandom().nextFloat() * (max - min);
    }

    /** Host: gives the entity the race through ManasCore's storage, with Tensura's part at once. */
    public static void setRace(LivingEntity entity, ManasRace race) {
        RaceAPI.getRaceFrom(entity).setRace(race);
        update(entity);
    }

    /**
     * Host: the evolution the entity's race allows now (the awakening one, else the harvest festival
     * one, once awakened; otherwise the default one), taken through ManasCore's storage; null if none.
     */
    public static ManasRace checkEvolution(LivingEntity entity) {
        RaceStorage storage = RaceAPI.getRaceFrom(entity);
        ManasRaceInstance instance = storage.getRace().orElse(null);
        if (instance == null || !(instance.getRace() instanceof DefaultRace race)) return null;
        ManasRace next = null;
        if (TensuraStorages.getExistenceFrom(entity).isAwakened()) {
            next = race.getAwakeningEvolution(instance, entity);
            if (next == null) next = race.getHarvestFestivalEvolution(instance, entity);
        }
        if (next == null) next = race.getDefaultEvolution(instance, entity);
        if (next == null || !storage.evolveRace(next)) return null;
        update(entity);
        return next;
    }
}

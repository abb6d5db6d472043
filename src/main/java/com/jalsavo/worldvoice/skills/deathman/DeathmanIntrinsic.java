/*
 * An intrinsic skill that costs no magicules to acquire and can never be slotted or toggled. It
 * can be interacted with only when the entity's Deathman race has reached the configured minimum
 * stage and the base Skill rules also allow it.
 */
package com.jalsavo.worldvoice.skills.deathman;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class DeathmanIntrinsic extends Skill {
    /**
     * Compared against the ordinal of the race's stage.
     */
    private final int minimumStage;
    public DeathmanIntrinsic(int minimumStage) { super(SkillType.INTRINSIC); this.minimumStage = minimumStage; }
    @Override public double getDefaultAcquiringMagiculeCost() { return 0.0; }
    @Override public boolean canBeSlotted(ManasSkillInstance skillInstance, LivingEntity entity, int mode) { return false; }
    @Override public boolean canBeToggled(ManasSkillInstance skillInstance, LivingEntity entity) { return false; }
    @Override public boolean canInteractSkill(ManasSkillInstance skillInstance, LivingEntity entity) {
        ManasRaceInstance race = DeathmanRuntime.find(entity);
        // Without a Deathman race instance this returns false; the base check is asked only after
        // the stage test passes.
        return race != null && ((DeathmanRace) race.getRace()).stage.ordinal() >= minimumStage && super.canInteractSkill(skillInstance, entity);
    }
    @Override public ResourceLocation getSkillIcon() {
        ResourceLocation id = getRegistryName();
        // Uses the registry path as the texture name, with a fixed fallback name when the skill
        // has no registry name.
        return ResourceLocation.fromNamespaceAndPath("worldvoice_skills", "textures/skill/" + (id == null ? "undead_constitution" : id.getPath()) + ".png");
    }
}

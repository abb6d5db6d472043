// Stand-in for Tensura's io.github.manasmods.tensura.entity.TensuraProjectile (the real mod is not available here).
package io.github.manasmods.tensura.entity;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** An entity a living owner releases, tied to the skill that made it; it moves itself (no physics). */
public abstract class TensuraProjectile extends Entity {
    private LivingEntity owner;
    private ManasSkillInstance skill;

    protected TensuraProjectile(Level level, LivingEntity owner, float width, float height) {
        super(level, width, height);
        this.owner = owner;
        this.noPhysics = true;
    }

    public LivingEntity getOwner() { return owner; }

    /** The skill instance that made it, or null. */
    public ManasSkillInstance getSkill() { return skill; }

    /** Ties it to the owner's skill: the given instance, else the owner's instance of that skill (the mode is the skill's business). */
    public void setSkill(LivingEntity owner, ManasSkillInstance instance, ManasSkill skill, int mode) {
        this.owner = owner;
        this.skill = instance != null || skill == null ? instance : SkillAPI.getSkillsFrom(owner).getSkill(skill).orElse(null);
    }
}

// Stand-in for Tensura's io.github.manasmods.tensura.ability.skill.Skill (the real mod is not available here).
package io.github.manasmods.tensura.ability.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

/** A Tensura skill: a ManasSkill of one type, with magicule costs. */
public abstract class Skill extends ManasSkill {
    private final SkillType type;

    protected Skill(SkillType type) { this.type = type; }

    public SkillType getType() { return type; }

    /** Magicules one use of the mode costs. */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0; }

    /** Magicules it costs to acquire the skill. */
    public double getDefaultAcquiringMagiculeCost() { return 0; }

    public enum SkillType {
        INTRINSIC, COMMON, EXTRA, UNIQUE, ULTIMATE
    }
}

// Stand-in for Tensura's io.github.manasmods.tensura.ability.skill.extra.HakiSkill (the real mod is not available here).
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

/** Haki: the pressure of a strong existence. Here only its push. */
public final class HakiSkill {
    private HakiSkill() { }

    /** Knocks the target away from the owner, a quarter block per tick for each point of strength. */
    public static void hakiPush(LivingEntity target, LivingEntity owner, ManasSkillInstance instance, int strength) {
        target.knockback(strength * 0.25, owner.getX() - target.getX(), owner.getZ() - target.getZ());
    }
}

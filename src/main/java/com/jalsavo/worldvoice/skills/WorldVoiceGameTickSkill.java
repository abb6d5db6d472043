/*
 * Defines the hook through which a skill runs its own logic on every game tick.
 */
package com.jalsavo.worldvoice.skills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

public interface WorldVoiceGameTickSkill {
    void onGameTick(ManasSkillInstance instance, LivingEntity owner);
}

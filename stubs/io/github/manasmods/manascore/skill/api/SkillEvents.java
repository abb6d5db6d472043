// Stand-in for ManasCore's io.github.manasmods.manascore.skill.api.SkillEvents (the real library is not available here).
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;

import net.minecraft.world.entity.LivingEntity;

public interface SkillEvents {
    /** Before a skill's tick; a false result skips that tick. */
    Event<SkillTickEvent> SKILL_PRE_TICK = EventFactory.createEventResult(SkillTickEvent.class);
    Event<SkillTickEvent> SKILL_POST_TICK = EventFactory.createEventResult(SkillTickEvent.class);

    @FunctionalInterface
    interface SkillTickEvent {
        EventResult tick(ManasSkillInstance instance, LivingEntity owner);
    }
}

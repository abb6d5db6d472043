/*
 * Drives per-tick skill logic for every living entity. Players come in through the player tick
 * event and all other living entities through the entity tick event, and both go through one
 * shared routine. That routine always updates presence sense, then on the server for live entities
 * runs each learned skill that implements the game-tick hook, wrapped in the ManasCore pre- and
 * post-tick events.
 */
package com.jalsavo.worldvoice.skills;

import com.jalsavo.worldvoice.skills.ability.WorldVoicePresenceSense;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = WorldVoiceSkillsMod.MOD_ID)
public final class WorldVoiceTickEvents {
    private WorldVoiceTickEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        tick(event.getEntity());
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Players are skipped here because the player tick handler already ticks them, which would
        // otherwise run their skills twice per tick.
        if (event.getEntity() instanceof LivingEntity living && !(living instanceof Player)) {
            tick(living);
        }
    }

    private static void tick(LivingEntity owner) {
        // Runs before the side and alive check, so presence sense updates on the client and for
        // dead entities too.
        WorldVoicePresenceSense.tick(owner);
        if (owner.level().isClientSide || !owner.isAlive()) {
            return;
        }
        Skills skills = SkillAPI.getSkillsFrom(owner);
        // Iterates over a copy, so a skill learned or removed during onGameTick cannot disturb
        // this loop.
        for (ManasSkillInstance instance : List.copyOf(skills.getLearnedSkills())) {
            if (!(instance.getSkill() instanceof WorldVoiceGameTickSkill ticking)) {
                continue;
            }
            // Skips an instance that is no longer the entity's current instance of that skill, for
            // example one replaced earlier in this loop, and any the owner cannot currently
            // interact with.
            if (skills.getSkill(instance.getSkill()).orElse(null) != instance || !instance.canInteractSkill(owner)) {
                continue;
            }
            // A false result from any pre-tick listener vetoes this tick for that skill, which
            // also skips the post-tick event and the dirty check.
            if (SkillEvents.SKILL_PRE_TICK.invoker().tick(instance, owner).isFalse()) {
                continue;
            }
            ticking.onGameTick(instance, owner);
            SkillEvents.SKILL_POST_TICK.invoker().tick(instance, owner);
            skills.checkAndMarkDirty(instance);
        }
    }
}

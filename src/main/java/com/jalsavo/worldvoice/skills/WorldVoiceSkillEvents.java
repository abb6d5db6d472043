/*
 * Routes NeoForge game events to the skill abilities: death taunts, cleanup of per-entity
 * transient skill state on death and respawn, enchantment level and tooltip changes, damage hooks
 * before and after damage, and explosion filtering. Each handler is a thin pass-through to a
 * static ability method, so the behaviour lives in those classes. The class only decides which
 * events are heard, their priority, and the order in which the damage-post consumers run.
 */
package com.jalsavo.worldvoice.skills;

import com.jalsavo.worldvoice.skills.ability.DuelistSkill;
import com.jalsavo.worldvoice.skills.ability.IncarnateSkill;
import com.jalsavo.worldvoice.skills.ability.LooterCut;
import com.jalsavo.worldvoice.skills.ability.LooterGildedEdge;
import com.jalsavo.worldvoice.skills.ability.ScapegoatDeathward;
import com.jalsavo.worldvoice.skills.ability.WisherSkill;
import com.jalsavo.worldvoice.skills.ability.WorldVoiceProjectileTargets;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

@EventBusSubscriber(modid = WorldVoiceSkillsMod.MOD_ID)
public final class WorldVoiceSkillEvents {
    private WorldVoiceSkillEvents() {
    }

    /**
     * LOWEST priority lets this run after handlers of higher priority on the same death event. Any
     * Throwable from building or sending the taunt is swallowed, so a failure there cannot disrupt
     * the rest of the event dispatch.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        try {
            if (event.getEntity() instanceof ServerPlayer player) {
                WorldVoiceSkillRuntime.sendDeathTaunt(player);
            }
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeathCleanup(LivingDeathEvent event) {
        // Transient state is cleared only when the death was not cancelled by an earlier handler,
        // so a death prevented elsewhere keeps the entity's state intact.
        if (!event.isCanceled()) {
            DuelistSkill.clearTransientState(event.getEntity());
            WisherSkill.clearTransientState(event.getEntity());
            IncarnateSkill.clearTransientState(event.getEntity());
            ScapegoatDeathward.clear(event.getEntity());
        }
    }

    /**
     * Respawn clears the same four kinds of state again, so a player starts the new life without
     * transient skill state regardless of what happened at death.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        DuelistSkill.clearTransientState(event.getEntity());
        WisherSkill.clearTransientState(event.getEntity());
        IncarnateSkill.clearTransientState(event.getEntity());
        ScapegoatDeathward.clear(event.getEntity());
    }

    /**
     * LOWEST priority runs this after higher-priority listeners have handled the enchantment level
     * query.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEnchantmentLevel(GetEnchantmentLevelEvent event) {
        LooterGildedEdge.enchantmentLevel(event);
    }

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        LooterGildedEdge.tooltip(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamagePre(LivingDamageEvent.Pre event) {
        LooterCut.beforeDamage(event);
    }

    /**
     * The three consumers run in this fixed order for each damage event: LooterCut first, then
     * Duelist, then Incarnate.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamagePost(LivingDamageEvent.Post event) {
        LooterCut.afterDamage(event);
        DuelistSkill.confirmDamage(event);
        IncarnateSkill.confirmDamage(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        WorldVoiceProjectileTargets.filterExplosion(event);
    }
}

/*
 * Routes game events into DeathmanRuntime and DeathmanSync: every tick, each player and each other
 * living entity is advanced and sent a heartbeat. Incoming damage and attacks mark combat,
 * pre-damage and death events go to the runtime, and runtime state is cleared after a death that
 * was not cancelled and on login, logout, dimension change and respawn.
 */
package com.jalsavo.worldvoice.skills.deathman;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "worldvoice_skills")
public final class DeathmanEvents {
    private DeathmanEvents() {
    }

    @SubscribeEvent
    public static void player(PlayerTickEvent.Post event) {
        DeathmanRuntime.tick(event.getEntity());
        DeathmanSync.heartbeat(event.getEntity());
    }

    @SubscribeEvent
    public static void entity(EntityTickEvent.Post event) {
        // Players are skipped because player() already ticks them, so each entity is advanced once
        // per tick.
        if (event.getEntity() instanceof LivingEntity e && !(e instanceof Player)) {
            DeathmanRuntime.tick(e);
            DeathmanSync.heartbeat(e);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void incoming(LivingIncomingDamageEvent event) {
        // Lowest priority means only damage that no earlier listener cancelled, such as
        // protection, marks combat: the victim with false, and a living attacker other than the
        // victim with true.
        if (event.isCanceled() || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0f) return;
        DeathmanRuntime.combat(event.getEntity(), false);
        if (event.getSource().getEntity() instanceof LivingEntity attacker && attacker != event.getEntity())
            DeathmanRuntime.combat(attacker, true);
    }

    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        if (!event.isCanceled()) DeathmanRuntime.combat(event.getEntity(), true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent.Pre event) {
        DeathmanRuntime.damage(event);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void death(LivingDeathEvent event) {
        DeathmanRuntime.anchor(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void deathCleanup(LivingDeathEvent event) {
        // Runs last and clears state only if the death went through, so a death cancelled by
        // earlier listeners keeps the runtime state.
        if (!event.isCanceled()) DeathmanRuntime.clear(event.getEntity());
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        DeathmanRuntime.clear(e.getEntity());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        DeathmanRuntime.clear(e.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        DeathmanRuntime.clear(e.getEntity());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        DeathmanRuntime.clear(e.getEntity());
    }
}

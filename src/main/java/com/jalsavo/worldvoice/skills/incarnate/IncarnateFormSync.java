/*
 * Publishes each living entity's Incarnate state from the server to that entity and to players
 * tracking it, and weakens knockback while Incarnate is ready. Players are handled through the
 * player tick and other living entities through the entity tick, on game ticks that are multiples
 * of 5. update builds flags (bit 1 active, bit 2 mastered) and a charge, compares them with the
 * last record sent for that entity in a weak map, and sends when something changed or, while
 * active, after 20 ticks. An entity that was never sent and is not active is skipped. When it
 * becomes inactive, one inactive payload is sent and then nothing more.
 */
package com.jalsavo.worldvoice.skills.incarnate;

import com.jalsavo.worldvoice.skills.ability.IncarnateSkill;
import com.jalsavo.worldvoice.skills.registry.WorldVoiceSkillRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Server-side publication of Incarnate form state to the owner and tracking players. */
@EventBusSubscriber(modid = "worldvoice_skills")
public final class IncarnateFormSync {
    private static final Map<LivingEntity, Sent> SENT = new WeakHashMap<>();

    public static Consumer<IncarnatePayload> clientReceiver = payload -> {};

    private IncarnateFormSync() {
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(IncarnatePayload.TYPE, IncarnatePayload.CODEC, (payload, context) -> {
            if (payload.valid()) context.enqueueWork(() -> clientReceiver.accept(payload));
        });
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void playerTick(PlayerTickEvent.Post event) {
        tick(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void entityTick(EntityTickEvent.Post event) {
        // Players are excluded here so each one is handled once, through playerTick.
        if (event.getEntity() instanceof LivingEntity living && !(living instanceof Player)) tick(living);
    }

    public static void tick(LivingEntity entity) {
        if (entity.level().isClientSide || entity.isRemoved()
                || Math.floorMod(entity.level().getGameTime(), 5) != 0) return;
        try {
            update(entity, SkillAPI.getSkillsFrom(entity).getSkill(WorldVoiceSkillRegistry.INCARNATE.get())
                .orElse(null), false);
        } catch (RuntimeException | LinkageError failure) {
            IncarnateSkill.log(failure);
        }
    }

    public static void update(LivingEntity entity, ManasSkillInstance instance, boolean immediate) {
        if (entity == null || entity.level().isClientSide || entity.isRemoved()) return;
        try {
            boolean active = IncarnateSkill.visible(instance, entity);
            // An inactive form always carries charge 0, which IncarnatePayload.valid requires.
            int charge = active ? IncarnateSkill.charge(IncarnateSkill.read(instance)) : 0;
            int flags = active ? 1 | (instance.isMastered(entity) ? 2 : 0) : 0;
            long now = entity.level().getGameTime();
            String dimension = entity.level().dimension().location().toString();
            Sent sent = SENT.get(entity);
            if (sent == null && !active) return;
            // Game time below the last send counts as a change, the same way the HUD sync treats
            // it.
            boolean changed = sent == null || sent.flags != flags || sent.charge != charge
                || !sent.dimension.equals(dimension) || now < sent.tick;
            // An unchanged inactive state is never resent, while an unchanged active one is resent
            // every 20 ticks. With the last send at 100, tick 115 returns and tick 120 sends,
            // which refreshes the client cache before its 60-tick timeout.
            if (!changed && (!active || now - sent.tick < 20L)) return;
            // Non-immediate updates with unchanged flags are throttled to one per 5 ticks.
            if (!immediate && sent != null && sent.flags == flags && dimension.equals(sent.dimension)
                    && now >= sent.tick && now - sent.tick < 5L) return;
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                    new IncarnatePayload(entity.level().dimension().location(), entity.getId(), entity.getUUID(), flags, charge));
            // The record stores what was just sent, and the next call compares against it.
            SENT.put(entity, new Sent(dimension, flags, charge, now));
        } catch (RuntimeException | LinkageError failure) {
            IncarnateSkill.log(failure);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void knockback(LivingKnockBackEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide || event.isCanceled()) return;
        try {
            ManasSkillInstance instance = SkillAPI.getSkillsFrom(target)
                .getSkill(WorldVoiceSkillRegistry.INCARNATE.get()).orElse(null);
            // Only a finite, positive strength is scaled, to 0.5 of itself when mastered or 0.65
            // otherwise, so a strength of 1.0 becomes 0.5 or 0.65. LOWEST priority means this runs
            // after other handlers have set the strength.
            if (IncarnateSkill.ready(instance, target) && Double.isFinite(event.getStrength()) && event.getStrength() > 0.0F) {
                event.setStrength(event.getStrength() * (instance.isMastered(target) ? 0.5F : 0.65F));
            }
        } catch (RuntimeException | LinkageError failure) {
            IncarnateSkill.log(failure);
        }
    }

    private record Sent(String dimension, int flags, int charge, long tick) {
    }
}

/*
 * Sends each owner's Deathman state to tracking players and the owner as a DeathmanPayload. update
 * derives the stage ordinal, window ticks, devil-protection ticks, guard and barrier percentage,
 * compares them with the last Sent record for that entity, and sends only on change, when forced,
 * or after 20 ticks. heartbeat runs an unforced update once per second, and on the client valid
 * payloads pass to clientReceiver through enqueueWork.
 */
package com.jalsavo.worldvoice.skills.deathman;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class DeathmanSync {
    private static final Map<LivingEntity, Sent> SENT = new WeakHashMap<>();
    /**
     * Does nothing until client code replaces it.
     */
    public static Consumer<DeathmanPayload> clientReceiver = p -> {
    };

    private DeathmanSync() {
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(DeathmanPayload.TYPE, DeathmanPayload.CODEC,
                (payload, context) -> receive(payload, context));
    }

    public static void heartbeat(LivingEntity owner) {
        if (!owner.level().isClientSide
                && Math.floorMod(owner.level().getGameTime(), 20) == 0) {
            update(owner, DeathmanRuntime.find(owner), false);
        }
    }

    // Sends the state to trackers when it changed, was forced, or a second has passed.
    public static void update(LivingEntity owner, ManasRaceInstance instance,
            boolean force) {
        if (owner == null || owner.level().isClientSide || owner.isRemoved()) return;
        try {
            // -1 stands for no usable race: dead, spectator or no instance.
            int stage = owner.isAlive() && !owner.isSpectator() && instance != null
                    ? DeathmanRuntime.stage(instance).ordinal() : -1;
            int remaining = stage < 0 ? 0
                    : DeathmanRuntime.remaining(instance, owner);
            // Devil-protection time is only queried from DEATHMAN (ordinal 2) upward.
            int devil = stage < 2 ? 0
                    : DeathmanDevilProtection.remaining(instance, owner);
            boolean guard = remaining > 0
                    && DeathmanRuntime.guarding(instance, owner);
            // Barrier as a percentage of max health, rounded up: 10 of 40 gives 25. The clamp
            // matches the quarter-health cap.
            int shield = stage < 0 ? 0
                    : (int) Math.ceil(100.0F * DeathmanRuntime.barrier(instance, owner)
                    / owner.getMaxHealth());
            shield = Math.max(0, Math.min(25, shield));
            long now = owner.level().getGameTime();
            // Absolute end ticks stay the same as remaining counts down, so a running window alone
            // does not count as a change.
            long end = remaining > 0 ? now + remaining : 0;
            long devilEnd = devil > 0 ? now + devil : 0;
            String dimension = owner.level().dimension().location().toString();
            var previous = SENT.get(owner);
            // An entity that never had a packet sent and has no race sends nothing.
            if (previous == null && stage < 0) return;
            boolean changed = previous == null || previous.stage != stage
                    || previous.end != end || previous.guard != guard
                    || previous.shield != shield || previous.devilEnd != devilEnd
                    || !previous.dimension.equals(dimension)
                    || now < previous.tick;
            // An unchanged -1 is not resent, so clients get one clearing packet.
            if (!changed && !force && (stage < 0
                    || now - previous.tick < 20)) return;
            var p = new DeathmanPayload(owner.level().dimension().location(),
                    owner.getId(), owner.getUUID(), stage, remaining, guard,
                    shield, devil);
            if (!p.valid()) return;
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(owner, p);
            // The record is stored only after a send, so an invalid payload is retried on the next
            // call.
            SENT.put(owner, new Sent(dimension, stage, end, guard, shield,
                    devilEnd, now));
        } catch (RuntimeException | LinkageError error) {
            DeathmanRuntime.log(error);
        }
    }

    private static void receive(DeathmanPayload p, IPayloadContext context) {
        if (p.valid()) {
            context.enqueueWork(() -> clientReceiver.accept(p));
        }
    }

    private record Sent(String dimension, int stage, long end, boolean guard,
                        int shield, long devilEnd, long tick) {
    }
}

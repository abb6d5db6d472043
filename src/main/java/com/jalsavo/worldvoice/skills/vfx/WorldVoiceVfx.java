/*
 * Registers the mod's play-to-client payloads and sends VfxPayload cues for server-side entities.
 * emit() checks the owner and optional target, builds a clamped payload with a normalised look
 * vector, and then rate-limits it through a per-owner Budget before sending. The limits are at
 * most eight cues per game tick and a cooldown for each family and cue pair. The cue goes either
 * to the owner alone or to players within 48 blocks. On receipt the client handler checks valid()
 * again and passes the payload to clientReceiver through enqueued work. stopPrivateAmbient sends
 * an aura with variant 8, which VfxTimeline treats as a clear, and lifts the aura and mark
 * cooldown flags.
 */
package com.jalsavo.worldvoice.skills.vfx;

import com.jalsavo.worldvoice.skills.deathman.DeathmanSync;
import com.jalsavo.worldvoice.skills.deathward.DeathwardSync;
import com.jalsavo.worldvoice.skills.hud.WorldVoiceHudSync;
import com.jalsavo.worldvoice.skills.incarnate.IncarnateFormSync;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Sends animation facts, never rendering instructions. Source entities are checked on the server
 * before anything reaches a client.
 */
@EventBusSubscriber(modid = "worldvoice_skills", bus = EventBusSubscriber.Bus.MOD)
public final class WorldVoiceVfx {
    /**
     * Family numbers index Budget slots as family * 7 + cue. FAMILIES sizes those arrays and
     * bounds VfxPayload.valid().
     */
    public static final int GUIDE = 0;
    public static final int SCAPEGOAT = 1;
    public static final int MUTE_BELL = 2;
    public static final int MILIM = 3;
    public static final int WITNESS = 4;
    public static final int CROWN = 5;
    public static final int AVENGER = 6;
    public static final int LOOTER = 7;
    public static final int PARANOIA = 8;
    public static final int WISHER = 9;
    public static final int DUELIST = 10;
    public static final int INCARNATE = 11;
    public static final int FAMILIES = 12;

    /**
     * These seven cue numbers, 0 to 6, match the literal 7 used in valid(), in the Budget array
     * sizes and in the slot formula.
     */
    public static final int CAST = 0;
    public static final int BURST = 1;
    public static final int GUARD = 2;
    public static final int AURA = 3;
    public static final int LINK = 4;
    public static final int MARK = 5;
    public static final int TRAVEL = 6;

    /**
     * Per-owner send state. The dimension and tick fields detect a change of dimension or a game
     * clock that moved backwards. sent counts cues in the current tick, and until and used hold
     * each slot's cooldown.
     */
    private static final class Budget {
        String dimension = "";
        long tick = Long.MIN_VALUE;
        int sent;
        long[] until = new long[FAMILIES * 7];
        boolean[] used = new boolean[FAMILIES * 7];
    }

    /**
     * Weak keys let an owner's budget be collected once nothing else references that entity.
     */
    private static final Map<LivingEntity, Budget> BUDGETS = new WeakHashMap<>();
    private static final System.Logger LOGGER = System.getLogger(WorldVoiceVfx.class.getName());
    /**
     * System.nanoTime deadline before which further warnings are suppressed. Zero means nothing
     * has been logged yet.
     */
    private static long nextLog;

    /**
     * Does nothing by default, so received cues are discarded until this is replaced.
     */
    public static Consumer<VfxPayload> clientReceiver = payload -> {
    };

    private WorldVoiceVfx() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("9");
        DeathmanSync.register(registrar);
        DeathwardSync.register(registrar);
        IncarnateFormSync.register(registrar);
        WorldVoiceHudSync.register(registrar);
        registrar.playToClient(
                VfxPayload.TYPE,
                VfxPayload.CODEC,
                (VfxPayload payload, IPayloadContext context) -> {
                    // The payload is checked again because decoded bytes can hold values that the
                    // server-side checks would have refused.
                    if (payload.valid()) {
                        context.enqueueWork(() -> clientReceiver.accept(payload));
                    }
                }
        );
    }

    public static void emit(LivingEntity owner, LivingEntity target, int family, int cue,
                            int variant, double radius, boolean privateCue) {
        try {
        // A private cue needs a ServerPlayer owner because it is cast to one when sent further
        // down.
        if (owner == null || owner.isRemoved() || !(owner.level() instanceof ServerLevel level)
                || level.isClientSide
                || privateCue && !(owner instanceof ServerPlayer)
                || !Double.isFinite(radius) || radius <= 0.0 || family < 0 || family >= FAMILIES || cue < 0 || cue >= 7) {
            return;
        }
        // A target must be in the same level, within 32 blocks (1024 squared) and visible to the
        // owner, otherwise the whole cue is dropped.
        if (target != null
                && (target.isRemoved()
                || target.level() != level
                || owner.position().distanceToSqr(target.position()) > 32 * 32.0
                || !owner.hasLineOfSight(target))) {
            return;
        }
        // A MARK with a target is centred on the target, and every other cue on the owner. The
        // entity id and UUID in the payload follow this actor.
        LivingEntity actor = cue == MARK && target != null ? target : owner;
        Vec3 actorPosition = actor.position();
        Vec3 look = owner.getLookAngle(), end = target == null ? actorPosition : target.position();
        double lookLength = look.lengthSqr();
        // Normalises the look vector. For example (0,0,2), with squared length 4, is scaled by 0.5
        // to (0,0,1). A degenerate or non-finite vector becomes (0,0,1), so valid()'s length
        // checks pass.
        look = Double.isFinite(lookLength) && lookLength > 1.0e-6 ? look.scale(1.0 / Math.sqrt(lookLength)) : new Vec3(0, 0, 1);
        // Clamping the variant to 0..8 and the radius to 0.15..18 means valid() can only fail on
        // the remaining checks, such as coordinates beyond 3e7.
        VfxPayload payload = new VfxPayload(family, cue, Math.max(0, Math.min(8, variant)),
                level.dimension().location(), actorPosition, look, end,
                (float) Math.max(0.15, Math.min(18.0, radius)), actor.getId(), actor.getUUID());
        if (!payload.valid()) return;
        Budget budget = BUDGETS.computeIfAbsent(owner, ignored -> new Budget());
        long tick = level.getGameTime();
        String dimension = level.dimension().location().toString();
        // Starting the cooldown arrays afresh means deadlines stored under another dimension or a
        // later game time cannot block new cues.
        if (!dimension.equals(budget.dimension) || tick < budget.tick) {
            budget.until = new long[FAMILIES * 7];
            budget.used = new boolean[FAMILIES * 7];
            budget.dimension = dimension;
        }
        if (budget.tick != tick) {
            budget.tick = tick;
            budget.sent = 0;
        }
        int slot = family * 7 + cue;
        // Cooldowns in ticks. Example: an aura sent at tick 100 sets its slot's deadline to 116,
        // so the same family's aura is refused through tick 115 and allowed at 116.
        int minimumTicks = cue == AURA ? 16 : cue == MARK ? 10 : cue == GUARD ? 6 : cue == LINK ? 3 : 4;
        // The eight-per-tick count covers every family and cue for this owner together.
        if (budget.sent >= 8 || budget.used[slot] && tick < budget.until[slot]) return;
        budget.sent++;
        budget.used[slot] = true;
        // Saturates instead of letting tick plus cooldown overflow.
        budget.until[slot] = tick > Long.MAX_VALUE - minimumTicks ? Long.MAX_VALUE : tick + minimumTicks;
        if (privateCue) {
            PacketDistributor.sendToPlayer((ServerPlayer) owner, payload);
        } else {
            // Goes to players within 48 blocks of the actor in this level. The null argument
            // excludes no player.
            PacketDistributor.sendToPlayersNear(
                level,
                null,
                actorPosition.x,
                actorPosition.y,
                actorPosition.z,
                48.0,
                payload
            );
        }
        } catch (RuntimeException | LinkageError error) {
            long now = System.nanoTime();
            // Comparing the difference with zero orders the two times correctly even if nanoTime
            // values wrap. This limits the warning to one a minute.
            if (nextLog == 0 || now - nextLog >= 0) {
                nextLog = now + 60_000_000_000L;
                LOGGER.log(System.Logger.Level.WARNING,
                        "World Voice could not send an animation; combat continues.", error);
            }
        }
    }

    /** Tells a player's client to drop its aura and mark cues for one family. */
    public static void stopPrivateAmbient(LivingEntity owner, int family) {
        // Only a ServerPlayer on a server level can receive the stop cue.
        if (family < 0 || family >= FAMILIES
                || !(owner instanceof ServerPlayer player)
                || !(owner.level() instanceof ServerLevel level)
                || level.isClientSide) {
            return;
        }
        try {
            // The unit look vector, the end equal to the origin and a radius of 1.0 exist so the
            // payload passes valid(). Only family, cue 8-variant and actor matter to the receiver.
            VfxPayload stop = new VfxPayload(family, AURA, 8, level.dimension().location(),
                    owner.position(), new Vec3(0, 0, 1), owner.position(), 1.0F, owner.getId(),
                    owner.getUUID());
            if (stop.valid()) PacketDistributor.sendToPlayer(player, stop);
            Budget budget = BUDGETS.get(owner);
            if (budget != null) {
                // Clearing these flags lets the next aura or mark for this family send at once
                // instead of waiting out its cooldown. The per-tick count is left unchanged.
                budget.used[family * 7 + AURA] = false;
                budget.used[family * 7 + MARK] = false;
            }
        } catch (RuntimeException | LinkageError error) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "Could not clear World Voice ambient visuals.", error);
        }
    }
}

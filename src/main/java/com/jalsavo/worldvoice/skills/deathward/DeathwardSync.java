/*
 * Runs on the server, checking each living entity every fifth game tick. It sends a
 * DeathwardPayload to tracking players and the owner only when its Deathward state changes, or as
 * a heartbeat while active. SENT remembers the last snapshot per entity and is weakly keyed, so
 * unloaded entities can be collected; update compares against it to decide whether to send. On the
 * client, received packets are handed to clientReceiver on the main thread.
 */
package com.jalsavo.worldvoice.skills.deathward;

import com.jalsavo.worldvoice.skills.ability.ScapegoatDeathward;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

// Sends Deathward state to tracking players on change, and as a 20-tick heartbeat while active.
@EventBusSubscriber(modid = "worldvoice_skills")
public final class DeathwardSync {
    private record Sent(String dimension, long end, long tick, boolean active) {}
    private static final Map<LivingEntity, Sent> SENT = new WeakHashMap<>();
    /**
     * Defaults to a no-op, so packets that arrive before a client handler is installed are
     * dropped.
     */
    public static Consumer<DeathwardPayload> clientReceiver = p -> {};
    private DeathwardSync() {}
    /**
     * The client re-checks validity and defers the handler through enqueueWork, which moves it off
     * the network thread.
     */
    public static void register(PayloadRegistrar registrar) { registrar.playToClient(DeathwardPayload.TYPE, DeathwardPayload.CODEC, (p, context) -> { if (p.valid()) context.enqueueWork(() -> clientReceiver.accept(p)); }); }
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void player(PlayerTickEvent.Post event) { tick(event.getEntity()); }
    /**
     * Players are excluded here because the player tick hook already covers them, so no entity is
     * updated twice per tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void entity(EntityTickEvent.Post event) { if (event.getEntity() instanceof LivingEntity e && !(e instanceof Player)) tick(e); }

    public static void tick(LivingEntity owner) {
        // Because checks run on multiples of 5 game ticks, a 20-tick heartbeat fires on the fourth
        // check after a send.
        if (owner.level().isClientSide || Math.floorMod(owner.level().getGameTime(), 5L) != 0L) return;
        update(owner, ScapegoatDeathward.find(owner), false);
    }
    // Packet emission is only heartbeat/change traffic. Dimension travels with every packet.
    public static void update(LivingEntity owner, ManasSkillInstance instance, boolean force) {
        if (owner == null || owner.level().isClientSide() || owner.isRemoved()) return;
        try {
            int remaining = owner.isAlive() && ScapegoatDeathward.active(instance, owner) ? ScapegoatDeathward.remaining(instance, owner) : 0;
            boolean active = remaining > 0;
            long now = owner.level().getGameTime(), end = active ? ScapegoatDeathward.read(instance).getLong(ScapegoatDeathward.END) : 0L;
            String dimension = owner.level().dimension().location().toString();
            Sent prior = SENT.get(owner);
            // An entity that was never sent and is inactive produces no traffic at all.
            if (prior == null && !active) { return; }
            // Activation, final inactive state, reset, dimension, changed metadata, or 20-tick active heartbeat only.
            boolean changed = prior == null || prior.active != active || prior.end != end || !dimension.equals(prior.dimension) || now < prior.tick;
            // Example: an active send at tick 100; the checks at 105, 110 and 115 return, and the
            // check at 120 resends. Once an inactive state has been sent, later inactive checks
            // return here.
            if (!changed && (!active || now - prior.tick < 20L)) return;
            // An inactive snapshot goes out with remaining and duration both 0, the clear form
            // that DeathwardPayload.valid accepts.
            DeathwardPayload outgoing = new DeathwardPayload(owner.level().dimension().location(), owner.getId(),
                    owner.getUUID(), remaining, active ? ScapegoatDeathward.duration(instance) : 0);
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(owner, outgoing);
            // This is recorded only after sending, so if the send throws, the prior snapshot stays
            // and the next check compares against it again.
            SENT.put(owner, new Sent(dimension, end, now, active));
        } catch (RuntimeException | LinkageError ex) { ScapegoatDeathward.log(ex); }
    }
}

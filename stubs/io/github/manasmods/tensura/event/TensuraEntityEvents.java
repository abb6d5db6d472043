// Stand-in for Tensura's io.github.manasmods.tensura.event.TensuraEntityEvents (the real mod is not available here).
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.storage.player.WarpPoint;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public interface TensuraEntityEvents {
    /** Before an entity teleports itself or a target: a false result stops it, the destination may be changed. */
    Event<InstantTransmission> INSTANT_TRANSMISSION_EVENT = EventFactory.createEventResult(InstantTransmission.class);

    @FunctionalInterface
    interface InstantTransmission {
        EventResult transmission(LivingEntity entity, LivingEntity target, Changeable<Vec3> destination, WarpPoint.TransmissionType type);
    }
}

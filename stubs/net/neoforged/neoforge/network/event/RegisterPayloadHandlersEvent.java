// Stand-in for NeoForge's net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent (the real mod loader is not available here).
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Posted on the mod bus once at start: the moment payload types are registered. */
public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    /** Both sides are one host with the same registrations, so the version always matches and is not negotiated. */
    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(); }
}

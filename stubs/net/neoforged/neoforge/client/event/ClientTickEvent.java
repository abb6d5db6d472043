// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientTickEvent (the real mod loader is not available here).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus around each client tick. */
public abstract class ClientTickEvent extends Event {
    /** After the client ticked. */
    public static class Post extends ClientTickEvent {
    }
}

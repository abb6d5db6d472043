// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge (the real mod loader is not available here).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** The game event bus, a real net.neoforged bus. */
public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() { }
}

// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent (the real mod loader is not available here).
package net.neoforged.fml.event.lifecycle;

/** Posted on the mod bus once, when a client starts, after registration. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
}

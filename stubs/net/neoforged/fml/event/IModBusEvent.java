// Stand-in for FML's net.neoforged.fml.event.IModBusEvent (the real mod loader is not available here).
package net.neoforged.fml.event;

/** Marks events posted on a mod's bus; the mod bus refuses listeners for any other event. */
public interface IModBusEvent {
}

// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadHandler (the real mod loader is not available here).
package net.neoforged.neoforge.network.handling;

/** Handles a received, decoded payload. */
@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}

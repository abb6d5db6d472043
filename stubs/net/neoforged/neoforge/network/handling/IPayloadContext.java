// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext (the real mod loader is not available here).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

/** What a payload handler is given; the receiving side of the host supplies it. */
@FunctionalInterface
public interface IPayloadContext {
    /** Runs the work on the receiving side's main thread. */
    CompletableFuture<Void> enqueueWork(Runnable work);
}

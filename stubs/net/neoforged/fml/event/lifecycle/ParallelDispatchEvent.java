// Stand-in for FML's net.neoforged.fml.event.lifecycle.ParallelDispatchEvent (the real mod loader is not available here).
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** A setup event; the host dispatches it on one thread, so work enqueued here runs at once on that thread. */
public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}

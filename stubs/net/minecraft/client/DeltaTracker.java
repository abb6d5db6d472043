// Stand-in for Minecraft's net.minecraft.client.DeltaTracker (the real game is not available here).
package net.minecraft.client;

/** The fraction of a tick that has passed when a frame is drawn. */
@FunctionalInterface
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}

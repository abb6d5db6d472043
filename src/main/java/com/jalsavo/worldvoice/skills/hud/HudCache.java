package com.jalsavo.worldvoice.skills.hud;

import java.util.List;

// Client-side HUD rows; cleared when the world or player changes, or after 60 ticks without an update.
public final class HudCache {
    private Object world, player;
    private long received;
    private List<HudEntry> rows = List.of();

    public void bind(Object currentWorld, Object currentPlayer) {
        // Compares by identity. A new or null world or player drops any rows received for the
        // previous one.
        if (world != currentWorld || player != currentPlayer || currentWorld == null || currentPlayer == null) rows = List.of();
        world = currentWorld;
        player = currentPlayer;
    }
    // Accept only while a client world/player pair exists; heartbeats refresh the bounded timeout.
    public void accept(List<HudEntry> values, long tick) {
        // Packets arriving without a bound world and player are ignored.
        if (world == null || player == null) return;
        rows = List.copyOf(values);
        received = tick;
    }
    /**
     * Rows are cleared if the clock moved backwards or 60 ticks passed since the last update.
     */
    public List<HudEntry> rows(long tick) { if (tick < received || tick - received >= 60L) rows = List.of(); return rows; }
}

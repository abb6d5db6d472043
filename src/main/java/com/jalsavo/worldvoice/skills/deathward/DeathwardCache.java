package com.jalsavo.worldvoice.skills.deathward;

import java.util.LinkedHashMap;
import java.util.List;

// Bounded client replica of Deathward packets. Invalid packets are dropped and entries age by local ticks.
public final class DeathwardCache {
    public record Entry(DeathwardPayload payload, long received) {}

    private final LinkedHashMap<Integer, Entry> entries = new LinkedHashMap<>();
    private long tick;

    public void accept(DeathwardPayload p) {
        // Invalid packets never reach the map, so every stored entry passed valid().
        if (!p.valid()) return;
        if (p.remaining() == 0) {
            // A zero-remaining packet clears the entry only when the UUID matches. A clear meant
            // for a recycled network id leaves the newer entity's entry in place.
            entries.computeIfPresent(p.entityId(), (id, old) -> old.payload.entityUuid().equals(p.entityUuid()) ? null : old);
            return;
        }
        // Removing before put moves the key to the end of insertion order, so the overflow loop
        // below evicts the least recently refreshed entry.
        entries.remove(p.entityId());
        entries.put(p.entityId(), new Entry(p, tick));
        while (entries.size() > 128) entries.remove(entries.keySet().iterator().next());
    }
    /**
     * Result is in ticks and never below zero. For example, remaining 100 received at tick 10,
     * read at tick 30 with partial 0.5, gives 79.5.
     */
    public double remaining(Entry e, double partial) { return Math.max(0.0, e.payload.remaining() - (tick - e.received) - partial); }
    public double age(Entry e, double partial) { return e.payload.duration() - remaining(e, partial); }
    // Entries expire after 60 local ticks without a refresh or once their remaining time runs out.
    public void tick() { tick++; entries.values().removeIf(e -> tick - e.received >= 60 || remaining(e, 0) <= 0.0D); }
    /**
     * Returns a copy, so callers can iterate it while tick() removes entries.
     */
    public List<Entry> entries() { return List.copyOf(entries.values()); }
    public void clear() { entries.clear(); tick = 0L; }
}

/*
 * Keeps the latest payload per entity id, stamped with a local tick counter, so a reader can
 * estimate how much time each payload has left between updates. accept stores, replaces or removes
 * payloads; tick advances the counter and drops entries not refreshed within 60 ticks. The
 * remaining, devilRemaining and age methods subtract the elapsed ticks plus a partial-tick
 * fraction from the payload's own counts.
 */
package com.jalsavo.worldvoice.skills.deathman;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public final class DeathmanCache {
    public record Entry(DeathmanPayload payload, long received) {
    }

    /**
     * Insertion order makes the eldest key the first one evicted once more than 128 entries are
     * held; replacing an existing key keeps its old position.
     */
    private final LinkedHashMap<Integer, Entry> entries = new LinkedHashMap<>();
    private long clock;

    public void accept(DeathmanPayload payload) {
        if (payload == null || !payload.valid()) return;
        Entry old = entries.get(payload.entityId());
        // A negative stage means removal, but only when the UUID matches, so a removal meant for
        // an earlier entity with the same id leaves a newer entry alone.
        if (payload.stage() < 0) {
            if (old != null && old.payload.entityUuid().equals(payload.entityUuid())) entries.remove(payload.entityId());
            return;
        }
        entries.put(payload.entityId(), new Entry(payload, clock));
        while (entries.size() > 128) entries.remove(entries.keySet().iterator().next());
    }

    public Entry get(int id, UUID uuid) {
        Entry e = entries.get(id);
        return e != null && e.payload.entityUuid().equals(uuid) ? e : null;
    }

    public List<Entry> entries() {
        return List.copyOf(entries.values());
    }

    public double remaining(Entry e, double partial) {
        // Example: a payload with remaining 100 received at counter 10, read at counter 30 with
        // partial 0.5, gives 100 - 20 - 0.5 = 79.5, and the result never drops below 0.
        return Math.max(0, e.payload.remaining() - (clock - e.received) - partial);
    }

    public double devilRemaining(Entry e, double partial) {
        return Math.max(0, e.payload.devil() - (clock - e.received) - partial);
    }

    public double age(Entry e, double partial) {
        return e.payload.remaining() > 0 ? DeathmanRuntime.DURATION - remaining(e, partial) : 0;
    }

    public void tick() {
        clock++;
        entries.values().removeIf(e -> clock - e.received > 60);
    }

    public void clear() {
        entries.clear();
        clock = 0;
    }
}

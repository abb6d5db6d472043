/*
 * Keeps the Incarnate payloads a client received, for up to 128 entities keyed by network id. Each
 * lookup also checks the UUID, so a reused id never returns another entity's form. A private
 * counter advanced by tick dates the entries, and entries not refreshed within 60 ticks expire.
 */
package com.jalsavo.worldvoice.skills.incarnate;

import java.util.LinkedHashMap;
import java.util.UUID;

/** Bounded client memory of received forms with per-entity timeout. */
public final class IncarnateFormCache {
    private final LinkedHashMap<Integer, Entry> forms = new LinkedHashMap<>();
    private long tick;

    public void accept(IncarnatePayload payload) {
        if (!payload.valid()) return;
        if (!payload.active()) {
            forms.computeIfPresent(payload.entityId(), (id, old) ->
                old.payload.entityUuid().equals(payload.entityUuid()) ? null : old);
            return;
        }
        Entry old = forms.remove(payload.entityId());
        // A refresh for the same UUID keeps the old born value, so the fade-in does not restart.
        // Removing before putting moves the id to the end of insertion order, so the eviction loop
        // drops the least recently refreshed entry.
        long born = old != null && old.payload.entityUuid().equals(payload.entityUuid()) ? old.born : tick;
        forms.put(payload.entityId(), new Entry(payload, tick, born));
        while (forms.size() > 128) forms.remove(forms.keySet().iterator().next());
    }

    public Entry get(int id, UUID uuid) {
        Entry entry = forms.get(id);
        return entry == null || !entry.payload.entityUuid().equals(uuid) || tick - entry.received >= 60L
            ? null : entry;
    }

    public float materialization(Entry entry) {
        // Example: born at 10 and tick 13 gives 4 / 8 = 0.5, and the value reaches 1 after 8
        // ticks.
        return Math.min(1.0F, (tick - entry.born + 1L) / 8.0F);
    }

    public void tick() {
        tick += 1L;
        forms.values().removeIf(entry -> tick - entry.received >= 60L);
    }

    public void clear() {
        forms.clear();
        tick = 0L;
    }

    public int size() {
        return forms.size();
    }

    public record Entry(IncarnatePayload payload, long received, long born) {
    }
}

/*
 * Keeps an ordered list of active cues, oldest first because add() always appends. tick() ages
 * each cue and drops it once its age reaches the duration VfxGeometry gives for its family, cue
 * and variant. add() applies its rules in order: an aura with variant 8 acts as a clear, an aura
 * or mark replaces the matching one, each actor may hold six cues, and a total limit evicts the
 * oldest aura or mark before anything else. entries() returns a copy of the list, so callers
 * cannot change its membership, but the Entry objects inside it are shared.
 */
package com.jalsavo.worldvoice.skills.vfx;

import java.util.ArrayList;
import java.util.List;

/** Bounded timeline of active cues. Capacity and duplicate rules limit how many cues stay active. */
public final class VfxTimeline {
    /**
     * Hard ceiling on active cues, whatever maximum the caller configures.
     */
    public static final int MAX_ACTIVE = 24;

    private final List<Entry> entries = new ArrayList<>();

    public final static class Entry {
        public final VfxPayload payload;

        /**
         * Counts completed ticks. tick() raises it and compares it with the cue's duration.
         */
        public int age;

        Entry(VfxPayload payload) {
            this.payload = payload;
        }
    }

    public List<Entry> entries() {
        return List.copyOf(entries);
    }

    public void clear() {
        entries.clear();
    }

    public void tick() {
        // Pre-increment means a cue lasting 3 ticks reaches ages 1, 2 and 3 and is removed on its
        // third tick.
        entries.removeIf(entry -> ++entry.age >= VfxGeometry.duration(entry.payload.family(), entry.payload.cue(), entry.payload.variant()));
    }

    public void add(VfxPayload payload, int configuredMaximum) {
        // Invalid payloads are dropped without any effect on the list.
        if (!payload.valid()) return;
        // Variant 8 on an aura cue clears the family's aura and mark cues instead of adding one.
        if (payload.cue() == WorldVoiceVfx.AURA && payload.variant() == 8) {
            entries.removeIf(entry -> entry.payload.family() == payload.family()
                    && (entry.payload.cue() == WorldVoiceVfx.AURA || entry.payload.cue() == WorldVoiceVfx.MARK));
            return;
        }
        // Example: configuredMaximum 0 gives a limit of 1, and 100 gives 24.
        int limit = Math.max(1, Math.min(MAX_ACTIVE, configuredMaximum));
        // A new aura or mark replaces the one with the same family, cue and actor, so repeated
        // ambient sends restart at age 0 instead of stacking.
        if (payload.cue() == WorldVoiceVfx.AURA || payload.cue() == WorldVoiceVfx.MARK) {
            entries.removeIf(entry -> same(entry.payload, payload));
        }
        long sameActor = entries.stream()
                .filter(entry -> entry.payload.entityUuid().equals(payload.entityUuid()))
                .count();
        // At six or more cues for this actor, its oldest cue is removed first. For an incoming
        // aura or mark only the actor's oldest aura or mark may go, and if it has none the
        // incoming cue is discarded.
        if (sameActor >= 6) {
            boolean lightweightIncoming = payload.cue() == WorldVoiceVfx.AURA || payload.cue() == WorldVoiceVfx.MARK;
            int actorIndex = -1;
            for (int index = 0; index < entries.size(); index++) {
                VfxPayload existing = entries.get(index).payload;
                if (existing.entityUuid().equals(payload.entityUuid())
                        && (!lightweightIncoming
                        || existing.cue() == WorldVoiceVfx.AURA
                        || existing.cue() == WorldVoiceVfx.MARK)) {
                    actorIndex = index;
                    break;
                }
            }
            if (actorIndex < 0) return;
            entries.remove(actorIndex);
        }
        // Loops until there is room. The oldest aura or mark is evicted first. If there is none,
        // an incoming aura or mark is dropped, and any other cue evicts index 0, the oldest entry.
        // With 24 bursts active, a new burst replaces the oldest burst and a new aura is
        // discarded.
        while (entries.size() >= limit) {
            int quietIndex = -1;
            for (int index = 0; index < entries.size(); index++) {
                if (entries.get(index).payload.cue() == WorldVoiceVfx.AURA
                        || entries.get(index).payload.cue() == WorldVoiceVfx.MARK) {
                    quietIndex = index;
                    break;
                }
            }
            if (quietIndex < 0 && (payload.cue() == WorldVoiceVfx.AURA || payload.cue() == WorldVoiceVfx.MARK)) return;
            entries.remove(quietIndex < 0 ? 0 : quietIndex);
        }
        entries.add(new Entry(payload));
    }

    /**
     * Ignores variant, so an aura of another variant still replaces the existing one.
     */
    private static boolean same(VfxPayload first, VfxPayload second) {
        return first.family() == second.family()
                && first.cue() == second.cue()
                && first.entityUuid().equals(second.entityUuid());
    }
}

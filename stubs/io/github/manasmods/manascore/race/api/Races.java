// Stand-in for ManasCore's io.github.manasmods.manascore.race.api.Races (the real library is not available here).
package io.github.manasmods.manascore.race.api;

import java.util.Optional;

/** An entity's race, if it has one. */
public interface Races {
    Optional<ManasRaceInstance> getRace();

    /** Syncs the instance if it was marked dirty. */
    void checkAndMarkDirty(ManasRaceInstance instance);
}

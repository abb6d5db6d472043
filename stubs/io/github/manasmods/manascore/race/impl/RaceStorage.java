// Stand-in for ManasCore's io.github.manasmods.manascore.race.impl.RaceStorage (the real library is not available here).
package io.github.manasmods.manascore.race.impl;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.Races;

import java.lang.ref.WeakReference;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;

/** One entity's race, and the actions that call the race hooks. */
public class RaceStorage implements Races {
    private final WeakReference<LivingEntity> owner;
    private ManasRaceInstance race;
    private int ticks;
    private int syncs;

    public RaceStorage(LivingEntity owner) { this.owner = new WeakReference<>(owner); }

    @Override
    public Optional<ManasRaceInstance> getRace() { return Optional.ofNullable(race); }

    @Override
    public void checkAndMarkDirty(ManasRaceInstance instance) {
        if (instance.isDirty()) {
            instance.resetDirty();
            syncs++;
        }
    }

    /** How many dirty instances were synced so far. */
    public int getSyncCount() { return syncs; }

    /** Replaces the race with a fresh instance of the given one, then calls onRaceSet. */
    public void setRace(ManasRace newRace) {
        ManasRaceInstance instance = newRace.createDefaultInstance();
        race = instance;
        newRace.onRaceSet(instance, owner.get());
        instance.markDirty();
        checkAndMarkDirty(instance);
    }

    /**
     * The new instance carries a copy of the old one's tag (what the race kept counts on); the current
     * race's onRaceEvolution sees it, then it replaces the old one.
     */
    public boolean evolveRace(ManasRace newRace) {
        ManasRaceInstance old = race;
        if (old == null) return false;
        ManasRaceInstance instance = newRace.createDefaultInstance();
        if (old.getTag() != null) instance.setTag(old.getTag().copy());
        old.getRace().onRaceEvolution(old, owner.get(), instance);
        race = instance;
        instance.markDirty();
        checkAndMarkDirty(instance);
        return true;
    }

    /** Uses the race ability when the race allows it and it is off cooldown. */
    public boolean activateAbility() {
        ManasRaceInstance instance = race;
        LivingEntity entity = owner.get();
        if (instance == null || instance.isOnCooldown() || !instance.getRace().canActivateAbility(instance, entity)) return false;
        instance.getRace().onActivateAbility(instance, entity);
        checkAndMarkDirty(instance);
        return true;
    }

    /** One owner tick: every 20th tick a second comes off the ability cooldown. */
    public void tick() {
        if (race == null || ++ticks % 20 != 0) return;
        race.decreaseCooldown();
        checkAndMarkDirty(race);
    }
}

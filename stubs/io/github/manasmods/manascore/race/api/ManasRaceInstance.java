// Stand-in for ManasCore's io.github.manasmods.manascore.race.api.ManasRaceInstance (the real library is not available here).
package io.github.manasmods.manascore.race.api;

import net.minecraft.nbt.CompoundTag;

/** An entity's race: tag and ability cooldown in seconds. */
public class ManasRaceInstance {
    private final ManasRace race;
    private CompoundTag tag;
    private int cooldown;
    private boolean dirty;

    public ManasRaceInstance(ManasRace race) { this.race = race; }

    public ManasRace getRace() { return race; }

    /** Null until getOrCreateTag is first called. */
    public CompoundTag getTag() { return tag; }

    public void setTag(CompoundTag tag) { this.tag = tag; }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public int getCooldown() { return cooldown; }
    public boolean isOnCooldown() { return cooldown > 0; }

    public void setCooldown(int seconds) {
        cooldown = Math.max(0, seconds);
        markDirty();
    }

    /** One second of the ability cooldown passes. */
    public void decreaseCooldown() {
        if (cooldown > 0) setCooldown(cooldown - 1);
    }

    public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
    public void resetDirty() { dirty = false; }
}

// Stand-in for ManasCore's io.github.manasmods.manascore.skill.api.ManasSkillInstance (the real library is not available here).
package io.github.manasmods.manascore.skill.api;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/** One entity's copy of a skill: tag, toggle, per-mode cooldowns (seconds), mastery, selected mode. */
public class ManasSkillInstance {
    private final ManasSkill skill;
    private final Map<Integer, Integer> coolDowns = new HashMap<>();
    private CompoundTag tag;
    private boolean toggled;
    private double mastery;
    private int mode;
    private boolean dirty;

    public ManasSkillInstance(ManasSkill skill) { this.skill = skill; }

    public ManasSkill getSkill() { return skill; }

    /** Null until getOrCreateTag is first called. */
    public CompoundTag getTag() { return tag; }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public boolean isToggled() { return toggled; }

    public void setToggled(boolean toggled) {
        this.toggled = toggled;
        markDirty();
    }

    public void setCoolDown(int seconds, int mode) {
        if (seconds > 0) coolDowns.put(mode, seconds);
        else coolDowns.remove(mode);
        markDirty();
    }

    public int getCoolDown(int mode) { return coolDowns.getOrDefault(mode, 0); }
    public boolean onCoolDown(int mode) { return getCoolDown(mode) > 0; }

    /** One second passes for every mode's cooldown. */
    public void decreaseCoolDowns() {
        if (coolDowns.isEmpty()) return;
        coolDowns.replaceAll((m, seconds) -> seconds - 1);
        coolDowns.values().removeIf(seconds -> seconds <= 0);
        markDirty();
    }

    public int getMastery() { return (int) mastery; }
    public boolean isMastered(LivingEntity entity) { return getMastery() >= skill.getMaxMastery(); }

    /** Adds mastery up to the maximum; reaching it calls onSkillMastered once. */
    public void addMasteryPoint(LivingEntity entity, double points) {
        if (isMastered(entity)) return;
        mastery = Math.max(0, Math.min(skill.getMaxMastery(), mastery + points));
        markDirty();
        if (isMastered(entity)) skill.onSkillMastered(this, entity);
    }

    /** The mode the owner has selected by scrolling. */
    public int getMode() { return mode; }

    public void setMode(int mode) {
        this.mode = mode;
        markDirty();
    }

    public boolean canInteractSkill(LivingEntity entity) { return skill.canInteractSkill(this, entity); }

    public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
    public void resetDirty() { dirty = false; }
}

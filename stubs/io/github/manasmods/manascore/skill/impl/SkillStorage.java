// Stand-in for ManasCore's io.github.manasmods.manascore.skill.impl.SkillStorage (the real library is not available here).
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;

/** One entity's learned skills, and the actions that call their hooks. */
public class SkillStorage implements Skills {
    private final WeakReference<LivingEntity> owner;
    private final Map<ManasSkill, ManasSkillInstance> skills = new LinkedHashMap<>();
    private final Map<ManasSkill, Hold> held = new LinkedHashMap<>();
    private int ticks;
    private int syncs;

    public SkillStorage(LivingEntity owner) { this.owner = new WeakReference<>(owner); }

    private static final class Hold {
        final int mode;
        int heldTicks;

        Hold(int mode) { this.mode = mode; }
    }

    @Override
    public Collection<ManasSkillInstance> getLearnedSkills() { return Collections.unmodifiableCollection(skills.values()); }

    @Override
    public Optional<ManasSkillInstance> getSkill(ManasSkill skill) { return Optional.ofNullable(skills.get(skill)); }

    @Override
    public void checkAndMarkDirty(ManasSkillInstance instance) {
        // This stub only counts the sync, unlike ManasCore, which sends the changed skill data to
        // clients.
        if (instance.isDirty()) {
            instance.resetDirty();
            syncs++;
        }
    }

    /** How many dirty instances were synced so far. */
    public int getSyncCount() { return syncs; }

    public boolean learnSkill(ManasSkill skill) {
        if (skills.containsKey(skill)) return false;
        ManasSkillInstance instance = skill.createDefaultInstance();
        skills.put(skill, instance);
        instance.markDirty();
        checkAndMarkDirty(instance);
        return true;
    }

    public boolean forgetSkill(ManasSkill skill) {
        ManasSkillInstance instance = skills.get(skill);
        if (instance == null) return false;
        skill.onForgetSkill(instance, owner.get());
        skills.remove(skill);
        held.remove(skill);
        syncs++; // the removal is synced
        return true;
    }

    /** Flips the toggle of a toggleable skill and calls onToggleOn or onToggleOff. */
    public boolean toggleSkill(ManasSkill skill) {
        ManasSkillInstance instance = skills.get(skill);
        LivingEntity entity = owner.get();
        if (instance == null || !skill.canBeToggled(instance, entity)) return false;
        instance.setToggled(!instance.isToggled());
        if (instance.isToggled()) skill.onToggleOn(instance, entity);
        else skill.onToggleOff(instance, entity);
        checkAndMarkDirty(instance);
        return true;
    }

    public boolean pressSkill(ManasSkill skill, int keyNumber, int mode) {
        ManasSkillInstance instance = skills.get(skill);
        if (instance == null) return false;
        skill.onPressed(instance, owner.get(), keyNumber, mode);
        checkAndMarkDirty(instance);
        return true;
    }

    /** Starts holding: from the next owner tick onHeld is called until it returns false or the hold ends. */
    public boolean holdSkill(ManasSkill skill, int mode) {
        if (!skills.containsKey(skill)) return false;
        held.put(skill, new Hold(mode));
        return true;
    }

    public boolean releaseSkill(ManasSkill skill) { return held.remove(skill) != null; }

    /** Selects the skill's next mode as the skill computes it. */
    public boolean scrollSkill(ManasSkill skill, boolean reverse) {
        ManasSkillInstance instance = skills.get(skill);
        if (instance == null) return false;
        instance.setMode(skill.nextMode(owner.get(), instance, instance.getMode(), reverse));
        checkAndMarkDirty(instance);
        return true;
    }

    /** Raises mastery to the maximum, which calls onSkillMastered. */
    public boolean masterSkill(ManasSkill skill) {
        ManasSkillInstance instance = skills.get(skill);
        if (instance == null) return false;
        instance.addMasteryPoint(owner.get(), skill.getMaxMastery());
        checkAndMarkDirty(instance);
        return true;
    }

    /** One owner tick: skill ticks, held skills, and every 20th tick a second off each cooldown. */
    public void tick() {
        LivingEntity entity = owner.get();
        if (entity == null) return;
        boolean second = ++ticks % 20 == 0;
        for (ManasSkillInstance instance : List.copyOf(skills.values())) {
            ManasSkill skill = instance.getSkill();
            if (skills.get(skill) != instance) continue;
            if (skill.canTick(instance, entity) && !SkillEvents.SKILL_PRE_TICK.invoker().tick(instance, entity).isFalse()) {
                skill.onTick(instance, entity);
                SkillEvents.SKILL_POST_TICK.invoker().tick(instance, entity);
            }
            Hold hold = held.get(skill);
            if (hold != null) tickHeld(skill, instance, entity, hold);
            if (second) instance.decreaseCoolDowns();
            checkAndMarkDirty(instance);
        }
    }

    private void tickHeld(ManasSkill skill, ManasSkillInstance instance, LivingEntity entity, Hold hold) {
        if (hold.heldTicks >= skill.getMaxHeldTime(instance, entity)) {
            held.remove(skill, hold);
            return;
        }
        if ((!instance.onCoolDown(hold.mode) || skill.canIgnoreCoolDown(instance, entity, hold.mode))
                && !skill.onHeld(instance, entity, hold.heldTicks, hold.mode)) {
            held.remove(skill, hold);
            return;
        }
        hold.heldTicks++;
    }
}

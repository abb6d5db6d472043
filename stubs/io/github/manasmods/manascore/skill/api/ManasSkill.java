// Stand-in for ManasCore's io.github.manasmods.manascore.skill.api.ManasSkill (the real library is not available here).
package io.github.manasmods.manascore.skill.api;

import host.GameRegistries;
import io.github.manasmods.manascore.network.api.util.Changeable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** A skill type; SkillStorage calls its hooks for each learned instance. */
public abstract class ManasSkill {
    /** The id this skill was registered under, or null before registration. */
    public ResourceLocation getRegistryName() {
        return GameRegistries.getKey(SkillAPI.getSkillRegistryKey(), this);
    }

    public ResourceLocation getSkillIcon() {
        ResourceLocation id = getRegistryName();
        return id == null ? null : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/skill/" + id.getPath() + ".png");
    }

    public ManasSkillInstance createDefaultInstance() { return new ManasSkillInstance(this); }

    public int getMaxMastery() { return 100; }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return false; }
    public boolean canInteractSkill(ManasSkillInstance instance, LivingEntity entity) { return true; }
    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity entity, int mode) { return true; }
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity owner, int mode) { return false; }

    public int getModes(ManasSkillInstance instance) { return 1; }

    public String getModeId(ManasSkillInstance instance, int mode) {
        ResourceLocation id = getRegistryName();
        return (id == null ? "skill" : id.getPath()) + ".mode_" + mode;
    }

    /** The mode after current, wrapping around in either direction. */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int current, boolean reverse) {
        return Math.floorMod(current + (reverse ? -1 : 1), Math.max(1, getModes(instance)));
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) { }
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) { }
    public void onPressed(ManasSkillInstance instance, LivingEntity owner, int keyNumber, int mode) { }

    /** Called each tick while held; false stops the hold. */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity owner, int heldTicks, int mode) { return false; }

    /** Held ticks after which the hold ends on its own. */
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity owner) { return 72000; }

    public void onTick(ManasSkillInstance instance, LivingEntity owner) { }

    /** Owner deals damage; a false return cancels it. */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) { return true; }

    /** Owner takes damage; a false return cancels it. */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) { return true; }

    /** Owner dies; a false return cancels the death. */
    public boolean onDeath(ManasSkillInstance instance, LivingEntity owner, DamageSource source) { return true; }

    public void onForgetSkill(ManasSkillInstance instance, LivingEntity owner) { }
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity owner) { }
}

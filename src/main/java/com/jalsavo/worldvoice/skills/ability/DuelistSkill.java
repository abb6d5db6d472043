/*
 * Runs a two-mode melee skill on the server: a short frontal parry and a Final Thrust that spends
 * stored Focus. Confirmed direct melee hits and successful parries build Focus while the stance is
 * toggled on and a weapon is held. State lives in a nested tag of the skill instance and is keyed
 * by absolute game-time deadlines. Every handler first passes through state(), which resets on a
 * dimension change and drops expired values before reading. Visual calls go to DuelistVisuals, and
 * an Ambient flag records whether the looping focus effect needs stopping.
 */
package com.jalsavo.worldvoice.skills.ability;

import com.jalsavo.worldvoice.skills.WorldVoiceGameTickSkill;
import com.jalsavo.worldvoice.skills.registry.WorldVoiceSkillRegistry;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public final class DuelistSkill extends WorldVoiceAdvancedSkill implements WorldVoiceGameTickSkill {
    /**
     * Key of the nested compound holding every Duelist value; the keys below are entries inside
     * it, and the *Until keys store absolute game-time deadlines.
     */
    private static final String STATE = "WorldVoiceDuelist";
    private static final String FOCUS = "Focus";
    private static final String BANK = "ReservedFocus";
    private static final String PARRY = "ParryUntil";
    private static final String THRUST = "ThrustUntil";
    private static final String EXPIRES = "FocusUntil";
    private static final String HIT_GATE = "HitUntil";
    private static final String DIM = "Dimension";
    private static final String AMBIENT = "Ambient";
    private static final String VISUAL = "VisualUntil";
    /**
     * Identity-based set of instances currently inside onPressed, so a nested or repeated press on
     * the same instance is rejected while one is in progress.
     */
    private static final Set<ManasSkillInstance> CASTING = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final System.Logger LOGGER = System.getLogger(DuelistSkill.class.getName());
    /**
     * System.nanoTime() value before which log() stays silent; zero means nothing has been logged
     * yet.
     */
    private static long nextLog;

    public DuelistSkill() { super(95000.0); }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) { return sanitize(mode, 2) == 0 ? "duelist.parry" : "duelist.final_thrust"; }

    @Override public double getMagiculeCost(LivingEntity owner, ManasSkillInstance instance, int mode) { return sanitize(mode, 2) == 0 ? 60.0 : 120.0; }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("worldvoice_skills", "textures/skill/duelist.png");
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity owner) {
        return false;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity owner) {
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity owner) {
        if (!valid(instance, owner)) return;
        state(instance, owner);
        feedback(instance, owner, "WorldVoiceDuelistStanceMsg", "Dueling stance. Land melee hits to build Focus.", 40);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity owner) {
        // Checks are looser than valid() so that cleanup still runs for dead or removed owners.
        if (instance == null || owner == null || owner.level().isClientSide) return;
        CASTING.remove(instance);
        instance.getOrCreateTag().remove(STATE);
        instance.markDirty();
        DuelistVisuals.stop(owner);
    }

    /** Runs the parent cleanup, then clears the stored Duelist state. */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity owner) {
        if (instance == null || owner == null || owner.level().isClientSide) return;
        // The finally block clears Duelist state and visuals even when the parent cleanup throws.
        try { super.onForgetSkill(instance, owner); } finally { onToggleOff(instance, owner); }
    }

    public boolean onDeath(ManasSkillInstance instance, LivingEntity owner, DamageSource source) {
        return true;
    }

    /**
     * Clears any stored Duelist state of the owner's Duelist instance, if one exists.
     */
    public static void clearTransientState(LivingEntity owner) {
        if (owner == null || owner.level().isClientSide) return;
        try {
            SkillStorage skills = SkillAPI.getSkillsFrom(owner);
            ManasSkillInstance instance = skills.getSkill(WorldVoiceSkillRegistry.DUELIST.get()).orElse(null);
            // Skips the toggle-off path when there is no stored state, so the instance is not
            // marked dirty without need.
            if (instance == null || instance.getOrCreateTag().getCompound(STATE).isEmpty()) return;
            ((DuelistSkill) WorldVoiceSkillRegistry.DUELIST.get()).onToggleOff(instance, owner);
            skills.checkAndMarkDirty(instance);
        } catch (RuntimeException | LinkageError error) { log(error); }
    }

    @Override
    public void onGameTick(ManasSkillInstance instance, LivingEntity owner) {
        if (!valid(instance, owner)) return;
        // Losing readiness (stance off, suppressed, or no weapon) wipes any leftover state once;
        // later ticks then find it empty and do nothing.
        if (!ready(instance, owner)) {
            if (!instance.getOrCreateTag().getCompound(STATE).isEmpty()) onToggleOff(instance, owner);
            return;
        }
        CompoundTag tag = state(instance, owner);
        // While Final Thrust is armed, Focus has already moved into the bank, so the banked amount
        // is what the aura shows.
        int shown = active(tag, THRUST, owner, 60) ? clamp(tag.getInt(BANK), cap(instance, owner)) : tag.getInt(FOCUS);
        if (shown > 0) {
            // The aura is re-emitted at most once per 20 ticks; the VISUAL deadline throttles it.
            if (!active(tag, VISUAL, owner, 20)) {
                until(tag, VISUAL, owner, 20);
                tag.putBoolean(AMBIENT, true);
                instance.markDirty();
                DuelistVisuals.focus(owner, shown);
            }
        } else if (tag.getBoolean(AMBIENT)) {
            tag.remove(AMBIENT);
            instance.markDirty();
            DuelistVisuals.stop(owner);
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity owner, int keyNumber, int mode) {
        if (!valid(instance, owner) || mode < 0 || mode >= 2) return;
        // CASTING.add fails if this instance is already mid-press, so the press is ignored.
        if (!castReady(instance, owner, mode) || cooldownBlocked(instance, owner, mode) || !CASTING.add(instance)) return;
        try {
            CompoundTag tag = state(instance, owner);
            boolean mastered = instance.isMastered(owner);
            if (mode == 0 && active(tag, PARRY, owner, 10)) { blocked(instance, owner, mode, "parry_active"); return; }
            int stored = tag.getInt(FOCUS);
            if (mode == 1 && active(tag, THRUST, owner, 60)) { blocked(instance, owner, mode, "thrust_active"); return; }
            if (mode == 1 && stored < 3) {
                blocked(instance, owner, mode, "focus", stored);
                return;
            }
            // Also aborts if the instance left CASTING during payment, as onToggleOff does.
            if (!tryPayMagiculeCost(instance, owner, mode) || !CASTING.contains(instance)) return;
            // Cooldown in ticks: parry 100, or 80 when mastered; Final Thrust 240, or 200.
            cooldown(instance, mode, mode == 0 ? (mastered ? 80 : 100) : (mastered ? 200 : 240));
            if (mode == 0) {
                until(tag, PARRY, owner, mastered ? 10 : 8);
                DuelistVisuals.parry(owner, mastered);
            } else {
                // Focus moves into the bank and its expiry is dropped, so the spent Focus cannot
                // decay or be spent twice while the thrust waits 60 ticks.
                tag.putInt(BANK, stored);
                tag.putInt(FOCUS, 0);
                tag.remove(EXPIRES);
                until(tag, THRUST, owner, 60);
                DuelistVisuals.arm(owner);
                feedback(instance, owner, "WorldVoiceDuelistThrustMsg", "Final Thrust ready for 3 seconds.", 20);
            }
            instance.markDirty();
        } catch (RuntimeException | LinkageError error) { log(error); blocked(instance, owner, mode, "unavailable"); }
        finally { CASTING.remove(instance); }
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> damage) {
        // Only positive, finite, direct melee damage from a living attacker the owner may target
        // can be parried; invulnerability-bypassing damage is never reduced.
        if (!ready(instance, owner) || !positive(damage) || source == null || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || !(source.getEntity() instanceof LivingEntity attacker) || !melee(source, attacker)
                || !WorldVoiceTargets.canTarget(owner, attacker, true)) return true;
        CompoundTag tag = state(instance, owner);
        // The parry needs an armed window and an attacker in front (see inFront).
        if (!active(tag, PARRY, owner, 10) || !inFront(owner, attacker)) return true;
        boolean mastered = instance.isMastered(owner);
        // A parry is consumed by the first qualifying hit.
        tag.remove(PARRY);
        // Example: 10 damage becomes 1.5 (0.15), or 0.5 (0.05) when mastered.
        damage.set(damage.get() * (mastered ? 0.05F : 0.15F));
        gain(instance, owner, tag, mastered ? 3 : 2);
        instance.addMasteryPoint(owner, 0.12D);
        instance.markDirty();
        DuelistVisuals.success(owner);
        return true;
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> damage) {
        if (!ready(instance, owner) || !positive(damage) || !melee(source, owner) || !WorldVoiceTargets.canTarget(owner, target, true)) return true;
        CompoundTag tag = state(instance, owner);
        if (!active(tag, THRUST, owner, 60)) return true;
        int stored = clamp(tag.getInt(BANK), cap(instance, owner));
        tag.remove(THRUST);
        tag.remove(BANK);
        // Adds 6 per banked Focus, or 8 when mastered: 5 Focus unmastered gives +30, 7 mastered
        // gives +56; the sum is capped at Float.MAX_VALUE.
        damage.set((float) Math.min(Float.MAX_VALUE, damage.get() + stored * (instance.isMastered(owner) ? 8D : 6D)));
        instance.markDirty();
        DuelistVisuals.strike(owner, target);
        return true;
    }

    /**
     * Focus changes only after a final non-zero direct melee hit is reported, at most once per 8 ticks.
     */
    public static void confirmDamage(LivingDamageEvent.Post event) {
        try {
            // Uses the final damage after all reductions, so fully absorbed or non-finite hits
            // grant nothing.
            if (!Float.isFinite(event.getNewDamage()) || event.getNewDamage() <= 0F
                    || !(event.getSource().getEntity() instanceof LivingEntity owner) || !melee(event.getSource(), owner)) return;
            ManasSkillInstance instance = SkillAPI.getSkillsFrom(owner).getSkill(WorldVoiceSkillRegistry.DUELIST.get()).orElse(null);
            if (!ready(instance, owner) || !WorldVoiceTargets.canConfirmHit(owner, event.getEntity())) return;
            CompoundTag tag = state(instance, owner);
            // The 8-tick HIT_GATE limits Focus gain to one point per window, however many hits
            // land.
            if (active(tag, HIT_GATE, owner, 8)) return;
            until(tag, HIT_GATE, owner, 8);
            gain(instance, owner, tag, 1);
            instance.addMasteryPoint(owner, 0.025D);
            instance.markDirty();
        } catch (RuntimeException | LinkageError error) { log(error); }
    }

    private static void gain(ManasSkillInstance instance, LivingEntity owner, CompoundTag tag, int amount) {
        // Adds to the stored Focus, clamped to 0..7, then caps at 5 (7 mastered): 4 + 2 unmastered
        // gives 5, 6 + 3 mastered gives 7.
        tag.putInt(FOCUS, Math.min(cap(instance, owner), clamp(tag.getInt(FOCUS), 7) + amount));
        // Each gain restarts the 300-tick expiry, so Focus decays only after 300 ticks without a
        // gain.
        until(tag, EXPIRES, owner, 300);
        feedback(instance, owner, "WorldVoiceDuelistFocusMsg", "Focus: " + tag.getInt(FOCUS) + "/" + cap(instance, owner), 8);
    }

    private static CompoundTag state(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag root = instance.getOrCreateTag();
        // A missing key yields a new empty tag, which is why the result is always put back into
        // root below.
        CompoundTag tag = root.getCompound(STATE);
        String dimension = owner.level().dimension().location().toString();
        boolean changed = false;
        // Entering another dimension discards all Duelist state, because deadlines from the old
        // level's clock no longer apply.
        if (!dimension.equals(tag.getString(DIM))) {
            if (tag.getBoolean(AMBIENT)) DuelistVisuals.stop(owner);
            tag = new CompoundTag();
            tag.putString(DIM, dimension);
            changed = true;
        }
        // Expired or out-of-range Focus is normalized here, so readers never see a stale or
        // over-cap count.
        int focus = active(tag, EXPIRES, owner, 300) ? clamp(tag.getInt(FOCUS), cap(instance, owner)) : 0;
        if (focus != tag.getInt(FOCUS)) { tag.putInt(FOCUS, focus); changed = true; }
        if (!active(tag, PARRY, owner, 10) && tag.getLong(PARRY) != 0L) { tag.remove(PARRY); changed = true; }
        // An expired or missing thrust also clears the bank, so the bank never outlives its
        // window.
        if (!active(tag, THRUST, owner, 60) && (tag.getLong(THRUST) != 0L || tag.getInt(BANK) != 0)) { tag.remove(THRUST); tag.remove(BANK); changed = true; }
        root.put(STATE, tag);
        if (changed) instance.markDirty();
        return tag;
    }

    private static boolean active(CompoundTag tag, String key, LivingEntity owner, int maximum) {
        long now = owner.level().getGameTime();
        long end = tag.getLong(key);
        // A deadline counts as active only if it is 1..maximum ticks ahead. Example: now 1000, end
        // 1008, maximum 8 is active; an end more than maximum ahead is treated as inactive.
        return end > now && end - now > 0L && end - now <= maximum;
    }

    private static void until(CompoundTag tag, String key, LivingEntity owner, int ticks) {
        long now = owner.level().getGameTime();
        // Saturates at Long.MAX_VALUE instead of overflowing when the game time is close to it.
        tag.putLong(key, now > Long.MAX_VALUE - ticks ? Long.MAX_VALUE : now + ticks);
    }

    private static int cap(ManasSkillInstance instance, LivingEntity owner) { return instance.isMastered(owner) ? 7 : 5; }

    private static int clamp(int n, int maximum) { return Math.max(0, Math.min(maximum, n)); }

    /** Parry, Final Thrust, and Focus-on-hit accept only direct melee damage. */
    private static boolean melee(DamageSource source, LivingEntity attacker) {
        return WorldVoiceDamage.isDirectMelee(source, attacker);
    }

    private static boolean inFront(LivingEntity owner, LivingEntity attacker) {
        Vec3 d = attacker.position().subtract(owner.position());
        Vec3 l = owner.getLookAngle();
        double den = Math.hypot(d.x, d.z) * Math.hypot(l.x, l.z);
        // Requires the attacker within 6 blocks (36 squared) and a horizontal cosine of at least
        // 0.35 to the look direction, which is about 70 degrees either side. It also needs line of
        // sight. A near-zero den, from an attacker straight above or below or a vertical look,
        // fails.
        return Double.isFinite(den) && den > 1.0E-6D && d.lengthSqr() <= 36.0D && (d.x * l.x + d.z * l.z) / den >= 0.35D && owner.hasLineOfSight(attacker);
    }

    private static boolean weapon(LivingEntity owner) {
        ItemStack item = owner.getMainHandItem();
        // Any non-empty main-hand item tagged as weapon- or trident-enchantable counts as a
        // weapon.
        return !item.isEmpty() && (item.is(ItemTags.WEAPON_ENCHANTABLE) || item.is(ItemTags.TRIDENT_ENCHANTABLE));
    }

    private static boolean valid(ManasSkillInstance instance, LivingEntity owner) {
        return instance != null && owner != null && !owner.level().isClientSide && owner.isAlive() && !owner.isRemoved() && !owner.isSpectator();
    }

    private static boolean ready(ManasSkillInstance instance, LivingEntity owner) {
        try { return valid(instance, owner) && instance.isToggled() && instance.canInteractSkill(owner) && weapon(owner); }
        catch (RuntimeException | LinkageError error) { log(error); return false; }
    }

    /**
     * Same conditions as ready(), but each failure reports its own reason through blocked().
     */
    private static boolean castReady(ManasSkillInstance instance, LivingEntity owner, int mode) {
        try {
            if (!instance.isToggled()) { blocked(instance, owner, mode, "stance"); return false; }
            if (!instance.canInteractSkill(owner)) { blocked(instance, owner, mode, "suppressed"); return false; }
            if (!weapon(owner)) { blocked(instance, owner, mode, "melee_weapon"); return false; }
            return true;
        } catch (RuntimeException | LinkageError error) { log(error); blocked(instance, owner, mode, "unavailable"); return false; }
    }

    private static boolean positive(Changeable<Float> damage) {
        return damage != null && !damage.isEmpty() && Float.isFinite(damage.get()) && damage.get() > 0.0F;
    }

    private static void log(Throwable error) {
        long now = System.nanoTime();
        // The subtraction compares nanoTime values without overflow trouble; warnings are limited
        // to one per 30 seconds.
        if (nextLog == 0L || now - nextLog >= 0L) {
            nextLog = now + 30_000_000_000L;
            LOGGER.log(System.Logger.Level.WARNING, "Duelist skipped an unavailable combat operation.", error);
        }
    }
}

/*
 * Runs a two-mode vengeance skill that keeps all of its state in the instance's NBT tag. Damage
 * taken fills a capped vengeance bank and marks the living attacker, and toggled hits on that mark
 * spend the bank for bonus damage. onGameTick counts the bank timer down, bleeds vengeance when it
 * runs out, and every 20 ticks refreshes the visuals from AvengerVisuals. onPressed runs payback,
 * which turns the bank into magic damage, or refuse, which heals the owner and tops the bank up.
 * Both run while the instance is in CASTING, which stops the damage hooks from adding the bonus to
 * the skill's own hit.
 */
package com.jalsavo.worldvoice.skills.ability;

import com.jalsavo.worldvoice.skills.WorldVoiceGameTickSkill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class AvengerSkill extends WorldVoiceBaseSkill implements WorldVoiceGameTickSkill {
    private static final String VENGEANCE = "WorldVoiceAvengerVengeance";
    private static final String TIME = "WorldVoiceAvengerVengeanceTime";
    private static final String TARGET = "WorldVoiceAvengerTarget";
    private static final String DIMENSION = "WorldVoiceAvengerTargetDimension";
    private static final String CLEANUP = "WorldVoiceAvengerCleanupTick";
    private static final String MASTERY = "WorldVoiceAvengerMasteryTick";
    private static final String VISUAL = "WorldVoiceAvengerVisualTick";
    /**
     * Attack-damage modifier id that is only ever removed, never added; toggling, forgetting and
     * every 20-tick cleanup strip it from the owner.
     */
    private static final ResourceLocation OLD_DAMAGE_ID =
            ResourceLocation.fromNamespaceAndPath("worldvoice_skills", "avenger_damage");
    // Instances in the middle of a cast; their own hits skip the mark bonus.
    private static final Set<ManasSkillInstance> CASTING =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private static final System.Logger LOGGER =
            System.getLogger(AvengerSkill.class.getName());
    /**
     * Time of the last logged warning, shared by every instance; 0 means nothing has been logged
     * yet.
     */
    private static long lastError;

    public AvengerSkill() { super(70000.0D); }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity owner) { return true; }
    /**
     * Per-tick work runs in onGameTick, so the manager's own tick is switched off and onTick is
     * left empty.
     */
    public final boolean canTick(ManasSkillInstance instance, LivingEntity owner) { return false; }

    public final void onTick(ManasSkillInstance instance, LivingEntity owner) {
    }

    @Override public int getModes(ManasSkillInstance instance) { return 2; }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any mode of 0 or less is payback and any higher mode is refuse; getMagiculeCost makes
        // the same split, so only payback costs magicules.
        return mode <= 0 ? "avenger.payback" : "avenger.refuse_to_fall";
    }

    @Override
    public double getMagiculeCost(LivingEntity owner, ManasSkillInstance instance, int mode) {
        return mode <= 0 ? 50.0D : 0.0D;
    }

    /**
     * Flips between 0 and 1 whatever the direction, and also stores the result in the instance tag
     * under the shared mode key.
     */
    public int nextMode(LivingEntity owner, ManasSkillInstance instance, int mode, boolean reverse) {
        int next = mode <= 0 ? 1 : 0;
        if (instance != null) {
            instance.getOrCreateTag().putInt(WorldVoiceAdvancedSkill.MODE_TAG, next);
            instance.markDirty();
        }
        return next;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity owner) {
        removeOldFlatDamageBuff(owner);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity owner) {
        removeOldFlatDamageBuff(owner);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity owner) {
        if (instance == null || owner == null || owner.level().isClientSide) return;
        // Dropping the instance here makes a payback or refuse still in progress return early at
        // its CASTING check, so it writes nothing back to the cleared tag.
        CASTING.remove(instance);
        super.onForgetSkill(instance, owner);
        removeOldFlatDamageBuff(owner);
        CompoundTag tag = instance.getOrCreateTag();
        clearBank(tag);
        tag.remove(CLEANUP);
        tag.remove(MASTERY);
        tag.remove(VISUAL);
        instance.markDirty();
    }

    @Override
    public void onGameTick(ManasSkillInstance instance, LivingEntity owner) {
        if (!valid(instance, owner)) return;
        CompoundTag tag = instance.getOrCreateTag();
        boolean mastered = instance.isMastered(owner);
        // Falls back to a phase derived from the cleanup counter when no numeric mastery tick is stored.
        int phase = tag.contains(MASTERY, Tag.TAG_ANY_NUMERIC)
                ? Math.floorMod(tag.getInt(MASTERY), 4000)
                : Math.floorMod(tag.getInt(CLEANUP), 40) * 100;
        phase = (phase + 1) % 4000;
        tag.putInt(MASTERY, phase);
        // The phase wraps to 0 once every 4000 ticks, and only a toggled skill earns the 0.02
        // mastery then.
        if (phase == 0 && instance.isToggled()) instance.addMasteryPoint(owner, 0.02D);
        // VISUAL is the throttle for the absorb effect in onTakenDamage and drops by one each
        // tick.
        tag.putInt(VISUAL, countDown(tag.getInt(VISUAL), 20));
        float bank = bank(tag, mastered);
        if (bank > 0.0F) {
            // countDown clamps the stored value to the cap before taking one off, so a timer
            // already at 0 yields 0 and the bank bleeds on that same tick.
            int time = countDown(tag.getInt(TIME), mastered ? 320 : 220);
            if (time == 0) {
                // Inactive vengeance bleeds down each time the timer runs out.
                bank = Math.max(0.0F, bank - 0.35F);
                // An unmastered timer restarts at 200, not its cap of 220. A full bank of 24 at 0.35
                // per period lasts about 69 periods.
                time = mastered ? 320 : 200;
            }
            tag.putFloat(VENGEANCE, bank);
            tag.putInt(TIME, time);
        }
        // An empty bank also drops the timer and the mark, so a later hit starts a fresh mark.
        if (bank <= 0.0F) clearBank(tag);
        int cleanup = countDown(tag.getInt(CLEANUP), 20);
        // The periodic work runs once every 20 ticks; the counter is reset to 20 here and saved
        // below.
        if (cleanup == 0) {
            cleanup = 20;
            removeOldFlatDamageBuff(owner);
            if (bank > 0.0F) {
                try {
                    LivingEntity target = storedTarget(tag, owner);
                    if (target == null) clearTarget(tag);
                    // The ring fill is the bank as a share of its cap; for example 12 out of 24
                    // unmastered gives 0.5.
                    AvengerVisuals.ready(owner, bank / (mastered ? 36.0F : 24.0F));
                    if (target != null) AvengerVisuals.marker(owner, target);
                } catch (RuntimeException | LinkageError error) { log(error); }
            }
        }
        tag.putInt(CLEANUP, cleanup);
        instance.markDirty();
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner,
                                 DamageSource source, Changeable<Float> damage) {
        if (!valid(instance, owner) || !positive(damage) || source == null
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
        CompoundTag tag = instance.getOrCreateTag();
        boolean mastered = instance.isMastered(owner);
        float stored = bank(tag, mastered);
        // Starting from an empty bank drops any stale mark before the new damage is banked.
        if (stored == 0.0F) clearTarget(tag);
        // Example: 10 damage on an unmastered bank of 5 gives 5 + 3.5 = 8.5, capped at 24.
        tag.putFloat(VENGEANCE, (float) Math.min(mastered ? 36.0D : 24.0D, stored + damage.get() * (mastered ? 0.45D : 0.35D)));
        // Unmastered, the timer is raised to at least 200 and keeps a higher value of up to 220;
        // mastered, the floor and cap are both 320, so it is always reset to 320.
        tag.putInt(TIME, Math.max(Math.min(mastered ? 320 : 220, tag.getInt(TIME)), !mastered ? 200 : 320));
        // The latest eligible living attacker replaces any earlier mark; damage from a source
        // without a living attacker fills the bank but leaves the mark as it is.
        if (source.getEntity() instanceof LivingEntity attacker && eligible(owner, attacker)) {
            remember(tag, owner, attacker);
            feedback(instance, owner, "WorldVoiceAvengerMarkMsg", "The wound remembers.", 120);
        }
        if (tag.getInt(VISUAL) <= 0) { tag.putInt(VISUAL, 20); AvengerVisuals.absorb(owner); }
        instance.addMasteryPoint(owner, 0.05D);
        instance.markDirty();
        return true;
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                  DamageSource source, Changeable<Float> damage) {
        if (!valid(instance, owner) || !positive(damage) || !eligible(owner, target)
                || !instance.isToggled() || CASTING.contains(instance)) return true;
        CompoundTag tag = instance.getOrCreateTag();
        boolean mastered = instance.isMastered(owner);
        float stored = bank(tag, mastered);
        if (stored <= 0.0F || !marked(tag, owner, target)) return true;
        // Example: a bank of 10 gives a bonus of 3.5 and leaves 8.5; a bank of 1 still gives the
        // minimum bonus of 1 and empties the bank.
        float bonus = Math.min(mastered ? 10.0F : 6.0F, Math.max(1.0F, stored * 0.35F));
        // Each empowered hit on the marked target spends 1.5 vengeance.
        float remaining = Math.max(0.0F, stored - 1.5F);
        // Spending the last vengeance clears the mark as well.
        if (remaining == 0.0F) clearBank(tag); else tag.putFloat(VENGEANCE, remaining);
        // The sum is taken in double and capped at Float.MAX_VALUE so the result stays a finite
        // float.
        damage.set((float) Math.min(Float.MAX_VALUE, (double) damage.get() + bonus));
        instance.addMasteryPoint(owner, 0.04D);
        instance.markDirty();
        return true;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity owner, int keyNumber, int mode) {
        if (!valid(instance, owner) || mode < 0 || mode >= 2
                || cooldownBlocked(instance, owner, mode) || !CASTING.add(instance)) return;
        try {
            if (mode == 0) payback(instance, owner);
            else refuse(instance, owner);
        } finally { CASTING.remove(instance); }
    }

    private void payback(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        boolean mastered = instance.isMastered(owner);
        float stored = bank(tag, mastered);
        if (stored <= 0.5F) {
            blocked(instance, owner, 0, "vengeance");
            return;
        }
        LivingEntity target;
        try {
            target = storedTarget(tag, owner);
            // 324 is 18 squared, so the marked target must be within 18 blocks and in direct line
            // of sight.
            if (target == null || owner.position().distanceToSqr(target.position()) > 324.0D || !owner.hasLineOfSight(target)) {
                blocked(instance, owner, 0, "payback_target");
                return;
            }
        } catch (RuntimeException | LinkageError error) { log(error); blocked(instance, owner, 0, "unavailable"); return; }
        // Example: an unmastered bank of 20 gives 5 + 25 = 30; a toggled skill multiplies that by
        // 1.12 to 33.6. The toggle multiplier is applied after the cap, so the amount can reach
        // 38.08, or 57.6 when mastered.
        float amount = Math.min(mastered ? 48.0F : 34.0F, 5.0F + stored * (mastered ? 1.55F : 1.25F));
        if (instance.isToggled()) amount *= mastered ? 1.20F : 1.12F;
        // The magicules are paid before the tag changes, so a failed payment leaves the bank,
        // timer and mark untouched.
        if (!tryPayMagiculeCost(instance, owner, 0)) return;
        // Timer, mark and dimension are saved so that a resisted hit can restore them.
        int oldTime = Math.max(0, Math.min(mastered ? 320 : 220, tag.getInt(TIME)));
        String oldTarget = tag.getString(TARGET);
        String oldDimension = tag.getString(DIMENSION);
        // The bank is emptied and the cooldown set before the damage call, so anything that fires
        // during that call sees an empty bank and a running cooldown.
        clearBank(tag);
        instance.setCoolDown(mastered ? 12 : 18, 0);
        instance.markDirty();
        boolean accepted;
        try { accepted = WorldVoiceDamage.hurtMagic(owner, target, amount); }
        catch (RuntimeException | LinkageError error) { log(error); blocked(instance, owner, 0, "attempt_failed"); return; }
        if (!CASTING.contains(instance)) return;
        // A rejected hit restores vengeance and the mark, but the magicules and the cooldown stay
        // spent.
        if (!accepted) {
            // Restore the spent vengeance, timer and mark, keeping anything gained during the attempt.
            float fresh = bank(tag, mastered);
            tag.putFloat(VENGEANCE, Math.min(mastered ? 36.0F : 24.0F, stored + fresh));
            tag.putInt(TIME, Math.max(oldTime, Math.min(mastered ? 320 : 220, tag.getInt(TIME))));
            // The old mark comes back only if no new attacker was marked during the attempt.
            if (tag.getString(TARGET).isEmpty()) {
                tag.putString(TARGET, oldTarget);
                tag.putString(DIMENSION, oldDimension);
            }
            instance.markDirty();
            feedback(instance, owner, "WorldVoiceAvengerPaybackMsg", "Payback was resisted. The debt remains.", 40);
            return;
        }
        instance.addMasteryPoint(owner, 0.2D);
        instance.markDirty();
        try { owner.swing(InteractionHand.MAIN_HAND, true); }
        catch (RuntimeException | LinkageError error) { log(error); }
        AvengerVisuals.payback(owner, target);
        feedback(instance, owner, "WorldVoiceAvengerPaybackMsg", "Debt collected.", 40);
    }

    private void refuse(ManasSkillInstance instance, LivingEntity owner) {
        boolean mastered = instance.isMastered(owner);
        float max = owner.getMaxHealth();
        float health = owner.getHealth();
        if (!Float.isFinite(max) || max <= 0.0F || !Float.isFinite(health) || health <= 0.0F) {
            blocked(instance, owner, 1, "health");
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        float stored = bank(tag, mastered);
        if (stored == 0.0F) clearTarget(tag);
        // Refuse never lowers the bank; it raises it to at least 8, or 12 when mastered, which
        // gives payback something to spend.
        tag.putFloat(VENGEANCE, Math.max(stored, mastered ? 12.0F : 8.0F));
        // Unmastered, the timer is set to at least 220 here, above the 200 used when damage is
        // banked.
        tag.putInt(TIME, Math.max(Math.min(mastered ? 320 : 220, tag.getInt(TIME)), !mastered ? 220 : 320));
        instance.setCoolDown(mastered ? 8 : 12, 1);
        instance.markDirty();
        float minHeal = mastered ? 8.0F : 5.0F;
        float healFraction = mastered ? 0.12F : 0.08F;
        // Example: an unmastered owner with 20 max health gets the minimum heal of 5 (8% would
        // only be 1.6); with 100 max health the heal is 8.
        try { WorldVoiceHealing.heal(owner, Math.max(minHeal, max * healFraction)); }
        catch (RuntimeException | LinkageError error) { log(error); }
        // If the skill was forgotten during the heal, mastery, visuals and message are skipped.
        if (!CASTING.contains(instance)) return;
        instance.addMasteryPoint(owner, 0.03D);
        instance.markDirty();
        AvengerVisuals.refuse(owner);
        feedback(instance, owner, "WorldVoiceAvengerRefuseMsg", "Not yet.", 40);
    }

    private static float bank(CompoundTag tag, boolean mastered) {
        float stored = tag.getFloat(VENGEANCE);
        // Clamps the stored value to 0 up to the cap of 24, or 36 when mastered; NaN or infinity
        // reads as 0.
        return Float.isFinite(stored) ? Math.max(0F, Math.min(mastered ? 36F : 24F, stored)) : 0.0F;
    }

    private static int countDown(int stored, int maximum) {
        // Example: (25, 20) gives 19, (1, 20) gives 0 and a negative stored value gives 0.
        return Math.max(0, Math.min(maximum, Math.max(0, stored)) - 1);
    }

    private static boolean positive(Changeable<Float> damage) {
        return damage != null && !damage.isEmpty() && Float.isFinite(damage.get()) && damage.get() > 0.0F;
    }

    private static boolean valid(ManasSkillInstance instance, LivingEntity owner) {
        // Rejects the client side and owners that are dead, removed or spectating.
        return instance != null && owner != null && !owner.level().isClientSide
                && owner.isAlive() && !owner.isRemoved() && !owner.isSpectator();
    }

    private static boolean eligible(LivingEntity owner, LivingEntity target) {
        return WorldVoiceTargets.canTarget(owner, target, true);
    }

    private static boolean marked(CompoundTag tag, LivingEntity owner, LivingEntity target) {
        // A hit counts as marked only if its target's UUID and the owner's current dimension both
        // match the stored mark.
        return target.getUUID().toString().equals(tag.getString(TARGET))
                && owner.level().dimension().location().toString().equals(tag.getString(DIMENSION));
    }

    private static LivingEntity storedTarget(CompoundTag tag, LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel level)
                || !level.dimension().location().toString().equals(tag.getString(DIMENSION))) return null;
        try {
            Entity entity = level.getEntity(UUID.fromString(tag.getString(TARGET)));
            return entity instanceof LivingEntity target && eligible(owner, target) ? target : null;
        } catch (IllegalArgumentException invalidUuid) { return null; }
    }

    private static void remember(CompoundTag tag, LivingEntity owner, LivingEntity target) {
        tag.putString(TARGET, target.getUUID().toString());
        // The owner's dimension is recorded; marked and storedTarget later compare against it.
        tag.putString(DIMENSION, owner.level().dimension().location().toString());
    }

    private static void clearTarget(CompoundTag tag) { tag.remove(TARGET); tag.remove(DIMENSION); }

    private static void clearBank(CompoundTag tag) {
        tag.putFloat(VENGEANCE, 0.0F);
        tag.putInt(TIME, 0);
        clearTarget(tag);
    }

    private static void removeOldFlatDamageBuff(LivingEntity owner) {
        if (owner == null || owner.level().isClientSide) return;
        try {
            AttributeInstance attribute = owner.getAttribute(Attributes.ATTACK_DAMAGE);
            if (attribute != null) attribute.removeModifier(OLD_DAMAGE_ID);
        } catch (RuntimeException | LinkageError error) { log(error); }
    }

    private static void feedback(ManasSkillInstance instance, LivingEntity owner, String key, String message, int ticks) {
        WorldVoiceAdvancedSkill.feedback(instance, owner, key, message, ticks);
    }

    static void log(Throwable error) {
        long now = System.nanoTime();
        // Allows at most one warning every 30 seconds across all instances, and AvengerVisuals
        // reports its errors here too.
        if (lastError == 0L || now - lastError > 30_000_000_000L) {
            lastError = now;
            LOGGER.log(System.Logger.Level.WARNING, "Avenger could not complete an ability operation.", error);
        }
    }
}

/*
 * Maintains one transient ADD_VALUE modifier on the Presence Sense attribute so the attribute
 * reaches the highest amount granted by any of eight learned skill types. sync takes one skill's
 * own state, stores the clamped amount and active flag in that skill's tag, and reconciles when
 * they change or on the first call. tick reconciles on first use, every 20 game ticks, after the
 * clock runs backwards, or when an unavailable entity may still carry the modifier. reconcile
 * recomputes every managed skill's amount, rewrites their tags, subtracts any shared ADD_VALUE
 * modifier already present and adds only the remainder. Per-entity State guards re-entry and
 * records whether our modifier may be applied.
 */
package com.jalsavo.worldvoice.skills.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.attribute.TensuraGlobalAttributeIds;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Keeps one owned modifier that tops the shared Tensura Presence Sense modifier up to the strongest skill's amount. */
public final class WorldVoicePresenceSense {
    /**
     * Id of the only modifier this class adds or removes; the shared Tensura modifier is read but
     * never changed.
     */
    public static final ResourceLocation MODIFIER =
            ResourceLocation.fromNamespaceAndPath("worldvoice_skills", "presence_sense");
    /**
     * Weak keys drop an entity's State once the entity is otherwise unreachable.
     */
    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();
    private static final System.Logger LOGGER = System.getLogger(WorldVoicePresenceSense.class.getName());
    private static long lastError;
    private WorldVoicePresenceSense() {}

    /**
     * checked is the game time of the last reconcile; initialized marks that one has run; busy
     * blocks re-entry; touched means our modifier may be present; legacyWarned limits the
     * shared-modifier debug log to once; scanned lets later passes with nothing owned or applied
     * return early.
     */
    private static final class State {
        long checked;
        boolean initialized;
        boolean busy;
        boolean touched;
        boolean legacyWarned;
        boolean scanned;
    }

    public static void sync(ManasSkillInstance instance, LivingEntity entity, String activeKey,
                            String amountKey, boolean active, double amount) {
        try {
            // A null prefix means the skill is not one this class manages.
            if (instance == null || entity == null || entity.level().isClientSide
                    || prefix(instance) == null) return;
            State state = STATES.computeIfAbsent(entity, ignored -> new State());
            // Inactive, unavailable or non-interacting owners store 0; otherwise the caller's
            // amount is clamped to 0..66.
            double desired = active && available(entity) && instance.canInteractSkill(entity)
                    ? bounded(amount) : 0;
            CompoundTag data = instance.getOrCreateTag();
            boolean stored = data.getBoolean(activeKey);
            double storedAmount = data.getDouble(amountKey);
            // Compares the stored flag with desired > 0 and the stored amount exactly; e.g. stored
            // true and 40 against desired 40 is unchanged and skips the write and markDirty.
            boolean changed = stored != desired > 0 || Double.compare(storedAmount, desired) != 0;
            if (changed) {
                data.putBoolean(activeKey, desired > 0);
                data.putDouble(amountKey, desired);
                instance.markDirty();
            }
            // The first sync for an entity reconciles even without a change, so the attribute is
            // checked once even when the tag already matches.
            if (changed || !state.initialized) reconcile(entity, state, instance, desired);
        } catch (RuntimeException | LinkageError error) { log(error); }
    }

    public static void tick(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide) return;
        State state = STATES.computeIfAbsent(entity, ignored -> new State());
        long now = entity.level().getGameTime();
        // A restored world or even a recreated level can make the game clock move backwards. Without this,
        // stale cache cannot be checked again and touched Sense stays stuck until a skill input happens.
        if (!state.initialized || now < state.checked || now - state.checked >= 20
                || (!available(entity) && state.touched)) reconcile(entity, state, null, 0);
    }

    private static void reconcile(LivingEntity entity, State state, ManasSkillInstance replacement,
                                  double replacementAmount) {
        // A reconcile reached while one is running for the same entity returns without work.
        if (state.busy) return;
        state.busy = true;
        state.initialized = true;
        // checked is stamped before the work, so a failing pass still waits 20 ticks before tick
        // retries it.
        state.checked = entity.level().getGameTime();
        try {
            double desired = 0;
            boolean owned = false;
            boolean activeNonOwner = false;
            // Iterates a copy of the learned skills, keeping the loop apart from changes to the
            // live collection.
            for (ManasSkillInstance instance : List.copyOf(
                    SkillAPI.getSkillsFrom(entity).getLearnedSkills())) {
                try {
                    String prefix = prefix(instance);
                    if (prefix == null) {
                        continue;
                    }
                    owned = true;
                    CompoundTag data = instance.getOrCreateTag();
                    // legacy is the amount saved in the tag before this pass rewrites it; a saved
                    // true flag with a positive saved amount sets activeNonOwner.
                    double legacy = bounded(data.getDouble(prefix + "Amount"));
                    activeNonOwner |= data.getBoolean(prefix + "Active") && legacy > 0;
                    // The replacement's owner state has not necessarily reached its cache yet. Use it directly;
                    // all untouched owned caches remain normalized so a future revocation cannot leave Sense behind.
                    double amount = instance == replacement ? replacementAmount : desired(instance, entity);
                    // desired ends as the maximum over skills, e.g. GuideSkill toggled unmastered
                    // at 44 and LooterSkill toggled mastered at 42 give 44.
                    desired = Math.max(desired, amount);
                    if (instance != replacement) store(instance, prefix, amount);
                } catch (RuntimeException | LinkageError error) {
                    log(error);
                }
            }
            // The replacement counts even if the learned-skill list did not contain it.
            if (replacement != null) {
                owned = true;
                desired = Math.max(desired, replacementAmount);
            }
            if (!available(entity)) desired = 0;
            // With no managed skill, nothing applied by us and the attribute already seen once,
            // there is nothing to remove, so the pass ends early.
            if (!owned && !state.touched && state.scanned) return;

            AttributeInstance attribute = entity.getAttribute(TensuraAttributes.PRESENCE_SENSE);
            state.scanned = true;
            if (attribute == null) {
                // Only owners are reported; touched is left as it was and a later tick tries
                // again.
                if (owned) log(new IllegalStateException("Owner has no Presence Sense attribute; will retry."));
                return;
            }
            AttributeModifier global = attribute.getModifier(TensuraGlobalAttributeIds.PRESENCE_SENSE);
            // Logged once per State.
            if (global != null && activeNonOwner && !state.legacyWarned) {
                state.legacyWarned = true;
                LOGGER.log(System.Logger.Level.DEBUG, "Preserving the shared Tensura Presence Sense "
                        + "modifier; its legacy provider cannot be identified.");
            }
            // Only a finite ADD_VALUE shared modifier counts, a negative one as 0; any other
            // operation is treated as absent.
            double externalAmount = global != null
                    && global.operation() == AttributeModifier.Operation.ADD_VALUE
                    && Double.isFinite(global.amount()) ? Math.max(0, global.amount()) : 0;
            // Example: desired 58 with a shared modifier of 40 gives a top-up of 18; a shared 60
            // gives 0, so ours is removed.
            double desiredTopUp = Math.max(0, desired - externalAmount);
            AttributeModifier current = attribute.getModifier(MODIFIER);
            // An existing ADD_VALUE modifier with the exact top-up is left in place.
            if (desiredTopUp > 0 && current != null && Double.compare(current.amount(), desiredTopUp) == 0
                    && current.operation() == AttributeModifier.Operation.ADD_VALUE) {
                state.touched = true;
                return;
            }
            // Marked before editing the attribute, so an exception part-way leaves the modifier
            // flagged as possibly present.
            state.touched = true;
            // Remove the old modifier before adding the new one so amounts never stack.
            if (current != null) attribute.removeModifier(MODIFIER);
            if (desiredTopUp > 0) {
                attribute.addTransientModifier(new AttributeModifier(MODIFIER, desiredTopUp,
                        AttributeModifier.Operation.ADD_VALUE));
            }
            // A removal with nothing added clears touched, since no modifier of ours remains.
            state.touched = desiredTopUp > 0;
        } catch (RuntimeException | LinkageError error) {
            // Errors are logged instead of propagating into tick handling; `touched` stays set until a later
            // successful pass clears it.
            log(error);
        } finally {
            state.busy = false;
        }
    }

    /**
     * Writes a skill's Active and Amount pair and marks it dirty only when either differs, so
     * unchanged tags are not marked dirty.
     */
    private static void store(ManasSkillInstance instance, String prefix, double amount) {
        CompoundTag data = instance.getOrCreateTag();
        boolean active = amount > 0;
        if (data.getBoolean(prefix + "Active") != active
                || Double.compare(data.getDouble(prefix + "Amount"), amount) != 0) {
            data.putBoolean(prefix + "Active", active);
            data.putDouble(prefix + "Amount", amount);
            instance.markDirty();
        }
    }

    /**
     * Amounts come from fixed tables; e.g. ParanoiaSkill untoggled and mastered gives 42,
     * HollowCrownSkill toggled unmastered gives 0.65.
     */
    private static double desired(ManasSkillInstance instance, LivingEntity entity) {
        if (!available(entity) || !instance.canInteractSkill(entity)) return 0;
        boolean active = instance.isToggled();
        boolean mastered = instance.isMastered(entity);
        // Guide and Paranoia grant a baseline even when not toggled; the others only while toggled.
        ManasSkill ability = instance.getSkill();
        if (ability instanceof GuideSkill) return active ? mastered ? 58 : 44 : mastered ? 34 : 24;
        if (ability instanceof ParanoiaSkill) return active ? mastered ? 66 : 50 : mastered ? 42 : 30;
        if (ability instanceof LooterSkill) return active ? mastered ? 42 : 32 : 0;
        if (!active) return 0;
        if (ability instanceof MilimsSoulSkill) {
            // MilimsSoulSkill returns 60 when its tag has the awakened flag or its mastery has
            // reached the maximum, otherwise 38.
            boolean unlimited = instance.getOrCreateTag().getBoolean(
                    "WorldVoiceMilimReactorAwakened")
                    || instance.getMastery() >= ability.getMaxMastery();
            return unlimited ? 60 : 38;
        }
        if (ability instanceof ScapegoatSkill) return mastered ? 0.45 : 0.3;
        if (ability instanceof MuteBellSkill) return mastered ? 0.42 : 0.28;
        if (ability instanceof HollowCrownSkill) return mastered ? 0.95 : 0.65;
        if (ability instanceof LastWitnessSkill) return mastered ? 2 : 1.25;
        return 0;
    }

    /**
     * The tag prefix also identifies managed skills: any other skill yields null and is skipped by
     * sync and reconcile.
     */
    private static String prefix(ManasSkillInstance instance) {
        if (instance == null) return null;
        ManasSkill ability = instance.getSkill();
        if (ability instanceof GuideSkill) return "WorldVoiceGuidePresence";
        if (ability instanceof ParanoiaSkill) return "WorldVoiceParanoiaPresence";
        if (ability instanceof LooterSkill) return "WorldVoiceLooterPresence";
        if (ability instanceof MilimsSoulSkill) return "WorldVoiceMilimPresence";
        if (ability instanceof ScapegoatSkill) return "WorldVoiceScapegoatSense";
        if (ability instanceof MuteBellSkill) return "WorldVoiceMuteBellSense";
        if (ability instanceof HollowCrownSkill) return "WorldVoiceHollowCrownSense";
        if (ability instanceof LastWitnessSkill) return "WorldVoiceLastWitnessSense";
        return null;
    }

    /**
     * Clamps to 0..66, 66 being the largest table value; e.g. 80 becomes 66 and -3 becomes 0.
     */
    private static double bounded(double value) {
        // Non-finite values count as zero so a malformed saved value cannot produce a NaN modifier.
        return Double.isFinite(value) ? Math.max(0, Math.min(66, value)) : 0;
    }

    /**
     * Dead, removed and spectating entities get no Presence Sense; reconcile then sets desired to
     * 0 and removes our modifier.
     */
    private static boolean available(LivingEntity entity) {
        return entity.isAlive() && !entity.isRemoved() && !entity.isSpectator();
    }

    /**
     * Throttles warnings to one per 30 seconds; 0 marks that nothing has been logged yet.
     */
    private static void log(Throwable error) {
        long now = System.nanoTime();
        if (lastError == 0 || now - lastError > 30_000_000_000L) {
            // Let the next independently scheduled 20-tick reconciliation retry. The shared touched flag is not
            // cleared here, so a transient inspection failure cannot orphan another source's Presence Sense.
            lastError = now;
            LOGGER.log(System.Logger.Level.WARNING, "World Voice could not reconcile Presence Sense; a later check will retry.", error);
        }
    }
}

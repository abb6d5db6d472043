/*
 * Defines one race per DeathmanStage and links the stages into a single evolution line by enum
 * ordinal, looking up each neighbouring stage's race through WorldVoiceRaceRegistry. Stats,
 * intrinsic skills and evolution requirement weights all come from the stage's own fields.
 * Evolving needs EP, a reconstruction mastery value read from DeathmanRuntime and, for some
 * stages, awakening. Activating the race ability, setting the race and evolving hand off to
 * DeathmanRuntime, which casts the ability or resets its window state.
 */
package com.jalsavo.worldvoice.skills.deathman;

import com.jalsavo.worldvoice.skills.registry.WorldVoiceRaceRegistry;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.Alignment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class DeathmanRace extends DefaultRace {
    public final DeathmanStage stage;
    private final RaceConfig.Default stats;

    public DeathmanRace(DeathmanStage stage) {
        super(ManasRace.Difficulty.INTERMEDIATE);
        this.stage = stage;
        // stats is assigned before applyDefaultAttributeModifiers runs, so any call that reaches
        // back into getDefaultConfig sees this stage's values instead of null.
        this.stats = new Stats(stage);
        this.applyDefaultAttributeModifiers();
    }

    public RaceConfig.Default getDefaultConfig() { return this.stats; }
    public Alignment getAlignment() { return Alignment.MAJIN; }
    public ResourceLocation getRaceIcon() { return ResourceLocation.fromNamespaceAndPath("worldvoice_skills", "icons/races/" + this.stage.id); }

    public List<ManasRace> getNextEvolutions(ManasRaceInstance i, LivingEntity e) {
        // DEATH_SOVEREIGN ends the chain; every other stage maps to the enum constant right after
        // it, so ordinal 1 leads to ordinal 2.
        return this.stage == DeathmanStage.DEATH_SOVEREIGN ? List.of() : List.of(WorldVoiceRaceRegistry.race(DeathmanStage.values()[this.stage.ordinal() + 1]));
    }

    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance i, LivingEntity e) {
        // CORPSEBORN starts the chain; every other stage points back to the constant just before
        // it.
        return this.stage == DeathmanStage.CORPSEBORN ? List.of() : List.of(WorldVoiceRaceRegistry.race(DeathmanStage.values()[this.stage.ordinal() - 1]));
    }

    public ManasRace getDefaultEvolution(ManasRaceInstance i, LivingEntity e) {
        List<ManasRace> next = this.getNextEvolutions(i, e);
        // Only the single next stage is considered, and only once its clamped progress reaches
        // 100; otherwise there is no default evolution and null is returned.
        return !next.isEmpty() && this.getEvolutionProgress(i, e, next.getFirst()) >= 100.0F ? next.getFirst() : null;
    }

    public ManasRace getAwakeningEvolution(ManasRaceInstance i, LivingEntity e) { return null; }

    public ManasRace getHarvestFestivalEvolution(ManasRaceInstance i, LivingEntity e) { return null; }

    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity e) {
        LinkedHashMap<EvolutionRequirement, Float> result = new LinkedHashMap<>();
        // Weights sum to 100 in both cases: awakening stages split them 50 for EP, 30 for mastery
        // and 20 for awakening, and other stages split them 60 for EP and 40 for mastery.
        result.put(new EvolutionRequirement.EPRequirement(this.stage.requiredEP), this.stage.requiresAwakening() ? 50F : 60F);
        result.put(new ReconstructionMastery(this.stage.requiredMastery), this.stage.requiresAwakening() ? 30F : 40F);
        if (this.stage.requiresAwakening()) result.put(new EvolutionRequirement.AwakenRequirement(), 20F);
        return result;
    }

    @Override
    public float getEvolutionProgress(ManasRaceInstance i, LivingEntity e, ManasRace evolution) {
        // Any race that is not the direct next stage scores zero, so skipping a stage or going
        // backwards never shows progress.
        if (!this.getNextEvolutions(i, e).contains(evolution)) return 0F;
        float progress = super.getEvolutionProgress(i, e, evolution);
        // Clamp to 0..100 and treat NaN/infinite values as no progress
        return Float.isFinite(progress) ? Math.max(0F, Math.min(100F, progress)) : 0F;
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance i, LivingEntity e) {
        ArrayList<ManasSkill> skills = new ArrayList<>();
        skills.add(WorldVoiceRaceRegistry.UNDEAD_CONSTITUTION.get());
        skills.add(ResistanceSkills.POISON_RESISTANCE.get());
        // Ordinal checks make these skills cumulative from their stage onward, while the boolean
        // flags below are read per stage and can switch a skill on or off at any point in the
        // chain.
        if (this.stage.ordinal() >= DeathmanStage.DEATHMAN.ordinal()) skills.add(WorldVoiceRaceRegistry.DEVILS_PROTECTION.get());
        if (this.stage.ordinal() >= DeathmanStage.GRAVEBOUND.ordinal()) skills.add(ResistanceSkills.MAGIC_RESISTANCE.get());
        if (this.stage.physicalResistance()) skills.add(ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get());
        if (this.stage.physicalNullification()) skills.add(ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get());
        if (this.stage.reinforcement()) skills.add(WorldVoiceRaceRegistry.SOUL_REINFORCEMENT.get());
        if (this.stage.battleReconstruction()) skills.add(WorldVoiceRaceRegistry.BATTLE_RECONSTRUCTION.get());
        if (this.stage == DeathmanStage.DEATH_SOVEREIGN) skills.add(WorldVoiceRaceRegistry.SOUL_ANCHOR.get());
        return skills;
    }

    public boolean canUsePowers(ManasRaceInstance i, LivingEntity e) {
        // This calls super.canActivateAbility and not the override below; calling the override
        // would recurse, because that override calls this method.
        return !e.isRemoved() && !e.isSpectator() && super.canActivateAbility(i, e);
    }

    @Override
    public boolean canActivateAbility(ManasRaceInstance i, LivingEntity e) {
        // On top of the checks in canUsePowers, the entity must also be alive.
        return e.isAlive() && canUsePowers(i, e);
    }

    public void onActivateAbility(ManasRaceInstance i, LivingEntity e) { DeathmanRuntime.cast(i, e); }

    public void onRaceSet(ManasRaceInstance i, LivingEntity e) { DeathmanRuntime.clearWindow(i); }

    /**
     * The window is cleared on the new instance, because that instance carries the state from here
     * on.
     */
    public void onRaceEvolution(ManasRaceInstance i, LivingEntity e, ManasRaceInstance next) { DeathmanRuntime.clearWindow(next); }

    // Evolution requirement based on the reconstruction mastery tracked by DeathmanRuntime
    private static final class ReconstructionMastery extends EvolutionRequirement {
        private final int required;

        ReconstructionMastery(int required) { this.required = required; }

        public float getProgress(ManasRaceInstance i, LivingEntity e) {
            // A requirement of zero counts as already met; otherwise progress is mastery divided
            // by the requirement, capped at 1, so 30 of 60 gives 0.5.
            return this.required == 0 ? 1F : Math.min(1F, (float) DeathmanRuntime.mastery(i) / this.required);
        }

        public Component getRequirementComponent(ManasRaceInstance i, LivingEntity e) {
            return Component.translatable("worldvoice_skills.race.reconstruction_requirement", DeathmanRuntime.mastery(i), this.required);
        }
    }

    private static final class Stats extends RaceConfig.Default {
        private final DeathmanStage s;

        Stats(DeathmanStage s) { this.s = s; }

        public double getMinAura() { return this.s.aura; }
        /**
         * Only the first two stages (ordinals 0 and 1) get a range, with a maximum of 1.5 times
         * the minimum, so aura 1000 gives 1000 to 1500; later stages use a fixed value.
         */
        public double getMaxAura() { return this.s.aura * (this.s.ordinal() < 2 ? 1.5D : 1.0D); }
        public double getMinMagicule() { return this.s.magicules; }
        public double getMaxMagicule() { return this.s.magicules * (this.s.ordinal() < 2 ? 1.5D : 1.0D); }
        public double getSize() { return 0D; }
        public double getMaxHealth() { return this.s.healthBonus; }
        public double getMaxSpiritualHealth() { return this.s.spiritualBonus; }
        public double getAttack() { return this.s.attackBonus; }
        /**
         * Attack speed and movement speed grow linearly with the stage ordinal, so ordinal 3 gives
         * 0.18 and 0.009.
         */
        public double getAttackSpeed() { return this.s.ordinal() * 0.06D; }
        public double getKnockbackResistance() { return this.s.knockback; }
        public double getMovementSpeed() { return this.s.ordinal() * 0.003D; }
        public double getSwimSpeed() { return 0D; }
    }
}

/*
 * Shared base for World Voice skills: a unique-type Skill that keeps its acquiring magicule cost
 * and gates casts. tryPayMagiculeCost rejects null arguments and out-of-range modes. It then
 * checks the mode's cooldown, which also sends a "cooldown" blocked notice, and only then tries to
 * spend the mode's magicule cost. A refused or throwing spend sends a payment notice to the
 * caster.
 */
package com.jalsavo.worldvoice.skills.ability;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

public class WorldVoiceBaseSkill extends Skill {
    private final double cost;
    private static final System.Logger LOGGER =
            System.getLogger(WorldVoiceBaseSkill.class.getName());
    public WorldVoiceBaseSkill(double magiculeCost) {
        super(SkillType.UNIQUE);
        this.cost = magiculeCost;
    }
    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return this.cost;
    }
    protected final boolean tryPayMagiculeCost(ManasSkillInstance skill,
                                               LivingEntity caster,
                                               int mode) {
        // The cooldown check runs before spending, so a cast on cooldown never reaches
        // trySpendMagicule.
        if (skill == null || caster == null || mode < 0 || mode >= getModes(skill)
                || cooldownBlocked(skill, caster, mode)) {
            return false;
        }
        return trySpendMagicule(caster, getMagiculeCost(caster, skill, mode));
    }
    protected final boolean cooldownBlocked(ManasSkillInstance skill,
                                            LivingEntity caster,
                                            int mode) {
        if (!skill.onCoolDown(mode)) {
            return false;
        }
        blocked(skill, caster, mode, "cooldown");
        return true;
    }
    protected static void blocked(ManasSkillInstance skill,
                                  LivingEntity caster,
                                  int mode,
                                  String key,
                                  Object... arguments) {
        WorldVoiceFeedback.blocked(skill, caster, mode, key, arguments);
    }
    protected static boolean trySpendMagicule(LivingEntity caster,
                                              double cost) {
        // Only a living caster on the server side can pay, and the cost must be finite and not
        // negative; a zero cost succeeds without calling EnergyHelper.
        if (caster == null || caster.level() == null
                || caster.level().isClientSide
                || !caster.isAlive()
                || !Double.isFinite(cost)
                || cost < 0D) {
            return false;
        }
        if (cost == 0D) {
            return true;
        }
        try {
            // The cast counts as paid when EnergyHelper.isOutOfEnergy returns false for this cost;
            // otherwise the caster gets a payment notice with false as its last argument.
            boolean paid = !EnergyHelper.isOutOfEnergy(caster, 0D, cost);
            if (!paid) {
                WorldVoiceFeedback.payment(caster, cost, false);
            }
            return paid;
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.log(System.Logger.Level.ERROR,
                    "World Voice could not pay the magicule cost; cast cancelled.",
                    exception);
            WorldVoiceFeedback.payment(caster, cost, true);
            return false;
        }
    }
}

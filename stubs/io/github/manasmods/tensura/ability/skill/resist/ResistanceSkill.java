// Stand-in for Tensura's io.github.manasmods.tensura.ability.skill.resist.ResistanceSkill (the real mod is not available here).
package io.github.manasmods.tensura.ability.skill.resist;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.function.Predicate;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** A passive resistance: damage it covers is cut to a share; a share of 0 (nullification) cancels it. */
public class ResistanceSkill extends Skill {
    private final Predicate<DamageSource> covers;
    private final float kept;

    public ResistanceSkill(Predicate<DamageSource> covers, float kept) {
        super(SkillType.COMMON);
        this.covers = covers;
        this.kept = kept;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        if (!covers.test(source) || amount.isEmpty()) return true;
        if (kept <= 0F) return false;
        amount.set(amount.get() * kept);
        return true;
    }
}

// Stand-in for Tensura's io.github.manasmods.tensura.ability.skill.extra.AnalyticalAppraisalSkill (the real mod is not available here).
package io.github.manasmods.tensura.ability.skill.extra;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Appraises the living entity the owner looks at and tells the owner what it is. */
public class AnalyticalAppraisalSkill extends Skill {
    private static final double RANGE = 16.0;

    public AnalyticalAppraisalSkill() { super(SkillType.EXTRA); }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity owner, int keyNumber, int mode) {
        if (owner.level().isClientSide || !(owner instanceof Player player)) return;
        LivingEntity target = lookedAt(owner);
        player.displayClientMessage(target == null ? Component.literal("Analytical Appraisal: nothing in sight")
                : Component.literal("Analytical Appraisal: " + describe(target)), false);
    }

    private static String describe(LivingEntity target) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        StringBuilder text = new StringBuilder(target instanceof Player p ? p.getScoreboardName() : target.getClass().getSimpleName())
                .append(", health ").append(round(target.getHealth())).append('/').append(round(target.getMaxHealth()))
                .append(", EP ").append(round(EnergyHelper.getMaxEP(target)))
                .append(" (magicules ").append(round(existence.getMagicule())).append('/').append(round(existence.getMaxMagicule()))
                .append(", aura ").append(round(existence.getAura())).append('/').append(round(existence.getMaxAura())).append(')');
        RaceAPI.getRaceFrom(target).getRace().ifPresent(race -> {
            text.append(", race ").append(race.getRace().getRegistryName());
            if (race.getRace() instanceof DefaultRace tensura) text.append(" (").append(tensura.getAlignment()).append(')');
        });
        SkillAPI.getSkillsFrom(target).getLearnedSkills().forEach(skill -> text.append(", skill ").append(skill.getSkill().getRegistryName())
                .append(skill.getSkill() instanceof Skill tensura ? " (" + tensura.getType() + ")" : ""));
        return text.toString();
    }

    private static long round(double value) { return Math.round(value); }

    /** The nearest living entity in sight whose box the look ray from the eyes meets within range. */
    private static LivingEntity lookedAt(LivingEntity owner) {
        Vec3 eye = owner.getEyePosition();
        Vec3 look = owner.getLookAngle();
        LivingEntity found = null;
        double nearest = RANGE;
        for (LivingEntity candidate : owner.level().getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(RANGE),
                candidate -> candidate != owner && candidate.isAlive() && !candidate.isSpectator())) {
            double distance = rayHit(candidate.getBoundingBox().inflate(0.3), eye, look);
            if (distance >= 0 && distance <= nearest && owner.hasLineOfSight(candidate)) {
                found = candidate;
                nearest = distance;
            }
        }
        return found;
    }

    /** Distance along the unit ray at which it enters the box, or -1 if it misses (slab test). */
    private static double rayHit(AABB box, Vec3 from, Vec3 dir) {
        double[] min = {box.minX, box.minY, box.minZ}, max = {box.maxX, box.maxY, box.maxZ};
        double[] origin = {from.x, from.y, from.z}, step = {dir.x, dir.y, dir.z};
        double near = 0, far = Double.MAX_VALUE;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(step[axis]) < 1.0E-9) {
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) return -1;
                continue;
            }
            double a = (min[axis] - origin[axis]) / step[axis], b = (max[axis] - origin[axis]) / step[axis];
            near = Math.max(near, Math.min(a, b));
            far = Math.min(far, Math.max(a, b));
        }
        return near <= far ? near : -1;
    }
}

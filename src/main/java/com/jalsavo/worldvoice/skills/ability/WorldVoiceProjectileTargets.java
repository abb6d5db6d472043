/*
 * Decides which entities two kinds of projectile may hit: PlasmaBallProjectile marked with a mode
 * in persistent data or tied to MilimsSoulSkill, and HakiField marked with the fear flag or tied
 * to ScapegoatSkill. owned recognizes those projectiles, and blocks rejects targets the owner may
 * not target and, for haki, targets outside the field size. For plasma explosions,
 * rememberExplosion maps the damage source to its projectile, and filterExplosion later finds it
 * by that source and strips blocked entities from the affected list.
 */
package com.jalsavo.worldvoice.skills.ability;

import com.jalsavo.worldvoice.skills.mixin.ExplosionSourceAccessor;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.field.haki.HakiField;
import io.github.manasmods.tensura.entity.projectile.magic.PlasmaBallProjectile;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/** Owner-aware collision filtering for Milim's nova and Scapegoat's haki. */
public final class WorldVoiceProjectileTargets {
    /**
     * Persistent-data flag that lets owned accept a HakiField without checking its skill.
     */
    static final String FEAR = "WorldVoiceScapegoatFear";
    /**
     * Weak keys let an entry go once its DamageSource is otherwise unreachable; every access
     * synchronizes on the map.
     */
    private static final Map<DamageSource, TensuraProjectile> EXPLOSIONS = new WeakHashMap<>();

    private WorldVoiceProjectileTargets() {}

    public static boolean owned(TensuraProjectile projectile) {
        try {
        boolean nova = projectile instanceof PlasmaBallProjectile;
        boolean fear = projectile instanceof HakiField;
        if (!nova && !fear) return false;
        // Scan persistent data before touching Tensura's nullable skill holder; a marked projectile returns
        // before getSkill().
        if (nova) {
            int mode = projectile.getPersistentData().getInt(MilimNova.MODE);
            // Only modes 1 to 3 count as a mark; 0, which getInt returns for a missing key, falls
            // through to the skill check.
            if (mode >= 1 && mode <= 3) return true;
        } else {
            if (projectile.getPersistentData().getBoolean(FEAR)) return true;
        }
        ManasSkillInstance instance = projectile.getSkill();
        // Without a mark, ownership falls back to the projectile's skill, which must match the
        // projectile kind.
        return instance != null && (nova && instance.getSkill() instanceof MilimsSoulSkill
                || fear && instance.getSkill() instanceof ScapegoatSkill);
        } catch (RuntimeException | LinkageError error) {
            WorldVoiceTargets.log(error);
            return false;
        }
    }

    public static boolean blocks(TensuraProjectile projectile, Entity candidate) {
        // Projectiles that are not owned are never filtered.
        if (projectile == null || projectile.level().isClientSide || !owned(projectile)) return false;
        try {
            // A hit on a part of a multipart entity is judged by its parent.
            Entity initialTarget = candidate instanceof PartEntity<?> part ? part.getParent() : candidate;
            if (!(initialTarget instanceof LivingEntity target)) return false;
            // Blocks when the owner is not living, when canTarget refuses the target, or for haki
            // when the size is not positive or not finite or the target lies beyond it; e.g. size
            // 6 blocks a target at squared distance 37, since 37 > 36.
            return !(projectile.getOwner() instanceof LivingEntity owner)
                    || !WorldVoiceTargets.canTarget(owner, target, true)
                    || projectile instanceof HakiField field && (!(field.getSize() > 0)
                    || !Float.isFinite(field.getSize())
                    || owner.position().distanceToSqr(target.position())
                    > (double) field.getSize() * field.getSize());
        } catch (RuntimeException | LinkageError error) {
            WorldVoiceTargets.log(error);
            // On error, block the hit rather than risk striking a protected target.
            return true;
        }
    }

    /** Binds the explosion source to its projectile before Tensura chooses affected entities synchronously. */
    public static void rememberExplosion(TensuraProjectile projectile, DamageSource source) {
        if (source == null || projectile.level().isClientSide
                || !(projectile instanceof PlasmaBallProjectile) || !owned(projectile)) return;
        // Projectiles that are not plasma balls or not owned are not recorded, so their explosions
        // are left unfiltered.
        synchronized (EXPLOSIONS) { EXPLOSIONS.put(source, projectile); }
    }

    public static void filterExplosion(ExplosionEvent.Detonate event) {
        if (event == null || event.getLevel().isClientSide) return;
        TensuraProjectile projectile;
        synchronized (EXPLOSIONS) {
            // The explosion's damage source is read through ExplosionSourceAccessor and used as
            // the lookup key.
            projectile = EXPLOSIONS.get(
                    ((ExplosionSourceAccessor) event.getExplosion()).worldvoice$damageSource());
        }
        // Only explosions whose source was remembered are filtered; removeIf drops each affected
        // entity that blocks rejects.
        if (projectile != null) event.getAffectedEntities().removeIf(entity -> blocks(projectile, entity));
    }
}

/*
 * Applies area magic damage from an owner to nearby living entities and computes how strong that
 * damage is. strike gathers candidates inside the owner's inflated bounding box, sorts them
 * nearest first, filters each by targeting rules, spherical distance, line of sight and an
 * optional cone or corridor test, then hurts and knocks back distinct targets up to a limit. While
 * each hurt call runs, its damage source sits in a per-thread identity set, so isStrike can tell
 * during damage handling that a hit came from strike. The attempted set lets repeated calls share
 * one target budget.
 */
package com.jalsavo.worldvoice.skills.ability;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class IncarnateCombat {
    // Damage sources currently being applied by strike on this thread, compared by identity.
    private static final ThreadLocal<Set<DamageSource>> STRIKES = new ThreadLocal<>();

    private IncarnateCombat() {
    }

    /**
     * True only while strike is inside target.hurt with this exact source object; the set compares
     * by identity, so an equal but distinct source does not match.
     */
    public static boolean isStrike(DamageSource source) {
        return STRIKES.get() != null && STRIKES.get().contains(source);
    }

    /**
     * Attack damage is clamped to 1..1024, or 1 if not finite, and the result to 1..2048. With
     * attack 10, scale 1.5 and base 4 this gives 19.
     */
    public static float power(LivingEntity owner, double scale, double base) {
        double value = owner.getAttributeValue(Attributes.ATTACK_DAMAGE);
        if (!Double.isFinite(value)) value = 1.0D;
        value = Math.max(1.0D, Math.min(1024.0D, value));
        double amount = value * scale + base;
        return (float) Math.max(1.0D, Math.min(2048.0D, amount));
    }

    public static int strike(
        LivingEntity owner,
        double radius,
        int limit,
        boolean directional,
        float damage,
        double knockback
    ) {
        // A fresh attempted set means the limit applies to this call alone.
        return strike(owner, radius, limit, directional, damage, knockback, new HashSet<>());
    }

    public static int strike(
        LivingEntity owner,
        double radius,
        int limit,
        boolean directional,
        float damage,
        double knockback,
        Set<UUID> attempted
    ) {
        // Returns 0 without touching anything for a missing owner, a client-side level, or a
        // radius outside (0, 12]; limit must be 1..12 and damage finite and positive.
        if (owner == null || owner.level().isClientSide || !Double.isFinite(radius) || radius <= 0.0D || radius > 12.0D) return 0;
        if (limit <= 0 || limit > 12 || !Float.isFinite(damage) || damage <= 0.0F) return 0;
        List<LivingEntity> targets = owner.level().getEntitiesOfClass(
            LivingEntity.class,
            owner.getBoundingBox().inflate(radius),
            target -> WorldVoiceTargets.canTarget(owner, target, true)
        );
        // Nearest-first order means that when the limit stops the loop, the closer targets are the
        // ones tried.
        targets = targets.stream()
            .sorted(Comparator.comparingDouble(target -> owner.position().distanceToSqr(target.position())))
            .toList();
        Set<UUID> seen = new HashSet<>();
        int hits = 0;
        Vec3 start = owner.position();
        Level level = owner.level();
        for (LivingEntity target : targets) {
            // Stop once the owner dies, leaves the level or has been moved.
            if (!owner.isAlive() || owner.isRemoved() || owner.level() != level || owner.position().distanceToSqr(start) > 0.01D) break;
            // Skips any later entry with a UUID already handled in this call.
            if (!seen.add(target.getUUID())) continue;
            // Rechecked at hit time, since earlier hurt calls in this loop run damage handling
            // that can change entities.
            if (!WorldVoiceTargets.canTarget(owner, target, true)) continue;
            // The inflated box reaches past the radius at its corners; this trims to a sphere
            // measured between feet positions.
            if (owner.position().distanceToSqr(target.position()) > radius * radius) continue;
            if (!owner.hasLineOfSight(target)) continue;
            // Directional with radius 10 or more uses the corridor test inRend; directional with a
            // smaller radius uses the front cone inFront; non-directional skips both.
            if (directional && radius >= 10.0D ? !inRend(owner, target, radius) : directional && !inFront(owner, target)) continue;
            if (attempted.contains(target.getUUID())) continue;
            // The budget counts attempts, not hits: once attempted holds limit UUIDs, no further
            // target is tried by this or any call sharing the set.
            if (attempted.size() >= limit) break;
            attempted.add(target.getUUID());
            // A new source per target keeps each identity-set entry distinct.
            DamageSource source = TensuraDamageTypes.getEntityDamageSource(owner.level(), DamageTypes.MAGIC, owner);
            Set<DamageSource> active = STRIKES.get();
            if (active == null) {
                active = Collections.newSetFromMap(new IdentityHashMap<>());
                STRIKES.set(active);
            }
            active.add(source);
            try {
                if (target.hurt(source, damage)) {
                    hits++;
                    Vec3 offset = target.position().subtract(owner.position());
                    if (offset.x * offset.x + offset.z * offset.z > 1.0e-6D) {
                        // Skipped when the target stands horizontally on the owner, where there is
                        // no direction; the negated offset pushes the target away from the owner.
                        target.knockback(knockback, -offset.x, -offset.z);
                    }
                }
            } catch (RuntimeException | LinkageError error) {
                // A failure on one target is logged and the loop moves on to the next.
                IncarnateSkill.log(error);
            } finally {
                active.remove(source);
                // Dropping the thread-local only when empty keeps entries of an outer strike that
                // is still running further up this thread.
                if (active.isEmpty()) STRIKES.remove();
            }
        }
        return hits;
    }

    /**
     * Corridor reaching 2.2 blocks either side of the look vector, up to range blocks ahead,
     * starting 1.1 above the owner's feet. It aims at the target's 60% height, capped at 2.2.
     */
    private static boolean inRend(LivingEntity owner, LivingEntity target, double range) {
        // Example: look (1,0,0), a 1.8-tall target 5 ahead and 3 aside gives forward 5 and a miss
        // squared of about 9, above 4.84, so it is outside.
        Vec3 body = target.position().add(0.0D, Math.min(2.2D, target.getBbHeight() * 0.6D), 0.0D);
        Vec3 delta = body.subtract(owner.position().add(0.0D, 1.1D, 0.0D));
        Vec3 look = owner.getLookAngle();
        double length = Math.sqrt(look.lengthSqr());
        if (!Double.isFinite(length) || length < 1.0e-6D) return false;
        double forward = (delta.x * look.x + delta.y * look.y + delta.z * look.z) / length;
        if (forward < 0.0D || forward > range) return false;
        // Squared perpendicular distance from the look line, by Pythagoras.
        double missSquared = delta.lengthSqr() - forward * forward;
        double halfWidth = 2.2D;
        return missSquared <= halfWidth * halfWidth;
    }

    /**
     * Horizontal cone test: the cosine between offset and look must be at least 0.1, about 84
     * degrees either side.
     */
    private static boolean inFront(LivingEntity owner, LivingEntity target) {
        Vec3 delta = target.position().subtract(owner.position());
        Vec3 look = owner.getLookAngle();
        double denom = Math.hypot(delta.x, delta.z) * Math.hypot(look.x, look.z);
        // A target straight above or below, or an owner looking straight up or down, counts as in
        // front.
        if (denom < 1.0e-6D) return true;
        return (delta.x * look.x + delta.z * look.z) / denom >= 0.1D;
    }
}

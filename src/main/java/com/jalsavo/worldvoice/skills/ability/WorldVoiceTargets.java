/*
 * Decides whether a caster may affect a living entity, for three callers that differ in whether
 * players may be targeted and whether both sides must be alive. Each public entry goes through
 * check, which refuses work on a client level and refuses removed or spectating casters, then
 * through permits, which refuses self, other-level, removed, spectating or allied targets and most
 * players. For an owned pet or a subordinate, permits recurses into the owner through
 * permitsOwner, tracking visited UUIDs in a path set and stopping at depth 8, so ownership chains
 * that loop or run deep are refused. A runtime or linkage error during the checks yields false and
 * is logged, rate-limited to one warning per 60 seconds.
 */
package com.jalsavo.worldvoice.skills.ability;

import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;

public final class WorldVoiceTargets {

    private static final System.Logger LOGGER =
        System.getLogger(WorldVoiceTargets.class.getName());

    /**
     * Earliest System.nanoTime value at which the next warning may be written; 0 means none has
     * been written yet.
     */
    private static long nextLog;

    private WorldVoiceTargets() {
    }

    /**
     * Live-target check: both caster and target must be alive, and players are eligible only when
     * pvp is true.
     */
    public static boolean canTarget(LivingEntity caster,
                                    LivingEntity target,
                                    boolean pvp) {
        return check(caster, target, pvp, false);
    }

    /**
     * Checks a kill reward. Players are never eligible and the victim may
     * already be dead.
     */
    public static boolean canRewardKill(LivingEntity caster, LivingEntity target) {
        return check(caster, target, false, true);
    }

    /**
     * Re-applies the target rules to an entity that was actually hit. Players
     * are eligible and liveness is not required.
     */
    public static boolean canConfirmHit(LivingEntity caster, LivingEntity target) {
        return check(caster, target, true, true);
    }

    private static boolean check(LivingEntity caster,
                                 LivingEntity target,
                                 boolean pvp,
                                 boolean allowTargetDeath) {
        // A null on either side is treated as not targetable rather than thrown.
        if (caster == null || target == null) {
            return false;
        }
        try {
            // Liveness of both entities is enforced only when allowTargetDeath is false, which is
            // how the reward and hit checks accept a victim that has already died.
            if (caster.level() == null || caster.level().isClientSide()
                || caster.isRemoved() || caster.isSpectator()
                || (!allowTargetDeath
                    && (!caster.isAlive() || !target.isAlive()))) {
                return false;
            }
            // Each top-level check starts with an empty path set, so owners visited by earlier
            // calls play no part.
            return permits(caster, target, pvp, new HashSet<>(), 0);
        } catch (RuntimeException | LinkageError error) {
            log(error);
            return false;
        }
    }

    private static boolean permits(LivingEntity caster,
                                   LivingEntity target,
                                   boolean pvp,
                                   Set<UUID> path,
                                   int depth) {
        // Alliance is tested in both directions and through SubordinateHelper; any one relation is
        // enough to spare the target.
        if (target == caster
            || target.level() != caster.level()
            || target.isRemoved()
            || target.isSpectator()
            || caster.isAlliedTo(target)
            || target.isAlliedTo(caster)
            || SubordinateHelper.isAlly(caster, target)) {
            return false;
        }
        // A player target passes only when pvp is set and the player is not in creative mode; a
        // player caster must also pass canHarmPlayer.
        if (target instanceof Player targetPlayer
            && (!pvp
                || targetPlayer.isCreative()
                || (caster instanceof Player playerCaster
                    && !playerCaster.canHarmPlayer(targetPlayer)))) {
            return false;
        }
        // Guards against ownership cycles and deep chains. For example, pet A owned by B owned by
        // A: checking A adds A, the recursion into B adds B, B's owner A is already in the path,
        // so add returns false, B fails and A is refused.
        if (depth >= 8 || !path.add(target.getUUID())) {
            return false;
        }
        try {
            // An owned pet is only a valid target if its owner is loaded and
            // is itself a valid target; a pet of the caster never is.
            if (target instanceof OwnableEntity registeredOwnable) {
                UUID registeredOwnerId =
                    registeredOwnable.getOwnerUUID();
                if (registeredOwnerId != null
                    && (registeredOwnerId.equals(caster.getUUID())
                        || !permitsOwner(
                            caster,
                            registeredOwnerId,
                            registeredOwnable.getOwner(),
                            pvp,
                            path,
                            depth
                        ))) {
                    return false;
                }
            }

            // Subordinates follow the same rule as pets: the caster's own subordinate is refused,
            // and another's passes only if its owner resolves and is itself targetable. An entity
            // that is both a pet and a subordinate must pass both checks.
            UUID subordinateOwnerId =
                SubordinateHelper.getSubordinateOwnerUUID(target);
            if (subordinateOwnerId != null
                && (subordinateOwnerId.equals(caster.getUUID())
                    || !permitsOwner(
                        caster,
                        subordinateOwnerId,
                        SubordinateHelper.getSubordinateOwner(target),
                        pvp,
                        path,
                        depth
                    ))) {
                return false;
            }
            return true;
        } finally {
            // Removing the UUID on the way out keeps the path an ancestor chain, so the same owner
            // can be checked again for the subordinate link after the pet link without looking
            // like a cycle.
            path.remove(target.getUUID());
        }
    }

    private static boolean permitsOwner(LivingEntity caster,
                                        UUID ownerId,
                                        LivingEntity resolvedOwner,
                                        boolean pvp,
                                        Set<UUID> path,
                                        int depth) {
        // An owner that cannot be resolved, or whose resolved entity carries a different UUID than
        // the one recorded, makes the dependent entity untargetable; otherwise the owner is
        // checked one level deeper.
        return resolvedOwner != null
            && ownerId.equals(resolvedOwner.getUUID())
            && permits(caster, resolvedOwner, pvp, path, depth + 1);
    }

    /**
     * Logs the first failure, then suppresses further ones until 60 seconds of System.nanoTime
     * have passed; comparing by subtraction keeps this correct if nanoTime wraps.
     */
    static void log(Throwable error) {
        long now = System.nanoTime();
        if (nextLog == 0L || now - nextLog >= 0L) {
            nextLog = now + 60_000_000_000L;
            LOGGER.log(
                System.Logger.Level.WARNING,
                "World Voice skipped a target whose eligibility could not be checked.",
                error
            );
        }
    }
}

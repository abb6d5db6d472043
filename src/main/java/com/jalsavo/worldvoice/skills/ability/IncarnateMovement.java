/*
 * Plans and performs a short horizontal dash for an owner, then runs a brief damaging surge.
 * prepare picks a destination along the flattened look direction, cut back to the last passable
 * quarter step; payAndMove rechecks the path, spends magicule and sets velocity to the full
 * offset, refunding if the move is abandoned. arm records a Surge per entity in a weak map, and
 * tick, called repeatedly, strikes in front of the owner at most once per game tick for 12 ticks.
 * The surge's shared attempted set means each target is tried at most once and at most six in all.
 */
package com.jalsavo.worldvoice.skills.ability;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class IncarnateMovement {
    private static final Map<LivingEntity, Surge> SURGES = new WeakHashMap<>();

    private IncarnateMovement() {
    }

    public static Vec3 prepare(LivingEntity owner, double requested) {
        // requested must lie in 1..8; only 8 gives the longer 1.8 dash, anything else 1.45.
        if (!canMove(owner) || !Double.isFinite(requested) || requested < 1.0D || requested > 8.0D) return null;
        Vec3 look = owner.getLookAngle();
        double horizontal = Math.hypot(look.x, look.z);
        if (!Double.isFinite(horizontal) || horizontal < 1.0e-6D) return null;
        Vec3 direction = new Vec3(look.x / horizontal, 0.0D, look.z / horizontal);
        double distance = requested >= 8.0D ? 1.8D : 1.45D;
        // Shorten the dash to the last free quarter-block step.
        for (double step = 0.25D; step <= distance; step += 0.25D) {
            if (!passable(owner, owner.position().add(direction.scale(step)))) {
                distance = step - 0.25D;
                break;
            }
        }
        // Null when even the first half block is blocked.
        return distance < 0.5D ? null : owner.position().add(direction.scale(distance));
    }

    private static boolean passable(LivingEntity owner, Vec3 position) {
        AABB box = owner.getBoundingBox().move(position.subtract(owner.position()));
        Level level = owner.level();
        for (double x : new double[] {box.minX, box.maxX}) {
            for (double z : new double[] {box.minZ, box.maxZ}) {
                // All four horizontal corners of the shifted box must lie in loaded chunks before
                // collision is tested.
                if (!level.hasChunkAt(BlockPos.containing(x, position.y, z))) return false;
            }
        }
        return level.getWorldBorder().isWithinBounds(box) && level.noCollision(owner, box);
    }

    public static boolean clearPath(LivingEntity owner, Vec3 from, Vec3 to, double maximum) {
        if (to == null || !Double.isFinite(to.x + to.y + to.z)) return false;
        // Only level paths are accepted; a vertical difference over 0.01 fails.
        if (Math.abs(from.y - to.y) > 0.01D) return false;
        Vec3 delta = to.subtract(from);
        double length = Math.sqrt(delta.lengthSqr());
        // Length must be at least 0.5 and at most min(1.8, maximum), with 0.001 slack so a 1.8
        // dash passes.
        if (!Double.isFinite(length) || length < 0.5D || length > Math.min(1.8D, maximum) + 0.001D) return false;
        // Samples at most every 0.2 blocks: 1.45 gives 8 samples at eighths, the last being the
        // destination itself; the start is not sampled.
        int steps = (int) Math.ceil(length / 0.2D);
        for (int i = 1; i <= steps; i++) {
            if (!passable(owner, from.add(delta.scale((double) i / steps)))) return false;
        }
        return true;
    }

    public static boolean payAndMove(LivingEntity owner, Vec3 origin, Vec3 destination, double cost, BooleanSupplier gate) {
        // The owner must still stand within 0.0001 blocks of origin.
        if (!canMove(owner) || !gate.getAsBoolean() || owner.position().distanceToSqr(origin) > 1.0e-8D
            || !clearPath(owner, origin, destination, 1.8D)) {
            return false;
        }
        Level level = owner.level();
        IExistence existence = TensuraStorages.getExistenceFrom(owner);
        double before = existence.getMagicule();
        if (!Double.isFinite(before) || !WorldVoiceBaseSkill.trySpendMagicule(owner, cost)) return false;
        // The refund uses the actual drop in magicule, not the requested cost.
        double spent = Math.max(0.0D, before - existence.getMagicule());
        boolean moved = false;
        try {
            // The same checks repeat after spending; if any now fails, the finally block returns
            // what was spent.
            if (!canMove(owner) || !gate.getAsBoolean() || owner.level() != level || owner.position().distanceToSqr(origin) > 1.0e-8D
                || !clearPath(owner, origin, destination, 1.8D)) {
                return false;
            }
            Vec3 delta = destination.subtract(origin);
            double currentY = owner.getDeltaMovement().y;
            if (!Double.isFinite(currentY)) currentY = 0.0D;
            // Velocity becomes the whole offset; on the ground the vertical part is at least 0.12.
            owner.setDeltaMovement(new Vec3(delta.x, owner.onGround() ? Math.max(currentY, 0.12D) : currentY, delta.z));
            // These flags mark the velocity change so vanilla sends it to the client.
            owner.hasImpulse = true;
            owner.hurtMarked = true;
            moved = true;
            return true;
        } catch (RuntimeException | LinkageError error) {
            IncarnateSkill.log(error);
            return false;
        } finally {
            // Refund the magicule if the move did not happen.
            if (!moved && spent > 0.0D) {
                existence.setMagicule(existence.getMagicule() + spent);
                existence.markDirty();
            }
        }
    }

    public static void arm(LivingEntity owner, float damage) {
        // Replaces any existing surge, which also resets its attempted set.
        SURGES.put(owner, new Surge(owner.level(), owner.level().getGameTime(), owner.position(), damage));
    }

    public static void clear(LivingEntity owner) {
        SURGES.remove(owner);
    }

    public static void tick(LivingEntity owner, ManasSkillInstance instance) {
        Surge surge = SURGES.get(owner);
        if (surge == null) return;
        long age = owner.level().getGameTime() - surge.start;
        // Ends the surge if the skill is not ready, the level changed or was collected, age is
        // outside 0..11, or the owner moved over 4 blocks since the last strike.
        if (!IncarnateSkill.ready(instance, owner) || owner.level() != surge.level.get() || age < 0L || age >= 12L
            || owner.position().distanceToSqr(surge.previous) > 16.0D) {
            clear(owner);
            return;
        }
        // Repeated calls within one game tick strike only once.
        if (age == surge.lastTick) return;
        surge.lastTick = age;
        surge.previous = owner.position();
        try {
            // Radius 2.8 is below 10, so the front-cone test applies.
            IncarnateCombat.strike(owner, 2.8D, 6, true, surge.damage, 0.6D, surge.attempted);
            // Visuals play on ages 0, 4 and 8.
            if (age % 4L == 0L) IncarnateVisuals.breakthrough(owner);
        } catch (RuntimeException | LinkageError error) {
            clear(owner);
            IncarnateSkill.log(error);
        }
    }

    private static boolean canMove(LivingEntity owner) {
        return owner != null && owner.level() instanceof ServerLevel && !owner.level().isClientSide
            && owner.isAlive() && !owner.isRemoved() && !owner.isSpectator()
            && !owner.isPassenger() && !owner.isVehicle() && !owner.isSleeping();
    }

    private static final class Surge {
        final WeakReference<Level> level;
        final long start;
        Vec3 previous;
        final float damage;
        final Set<UUID> attempted = new HashSet<>();
        /**
         * Starts at -1 so the first tick, at age 0, is not mistaken for a repeat.
         */
        long lastTick = -1L;
        Surge(Level level, long start, Vec3 previous, float damage) {
            this.level = new WeakReference<>(level);
            this.start = start;
            this.previous = previous;
            this.damage = damage;
        }
    }
}

/*
 * Remembers one safe position per skill instance in its tag and later teleports the owner back to
 * it for a magicule cost. remember writes the coordinates and dimension only when the owner stands
 * on safe ground. destination reads them back and checks them again. prepare passes that point
 * through the instant-transmission event, which may cancel or change it. payAndTeleport spends the
 * cost, moves the owner and refunds what was taken if the owner did not land. isSafe is the shared
 * check used by remember, destination, prepare and payAndTeleport, so calls go remember, prepare,
 * then payAndTeleport.
 */
package com.jalsavo.worldvoice.skills.ability;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.player.WarpPoint;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GuideSafeRoute {

    /**
     * Keys in the skill instance tag that hold the remembered point; GuideSkill reads HAS_SAFE and
     * DIMENSION through unavailableReason.
     */
    public static final String X = "WorldVoiceGuideSafeX";
    public static final String Y = "WorldVoiceGuideSafeY";
    public static final String Z = "WorldVoiceGuideSafeZ";
    public static final String HAS_SAFE = "WorldVoiceGuideHasSafe";
    public static final String DIMENSION = "WorldVoiceGuideSafeDimension";

    /**
     * Any block in this tag inside the scanned area makes a destination unsafe.
     */
    public static final TagKey<Block> UNSAFE = TagKey.create(
            Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("worldvoice_skills", "guide_unsafe_blocks"));

    private static final System.Logger LOGGER = System.getLogger(GuideSafeRoute.class.getName());

    private GuideSafeRoute() {}

    /**
     * Writes nothing and returns false unless the owner can travel, is on the ground, not burning,
     * not in water and at half health or more; with 20 max health, 9.5 fails and 10 passes.
     */
    public static boolean remember(ManasSkillInstance instance, LivingEntity owner) {

        if (instance == null || !canTravel(owner)
                || !owner.onGround() || owner.isOnFire() || owner.isInWaterOrBubble()
                || owner.getHealth() < owner.getMaxHealth() * 0.5F
                || !isSafe(owner, owner.position())) return false;

        CompoundTag tag = instance.getOrCreateTag();
        tag.putDouble(X, owner.getX());
        tag.putDouble(Y, owner.getY());
        tag.putDouble(Z, owner.getZ());
        tag.putString(DIMENSION, owner.level().dimension().location().toString());
        tag.putBoolean(HAS_SAFE, true);
        instance.markDirty();
        return true;
    }

    /**
     * Returns null when no point is stored, a coordinate is missing or non-numeric, or the owner
     * is in another dimension than the stored one.
     */
    public static Vec3 destination(ManasSkillInstance instance, LivingEntity owner) {

        if (instance == null
                || !canTravel(owner)) return null;

        CompoundTag tag = instance.getOrCreateTag();
        // TAG_ANY_NUMERIC accepts any numeric tag type for the coordinates.
        if (!tag.getBoolean(HAS_SAFE)
                || !tag.contains(X, Tag.TAG_ANY_NUMERIC)
                || !tag.contains(Y, Tag.TAG_ANY_NUMERIC)
                || !tag.contains(Z, Tag.TAG_ANY_NUMERIC)
                || !owner.level().dimension().location().toString()
                .equals(tag.getString(DIMENSION))) {
            return null;
        }

        Vec3 target = new Vec3(tag.getDouble(X), tag.getDouble(Y), tag.getDouble(Z));
        // The stored point is checked again because the blocks around it may have changed since it
        // was remembered.
        return isSafe(owner, target) ? target : null;
    }

    public static Vec3 prepare(ManasSkillInstance instance, LivingEntity owner) {

        Vec3 requested = destination(instance, owner);
        if (requested == null) return null;

        Level source = owner.level();
        // The event gets a Changeable so listeners can replace the target; the value is read back
        // afterwards.
        Changeable<Vec3> destination = Changeable.of(requested);
        try {
            if (TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.invoker()
                    .transmission(owner, owner, destination, WarpPoint.TransmissionType.ABILITY)
                    .isFalse()) return null;

            // A listener may have moved the owner to another level or changed the target, so
            // travel state and safety are checked on the final point.
            return owner.level() == source
                    && canTravel(owner)
                    && isSafe(owner, destination.get()) ? destination.get() : null;
        } catch (RuntimeException | LinkageError exception) {
            // A failing listener cancels the travel and is only logged.
            LOGGER.log(System.Logger.Level.ERROR,
                    "Guide could not validate the teleport event.", exception);
            return null;
        }
    }

    /**
     * Returns true only when the owner actually arrived at the destination; any failure after
     * spending refunds the measured amount.
     */
    public static boolean payAndTeleport(LivingEntity owner, Vec3 destination, double cost) {
        if (!canTravel(owner)
                || !isSafe(owner, destination)) return false;
        Level source = owner.level();
        IExistence existence;
        double before;
        try {
            existence = TensuraStorages.getExistenceFrom(owner);
            // The balance before spending is kept so the real charge can be measured afterwards.
            before = existence.getMagicule();
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.log(System.Logger.Level.ERROR,
                    "Guide could not access magicule storage.", exception);
            return false;
        }
        if (!Double.isFinite(before)
                || !WorldVoiceBaseSkill.trySpendMagicule(owner, cost)) return false;

        double paid = 0.0;
        boolean moved = false;
        try {
            // The charge is measured as the drop in balance, clamped at zero, so the refund
            // returns what was removed rather than the nominal cost.
            paid = Math.max(0.0, before - existence.getMagicule());
            owner.teleportTo(destination.x, destination.y, destination.z);
            // Counts as moved only in the same level and within 0.001 blocks of the target, since
            // 0.001 squared is 1e-6.
            moved = owner.level() == source && owner.position().distanceToSqr(destination) < 1.0e-6;
            if (moved) {
                owner.resetFallDistance();
                owner.setDeltaMovement(Vec3.ZERO);
            }
        } catch (RuntimeException | LinkageError exception) {
            LOGGER.log(System.Logger.Level.ERROR,
                    "Guide could not complete Safe Route.", exception);
        } finally {
            // Runs after an exception too, giving back the paid amount whenever the owner did not
            // land.
            if (!moved && paid > 0.0) {
                try {
                    existence.setMagicule(existence.getMagicule() + paid);
                    existence.markDirty();
                } catch (RuntimeException | LinkageError exception) {
                    LOGGER.log(System.Logger.Level.ERROR,
                            "Guide could not refund a failed Safe Route.", exception);
                }
            }
        }
        return moved;
    }

    /**
     * Picks a message key for why travel failed; a point that exists in the current dimension
     * falls through to "safe_blocked", which also covers a cancelled event. Expects a non-null
     * instance.
     */
    static String unavailableReason(ManasSkillInstance instance, LivingEntity owner) {
        if (owner.isPassenger() || owner.isVehicle() || owner.isSleeping()) return "travel_state";

        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(HAS_SAFE)) return "safe_point";
        if (!owner.level().dimension().location().toString().equals(tag.getString(DIMENSION))) {
            return "safe_dimension";
        }
        return "safe_blocked";
    }

    /**
     * Travel is server-side only and refused while riding, carrying a rider or sleeping.
     */
    private static boolean canTravel(LivingEntity owner) {
        return owner != null
                && owner.isAlive()
                && owner.level() instanceof ServerLevel
                && !owner.level().isClientSide
                && !owner.isPassenger()
                && !owner.isVehicle()
                && !owner.isSleeping();
    }

    public static boolean isSafe(LivingEntity owner, Vec3 destination) {
        // Validate every coordinate before it reaches Minecraft's position, bounds, or block APIs.
        if (!canTravel(owner) || destination == null || !Double.isFinite(destination.x)
                || !Double.isFinite(destination.y) || !Double.isFinite(destination.z)
                || Math.abs(destination.x) > 30_000_000.0
                || Math.abs(destination.z) > 30_000_000.0) {
            return false;
        }

        Level level = owner.level();
        // The box is the owner's standing size placed with its feet at the destination.
        AABB box = owner.getDimensions(Pose.STANDING).makeBoundingBox(destination);
        // The 0.1 margin below leaves room for the block underneath inside the build height; boxes
        // larger than 16 by 32 by 16 are refused.
        if (!Double.isFinite(box.getXsize()) || !Double.isFinite(box.getYsize())
                || !Double.isFinite(box.getZsize())
                || box.minY - 0.1 < level.getMinBuildHeight()
                || box.maxY >= level.getMaxBuildHeight()
                || box.getXsize() > 16.0 || box.getYsize() > 32.0 || box.getZsize() > 16.0
                || !level.getWorldBorder().isWithinBounds(box)) {
            return false;
        }

        // The scan area is widened 0.2 sideways and 0.1 down; a 0.6 by 1.8 box at x 10.5, y 64
        // spans x blocks 10 to 11 and y blocks 63 to 65.
        BlockPos first = BlockPos.containing(box.minX - 0.2, box.minY - 0.1, box.minZ - 0.2);
        BlockPos last = BlockPos.containing(box.maxX + 0.2, box.maxY, box.maxZ + 0.2);
        long volume = (long) (last.getX() - first.getX() + 1)
                * (last.getY() - first.getY() + 1)
                * (last.getZ() - first.getZ() + 1);
        // With the example above the volume is 2 by 3 by 2, 12 blocks; more than 4,096 blocks or
        // unloaded chunks reject.
        if (volume <= 0 || volume > 4_096 || !level.hasChunksAt(first, last)) return false;

        // The box must be free, while the same box lowered by 0.1 must collide, meaning the owner
        // stands on something.
        if (!level.noCollision(owner, box)
                || level.noCollision(owner, box.move(0.0, -0.1, 0.0))) return false;

        // The block just under the exact destination point must also have a collision shape, not
        // only some block under the box edge.
        BlockPos support = BlockPos.containing(destination.x, destination.y - 0.05, destination.z);
        if (level.getBlockState(support).getCollisionShape(level, support).isEmpty()) return false;

        // Any fluid, fire or UNSAFE block anywhere in the scanned area rejects the destination.
        for (BlockPos position : BlockPos.betweenClosed(first, last)) {
            BlockState state = level.getBlockState(position);
            if (!state.getFluidState().isEmpty()
                    || state.is(BlockTags.FIRE)
                    || state.is(UNSAFE)) {
                return false;
            }
        }
        return true;
    }
}

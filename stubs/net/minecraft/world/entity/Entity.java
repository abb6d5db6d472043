// Stand-in for Minecraft's net.minecraft.world.entity.Entity (the real game is not available here).
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Position, motion, look, bounding box and persistent data; tick() moves the entity by its motion. */
public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private int id = IDS.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private final CompoundTag persistentData = new CompoundTag();
    private final RandomSource random = RandomSource.create();
    private final EntityDimensions dimensions;
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean removed;
    private boolean addedToLevel;
    private boolean invisible;
    private int remainingFireTicks;
    public float fallDistance;
    public int tickCount;
    public boolean hasImpulse;
    public boolean hurtMarked;
    /** Set by the host when it moves the entity by its motion; no stand-in entity rides another. */
    protected boolean noPhysics;

    protected Entity(Level level, float width, float height) {
        this.level = level;
        this.dimensions = new EntityDimensions(width, height);
    }

    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public RandomSource getRandom() { return random; }
    public CompoundTag getPersistentData() { return persistentData; }
    public boolean isAddedToLevel() { return addedToLevel; }
    public void setAddedToLevel(boolean added) { this.addedToLevel = added; }

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public Vec3 getPosition(float partialTick) { return position; }
    public void setPos(Vec3 position) { this.position = position; }
    public void setPos(double x, double y, double z) { setPos(new Vec3(x, y, z)); }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }
    public double distanceToSqr(Entity other) { return position.distanceToSqr(other.position); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }

    /** The unit vector of the entity's look, from its pitch and yaw in degrees. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = -Math.toRadians(yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** The eyes stand at 85% of the entity's height. */
    public Vec3 getEyePosition() { return position.add(0, getBbHeight() * 0.85, 0); }

    /** Turns the entity to look at a point. */
    public void lookAt(Vec3 target) {
        Vec3 d = target.subtract(getEyePosition());
        setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        setXRot((float) -Math.toDegrees(Math.atan2(d.y, Math.hypot(d.x, d.z))));
    }

    public EntityDimensions getDimensions(Pose pose) { return dimensions; }
    public float getBbHeight() { return dimensions.height(); }
    public AABB getBoundingBox() { return dimensions.makeBoundingBox(position); }

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public void discard() {
        removed = true;
        if (level != null) level.removeEntity(this);
    }
    public boolean isSpectator() { return false; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public boolean isPassenger() { return false; }
    public boolean isVehicle() { return false; }
    public void resetFallDistance() { fallDistance = 0F; }

    /** Standing in water: the block at the feet holds a fluid. */
    public boolean isInWaterOrBubble() {
        return !level.getBlockState(net.minecraft.core.BlockPos.containing(position.x, position.y, position.z))
                .getFluidState().isEmpty();
    }

    /** Something solid lies just under the feet. */
    public boolean onGround() { return !level.noCollision(this, getBoundingBox().move(0.0, -0.05, 0.0)); }

    /** Entities on the same team; the stand-in host has no teams, so only identity allies. */
    public boolean isAlliedTo(Entity other) { return other == this; }

    /** One game tick: counts, burns, and moves by the current motion with gravity and drag. */
    public void tick() {
        tickCount++;
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (noPhysics) return;
        Vec3 motion = deltaMovement;
        if (motion.lengthSqr() > 1.0E-7) {
            AABB moved = getBoundingBox().move(motion);
            if (level.noCollision(this, moved)) {
                position = position.add(motion);
            } else {
                if (level.noCollision(this, getBoundingBox().move(motion.x, 0.0, motion.z))) position = position.add(motion.x, 0.0, motion.z);
                // A blocked fall stops on the top face of the whole-cube block below, as the game's collision clips it.
                double from = position.y;
                for (double k = Math.floor(from); motion.y < 0 && k >= from + motion.y
                        && level.noCollision(this, getBoundingBox().move(0.0, k - position.y, 0.0)); k--) {
                    position = new Vec3(position.x, k, position.z);
                }
            }
        }
        boolean grounded = onGround();
        double y = grounded ? Math.max(0.0, motion.y) * 0.98 : (motion.y - 0.08) * 0.98;
        double drag = grounded ? 0.546 : 0.91;
        if (!grounded && motion.y < 0) fallDistance -= (float) motion.y;
        deltaMovement = new Vec3(motion.x * drag, Math.abs(y) < 0.003 ? 0.0 : y, motion.z * drag);
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.Level (the real game is not available here).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A flat world: solid ground below y = 64 and air above, with blocks set on top of that; the
 * entities in it, game time, and the sounds played (kept as a count per sound).
 */
public abstract class Level implements BlockGetter {
    public static final int GROUND = 64;
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    public final Map<String, Integer> sounds = new LinkedHashMap<>();
    private long gameTime;
    private boolean pvp = true;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.isClientSide = clientSide;
    }

    public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public DamageSources damageSources() { return damageSources; }
    public long getGameTime() { return gameTime; }
    public void advanceTime() { gameTime++; }
    /**
     * These limits are fixed at the overworld's values here for every dimension, whereas the game
     * takes them from the level's dimension type.
     */
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }
    public boolean isPvpAllowed() { return pvp; }
    public void setPvpAllowed(boolean pvp) { this.pvp = pvp; }

    /** Every chunk inside the build height is loaded. */
    public boolean hasChunkAt(BlockPos pos) { return pos.getY() >= getMinBuildHeight() && pos.getY() < getMaxBuildHeight(); }
    public boolean hasChunksAt(BlockPos from, BlockPos to) { return hasChunkAt(from) && hasChunkAt(to); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        if (state != null) return state;
        return (pos.getY() < GROUND ? Block.STONE : Block.AIR).defaultBlockState();
    }

    public void setBlock(BlockPos pos, BlockState state) { blocks.put(pos, state); }

    /** No solid block cube meets the box. */
    public boolean noCollision(Entity entity, AABB box) {
        // Only solid block cubes are checked here; unlike the game, entities with hard hitboxes
        // and the world border never block the box.
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!getBlockState(pos).getCollisionShape(this, pos).isEmpty()
                    && box.maxX > pos.getX() && box.minX < pos.getX() + 1
                    && box.maxY > pos.getY() && box.minY < pos.getY() + 1
                    && box.maxZ > pos.getZ() && box.minZ < pos.getZ() + 1) {
                return false;
            }
        }
        return true;
    }

    /** No solid block on the segment, sampled every tenth of a block. */
    public boolean clear(Vec3 from, Vec3 to) {
        Vec3 d = to.subtract(from);
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(d.lengthSqr()) * 10));
        for (int i = 1; i < steps; i++) {
            Vec3 p = from.add(d.scale(i / (double) steps));
            BlockPos pos = BlockPos.containing(p.x, p.y, p.z);
            if (!getBlockState(pos).getCollisionShape(this, pos).isEmpty()) return false;
        }
        return true;
    }

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        entity.setAddedToLevel(true);
        return true;
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getUUID(), entity)) entity.setAddedToLevel(false);
    }

    public Entity getEntity(UUID id) { return entities.get(id); }

    public List<Entity> getAllEntities() { return new ArrayList<>(entities.values()); }

    /** Entities of the class whose bounding box meets the area and that pass the filter. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            AABB box = entity.getBoundingBox();
            if (type.isInstance(entity) && !entity.isRemoved()
                    && box.maxX >= area.minX && box.minX <= area.maxX
                    && box.maxY >= area.minY && box.minY <= area.maxY
                    && box.maxZ >= area.minZ && box.minZ <= area.maxZ
                    && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Nothing is played or sent to players here; the sound's id is only counted in sounds.
        sounds.merge(sound.location().toString(), 1, Integer::sum);
    }
}

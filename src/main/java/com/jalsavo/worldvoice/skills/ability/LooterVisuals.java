/*
 * Draws server-side cues for a looter ability. Each public entry first hands a cue to
 * WorldVoiceVfx. Most of them then run a drawing lambda through draw, which does nothing off a
 * server level and logs runtime or linkage errors through LooterSkill.log instead of throwing.
 * Shapes are built from ring, line and polygon, and all of them funnel into point, which drops
 * non-finite positions. loot also keeps a short per-owner throttle in the entity's persistent
 * data, keyed by dimension.
 */
package com.jalsavo.worldvoice.skills.ability;

import com.jalsavo.worldvoice.skills.vfx.WorldVoiceVfx;

import java.util.function.Consumer;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class LooterVisuals {
    /**
     * Dust colours are RGB components in the 0 to 1 range; 0.9 is the particle scale, shared by
     * all three colours.
     */
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.75F, 0.15F), 0.9F);
    private static final DustParticleOptions JADE = new DustParticleOptions(new Vector3f(0.12F, 0.8F, 0.42F), 0.9F);
    private static final DustParticleOptions WHITE = new DustParticleOptions(new Vector3f(1.0F, 0.97F, 0.7F), 0.9F);

    private LooterVisuals() {
    }

    public static void cut(LivingEntity owner, double radius) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.LOOTER, WorldVoiceVfx.CAST, 0, radius, false);
        draw(owner, level -> {
            // Clamps the radius to 0..9, so 12 draws at 9 and -2 at 0; a NaN radius stays NaN, and
            // point then skips every particle built from it.
            double safeRadius = Math.max(0.0, Math.min(9.0, radius));
            ring(level, null, owner.position().add(0.0, 0.12, 0.0), safeRadius, GOLD, 48);
            Vec3 origin = owner.position().add(0.0, 0.9, 0.0);
            // forward works out to the unit horizontal look direction, and across is perpendicular
            // to it, so the arcs follow where the owner faces.
            Vec3 across = right(owner.getLookAngle());
            Vec3 forward = new Vec3(-across.z, 0.0, across.x);
            for (int side = -1; side <= 1; side += 2) {
                for (int i = 0; i < 24; i++) {
                    // Sweeps from -0.6π to +0.6π in 23 equal steps, so i = 0 and i = 23 hit both
                    // ends of the arc.
                    double angle = -Math.PI * 0.6 + i * Math.PI * 1.2 / 23;
                    // Each arc reaches 0.55r sideways and 0.45r ahead at angle 0 (1.8 blocks ahead
                    // when r = 4), and side tilts the two arcs up and down in opposite directions
                    // to form a crossed slash.
                    Vec3 cut = origin.add(across.scale(Math.sin(angle) * safeRadius * 0.55))
                            .add(forward.scale(Math.cos(angle) * safeRadius * 0.45))
                            .add(0.0, side * Math.sin(angle) * 0.45, 0.0);
                    point(level, null, side < 0 ? JADE : WHITE, cut);
                }
            }
            sound(level, owner, 0.55F, 0.9F);
        });
    }

    /**
     * keen switches the WorldVoiceVfx cue from CAST to BURST, adds the upright gold and jade
     * strokes, and raises the sound pitch from 1.1 to 1.4.
     */
    public static void gilded(LivingEntity owner, boolean keen) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.LOOTER, keen ? WorldVoiceVfx.BURST : WorldVoiceVfx.CAST, 1, 1.7, false);
        draw(owner, level -> {
            ring(level, null, owner.position().add(0.0, 0.15, 0.0), 0.8, GOLD, 24);
            if (keen) {
                Vec3 across = right(owner.getLookAngle());
                // The base sits 0.6 to the side at 0.6 height. Two strokes rise from 0.1 on either
                // side of it and meet at a tip 0.4 further out and 1.7 higher, and an 8-point
                // crossbar spans 0.8 across the base.
                Vec3 base = owner.position().add(0.0, 0.6, 0.0).add(across.scale(0.6));
                Vec3 tip = base.add(across.scale(0.4)).add(0.0, 1.7, 0.0);
                line(level, null, base.add(across.scale(-0.1)), tip, GOLD, 20);
                line(level, null, base.add(across.scale(0.1)), tip, JADE, 20);
                line(level, null, base.add(across.scale(-0.4)), base.add(across.scale(0.4)), WHITE, 8);
            }
            sound(level, owner, 0.45F, keen ? 1.4F : 1.1F);
        });
    }

    public static void guard(LivingEntity owner, boolean fortress) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.LOOTER, WorldVoiceVfx.GUARD, fortress ? 1 : 0, 1.0, false);
        draw(owner, level -> {
            Vec3 center = owner.position().add(0.0, 1.0, 0.0);
            Vec3 across = right(owner.getLookAngle());
            // Draws an upright hexagon of 6 edges × 4 samples = 24 particles, in the plane of
            // across and vertical, 1.0 above the feet. fortress adds a smaller 0.65 hexagon inside
            // it.
            polygon(level, null, center, across, 0.9, JADE, 6, 4);
            if (fortress) {
                polygon(level, null, center, across, 0.65, WHITE, 6, 4);
            }
        });
    }

    public static void ready(LivingEntity owner, int guards, boolean gilded) {
        // Nothing is emitted unless there is at least one guard or gilded is set; zero or negative
        // guard counts alone emit nothing, and gilded picks variant 1 over 0.
        if (guards > 0 || gilded) {
            WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.LOOTER, WorldVoiceVfx.AURA, gilded ? 1 : 0, 0.8, true);
        }
    }

    public static void stopPassive(LivingEntity owner) {
        WorldVoiceVfx.stopPrivateAmbient(owner, WorldVoiceVfx.LOOTER);
    }

    public static void claimMarker(LivingEntity owner, LivingEntity target) {
        // A null target sends no marker.
        if (target != null) {
            WorldVoiceVfx.emit(owner, target, WorldVoiceVfx.LOOTER, WorldVoiceVfx.MARK, 0, 0.35, true);
        }
    }

    /**
     * Persistent-data keys that hold the tick when the last loot cue expires and the dimension it
     * was drawn in.
     */
    private static final String LOOT_UNTIL = "WorldVoiceLooterLootCueUntil";
    private static final String LOOT_DIM = "WorldVoiceLooterLootCueDimension";
    public static void loot(LivingEntity owner) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.LOOTER, WorldVoiceVfx.AURA, 2, 0.8, true);
        // Non-player owners get only the WorldVoiceVfx cue; the particles are sent to the owning
        // player alone.
        if (!(owner instanceof ServerPlayer player)) {
            return;
        }
        draw(owner, level -> {
            long now = level.getGameTime();
            long until = owner.getPersistentData().getLong(LOOT_UNTIL);
           String dim = level.dimension().location().toString();
           // Skips redrawing while a cue in the same dimension still has 1 to 20 ticks left. For
           // example, with until 120 and now 110 it skips, and at now 125 it redraws. A gap larger
           // than 20 also redraws.
           if (dim.equals(owner.getPersistentData().getString(LOOT_DIM))
                   && until > now && until - now > 0L && until - now <= 20L) {
                return;
           }
           owner.getPersistentData().putString(LOOT_DIM, dim);
           // Saturates at Long.MAX_VALUE so the stored expiry cannot wrap around to a negative
           // tick.
           owner.getPersistentData().putLong(LOOT_UNTIL, now > Long.MAX_VALUE - 20L ? Long.MAX_VALUE : now + 20L);
            for (int i = 0; i < 12; i++) {
                // Twelve points 30° apart on a 0.65 radius, rising 0.05 each, climb from 0.6 to
                // 1.15 height in one turn.
                double angle = i * Math.PI / 6.0;
                point(level, player, GOLD, owner.position().add(
                        Math.cos(angle) * 0.65, 0.6 + i * 0.05, Math.sin(angle) * 0.65));
            }
        });
    }

    /**
     * Vertices lie on a circle in the plane of across and the vertical axis. Each edge is sampled
     * at fractions 0, 1/samples, and so on, excluding its end, which is the next edge's start;
     * samples = 4 gives 0, 0.25, 0.5 and 0.75.
     */
    private static void polygon(ServerLevel level, ServerPlayer player, Vec3 center, Vec3 across, double radius,
            DustParticleOptions color, int sides, int samples) {
        for (int i = 0; i < sides; i++) {
            double start = Math.PI * 2 * i / sides;
            double end = Math.PI * 2 * (i + 1) / sides;
            Vec3 from = center.add(across.scale(Math.cos(start) * radius)).add(0.0, Math.sin(start) * radius, 0.0);
            Vec3 to = center.add(across.scale(Math.cos(end) * radius)).add(0.0, Math.sin(end) * radius, 0.0);
            for (int sample = 0; sample < samples; sample++) {
                point(level, player, color, from.add(to.subtract(from).scale(sample / (double) samples)));
            }
        }
    }

    /**
     * A horizontal circle with evenly spaced points; a point count of zero or less draws nothing.
     */
    private static void ring(ServerLevel level, ServerPlayer player, Vec3 center, double radius,
            DustParticleOptions color, int points) {
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2 * i / points;
            point(level, player, color, center.add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius));
        }
    }

    /**
     * Both endpoints are included, so 20 points step by 1/19 of the segment.
     */
    private static void line(ServerLevel level, ServerPlayer player, Vec3 from, Vec3 to,
            DustParticleOptions color, int points) {
        for (int i = 0; i < points; i++) {
            point(level, player, color, from.add(to.subtract(from).scale(i / (double) (points - 1))));
        }
    }

    /**
     * Returns a unit horizontal vector perpendicular to the given direction. A vertical or
     * non-finite direction has no usable horizontal part and falls back to +X.
     */
    private static Vec3 right(Vec3 direction) {
        double horizontal = Math.hypot(direction.x, direction.z);
        return Double.isFinite(horizontal) && horizontal > 1.0E-8
                ? new Vec3(direction.z / horizontal, 0.0, -direction.x / horizontal)
                : new Vec3(1.0, 0.0, 0.0);
    }

    private static void point(ServerLevel level, ServerPlayer player, DustParticleOptions color, Vec3 location) {
        if (!Double.isFinite(location.x) || !Double.isFinite(location.y) || !Double.isFinite(location.z)) {
            return;
        }
        // A null player broadcasts through the level; otherwise only that player receives the
        // single motionless particle, without the long-distance flag.
        if (player == null) {
            level.sendParticles(color, location.x, location.y, location.z, 1, 0.0, 0.0, 0.0, 0.0);
        } else {
            level.sendParticles(player, color, false, location.x, location.y, location.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    private static void sound(ServerLevel level, LivingEntity owner, float volume, float pitch) {
        // Passing null as the excluded player lets everyone nearby hear it, the owner included.
        level.playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, volume, pitch);
    }

    private static void draw(LivingEntity owner, Consumer<ServerLevel> action) {
        if (owner == null || !(owner.level() instanceof ServerLevel level) || level.isClientSide) {
            return;
        }
        try {
            action.accept(level);
        } catch (RuntimeException | LinkageError error) {
            LooterSkill.log(error);
        }
    }
}

/*
 * Draws server-side dust particles and plays sounds for the Mute Bell ability. Each public method
 * usually first reports the effect through WorldVoiceVfx.emit with a kind, a 0/1 variant flag and
 * a size. It then hands a drawing lambda to draw, which runs it only on a ServerLevel and catches
 * runtime and linkage failures. The shapes are built from ring, which lays out evenly spaced dots
 * on a horizontal circle, and point, which sends one dust particle. Failures share the static
 * lastError timestamp, so at most one warning is logged per minute.
 */
package com.jalsavo.worldvoice.skills.ability;

import com.jalsavo.worldvoice.skills.vfx.WorldVoiceVfx;

import java.util.function.Consumer;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class MuteBellVisuals {
    /**
     * Each dust option is an RGB colour with components in 0..1, followed by a particle scale;
     * SILVER is the common ring dot, and CYAN and DEEP serve as accents and as the colours of the
     * requiem or stillness variants.
     */
    private static final DustParticleOptions SILVER =
            new DustParticleOptions(new Vector3f(0.80F, 0.92F, 1.00F), 0.85F);
    private static final DustParticleOptions CYAN =
            new DustParticleOptions(new Vector3f(0.22F, 0.65F, 0.78F), 0.80F);
    private static final DustParticleOptions DEEP =
            new DustParticleOptions(new Vector3f(0.22F, 0.25F, 0.48F), 1.00F);

    private static final System.Logger LOGGER = System.getLogger(MuteBellVisuals.class.getName());
    /**
     * Wall-clock milliseconds of the last logged failure; it starts at 0, so the first failure is
     * always logged.
     */
    private static long lastError;

    private MuteBellVisuals() {
    }

    public static void wave(
            final LivingEntity owner,
            final double distance,
            final double cone,
            final boolean requiem
    ) {
        // Only the cone is checked before emitting, so a cast can be reported even when a bad
        // distance makes the drawing below return early.
        if (Double.isFinite(cone) && cone > 0.0D) {
            WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.MUTE_BELL, WorldVoiceVfx.CAST,
                    requiem ? 1 : 0, distance, false);
        }
        if (!Double.isFinite(distance) || !Double.isFinite(cone) || distance <= 0.0D || cone <= 0.0D) {
            return;
        }
        // Caps keep the drawing bounded: a distance of 30 draws to 18, and a cone of 6 draws with
        // a radius of 4.25.
        final double finalDistance = Math.min(18.0D, distance);
        final double finalCone = Math.min(4.25D, cone);
        draw(owner, level -> {
            Vec3 direction = MuteBellSupport.direction(owner);
            Vec3 origin = owner.position().add(0.0D, 1.1D, 0.0D);
            // When the aim is nearly vertical, world-up is almost parallel to it and their cross
            // product would shrink toward zero, so the x axis is used instead; right and up then
            // span the plane across the aim, where each ring is laid out.
            final Vec3 reference = Math.abs(direction.y) > 0.95D ? new Vec3(1.0D, 0.0D, 0.0D)
                    : new Vec3(0.0D, 1.0D, 0.0D);
            Vec3 right = unit(cross(direction, reference));
            Vec3 up = cross(right, direction);
            final int rings = requiem ? 6 : 4;
            final int radial = requiem ? 24 : 16;

            for (int ring = 1; ring <= rings; ring++) {
                // Ring centres are evenly spaced and the radius widens with distance: with 4
                // rings, distance 18 and cone 4.25, centres sit at 4.5, 9, 13.5 and 18, and radii
                // run from about 2.18 (0.5125 of the cone) up to 4.25.
                Vec3 center = origin.add(direction.scale(finalDistance * ring / rings));
                double radius = finalCone * (0.35D + 0.65D * ring / rings);
                for (int i = 0; i < radial; i++) {
                    double angle = i * Math.PI * 2.0D / radial;
                    // Every fourth dot uses the accent colour, so the 16-dot ring gets 4 accents
                    // and the 24-dot requiem ring gets 6.
                    point(level, i % 4 == 0 ? (requiem ? DEEP : CYAN) : SILVER,
                            center.add(right.scale(Math.cos(angle) * radius))
                                    .add(up.scale(Math.sin(angle) * radius)));
                }
            }
            // Places 18 dots along the aim axis, from 1/18 of the distance out to its full length.
            for (int i = 1; i <= 18; i++) {
                point(level, requiem ? DEEP : CYAN, origin.add(direction.scale(finalDistance * i / 18.0D)));
            }
            level.playSound(null, origin.x, origin.y, origin.z,
                    requiem ? SoundEvents.AMETHYST_BLOCK_RESONATE : SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, requiem ? 0.70F : 0.45F, requiem ? 0.50F : 0.80F);
        });
    }

    public static void field(
            final LivingEntity owner,
            final double radius,
            final boolean burst,
            final boolean stillness
    ) {
        // Unlike in wave, the emit runs before any check, so an invalid radius is still reported
        // even though nothing is drawn.
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.MUTE_BELL, burst ? WorldVoiceVfx.BURST : WorldVoiceVfx.AURA,
                stillness ? 1 : 0, radius, false);
        if (!Double.isFinite(radius) || radius <= 0.0D) {
            return;
        }
        final double finalRadius = Math.min(9.0D, radius);
        draw(owner, level -> {
            Vec3 center = owner.position().add(0.0D, 0.12D, 0.0D);
            ring(level, center, finalRadius, burst ? 48 : 32, stillness ? SILVER : CYAN);
            if (burst) {
                // The burst adds a second, DEEP ring 0.12 higher at 92% of the radius, so the two
                // rings read as a doubled edge.
                ring(level, center.add(0.0D, 0.12D, 0.0D), finalRadius * 0.92D, 32, DEEP);
            }
            if (stillness) {
                // Four walls sit at 0, 90, 180 and 270 degrees; each is an arc of 8 dots whose arc
                // angle rises from 0 to 7π/16, so the dots pull inward by cos(arc) and climb to
                // about 2.35 blocks high.
                for (int wall = 0; wall < 4; wall++) {
                    for (int i = 0; i < 8; i++) {
                        double angle = wall * Math.PI / 2.0D;
                        double arc = i * Math.PI / 16.0D;
                        Vec3 point = center.add(
                                Math.cos(angle) * finalRadius * Math.cos(arc),
                                Math.sin(arc) * 2.4D,
                                Math.sin(angle) * finalRadius * Math.cos(arc)
                        );
                        point(level, CYAN, point);
                    }
                }
            }
            if (burst) {
                level.playSound(null, center.x, center.y, center.z,
                        SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.45F, 0.65F);
            }
        });
    }

    public static void mark(final LivingEntity target) {
        WorldVoiceVfx.emit(target, null, WorldVoiceVfx.MUTE_BELL, WorldVoiceVfx.MARK, 0, 0.4D, false);
        draw(target, level -> ring(level, target.position().add(0.0D, 1.0D, 0.0D), 0.50D, 8, CYAN));
    }

    public static void impact(final LivingEntity target, final boolean requiem) {
        WorldVoiceVfx.emit(target, null, WorldVoiceVfx.MUTE_BELL, WorldVoiceVfx.GUARD,
                requiem ? 1 : 0, 1.0D, false);
        draw(target, level -> {
            Vec3 center = target.position().add(0.0D, 0.9D, 0.0D);
            ring(level, center, requiem ? 1.20D : 0.70D,
                    requiem ? 24 : 16, SILVER);
            // Twelve dots every 30 degrees form a vertical circle in the x–y plane; its radius is
            // fixed at 0.65 whatever the requiem flag is.
            for (int i = 0; i < 12; i++) {
                double angle = i * Math.PI / 6.0D;
                point(level, requiem ? DEEP : CYAN,
                        center.add(Math.cos(angle) * 0.65D, Math.sin(angle) * 0.65D, 0.0D));
            }
        });
    }

    public static void guard(final LivingEntity owner) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.MUTE_BELL, WorldVoiceVfx.GUARD, 0, 1.0D, false);
        draw(owner, level -> ring(level, owner.position().add(0.0D, 0.8D, 0.0D), 0.8D, 16, SILVER));
    }

    private static void ring(
            final ServerLevel level,
            final Vec3 center,
            final double radius,
            final int count,
            final DustParticleOptions color
    ) {
        for (int i = 0; i < count; i++) {
            // The angle steps by 2π/count on the x–z plane; a count of 0 or less draws nothing.
            double angle = Math.PI * 2.0D * i / count;
            point(level, color, center.add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius));
        }
    }

    private static Vec3 cross(final Vec3 a, final Vec3 b) {
        return new Vec3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    private static Vec3 unit(final Vec3 vector) {
        // Scales the vector by the inverse of its length, so the result has length 1.
        return vector.scale(1.0D / Math.sqrt(vector.lengthSqr()));
    }

    private static void point(final ServerLevel level, final DustParticleOptions color, final Vec3 position) {
        // Sends a count of 1 with zero spread and zero speed, so the particle appears exactly at
        // the position.
        level.sendParticles(color, position.x, position.y, position.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    private static void draw(final LivingEntity entity, final Consumer<ServerLevel> action) {
        // Client-side or missing entities skip drawing entirely; only the server sends particles
        // and sounds.
        if (entity == null || !(entity.level() instanceof ServerLevel level) || level.isClientSide) {
            return;
        }
        try {
            action.accept(level);
        } catch (final RuntimeException | LinkageError error) {
            logError(error);
        }
    }

    private static void logError(final Throwable error) {
        final long now = System.currentTimeMillis();
        // Failures within 60 seconds of the last logged one are dropped, to avoid flooding the
        // log.
        if (now - lastError <= 60_000L) {
            return;
        }
        lastError = now;
        LOGGER.log(System.Logger.Level.WARNING, "Mute Bell could not send a visual effect.", error);
    }
}

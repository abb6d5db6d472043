/*
 * Draws the server-side particles and sounds for the vengeance skill. Each public method first
 * sends a shared WorldVoiceVfx effect, then passes a drawing action to draw, which runs it only on
 * a server level and sends any runtime or linkage error to AvengerSkill.log. point sends every
 * dust particle either to everyone nearby or to the owner alone, dropping any point with a
 * non-finite coordinate. right supplies a horizontal sideways axis for the crosses and arcs.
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

public final class AvengerVisuals {
    private static final DustParticleOptions RED =
            new DustParticleOptions(new Vector3f(0.85F, 0.08F, 0.10F), 1.0F);
    private static final DustParticleOptions EMBER =
            new DustParticleOptions(new Vector3f(1.0F, 0.34F, 0.12F), 0.8F);
    private static final DustParticleOptions WHITE =
            new DustParticleOptions(new Vector3f(1.0F, 0.9F, 0.86F), 0.85F);

    private AvengerVisuals() {}

    public static void absorb(LivingEntity owner) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.AVENGER, WorldVoiceVfx.GUARD, 0, 1.0D, false);
        draw(owner, level -> {
            Vec3 center = owner.position().add(0.0D, 0.9D, 0.0D);
            // Inward, rising spiral.
            for (int i = 0; i < 24; i++) {
                // The angle steps by 30 degrees, so 24 points make two turns; the radius shrinks
                // from 1.0 to 0.425 while the points rise 0.575.
                double a = i * Math.PI / 6.0D;
                double r = 1.0D - i * 0.025D;
                point(level, null, RED, center.add(Math.cos(a) * r, i * 0.025D, Math.sin(a) * r));
            }
        });
    }

    public static void ready(LivingEntity owner, float fraction) {
        // The aura effect is sent only when some vengeance is stored, but any owner gets the call.
        if (Float.isFinite(fraction) && fraction > 0F) {
            WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.AVENGER, WorldVoiceVfx.AURA, 0, 0.8D, true);
        }
        if (owner instanceof ServerPlayer player) {
            // Foot ring shown only to the owner, filled in proportion to the stored vengeance.
            draw(owner, level -> {
                if (!Float.isFinite(fraction) || fraction <= 0F) return;
                // Example: a fraction of 0.5 gives 12 points at 15-degree steps, which is half the
                // ring; any positive fraction shows at least one point and 24 points close the
                // circle.
                int count = Math.max(1, Math.min(24, (int)Math.ceil(fraction * 24.0F)));
                for (int i = 0; i < count; i++) {
                    double a = i * Math.PI / 12.0D;
                    point(level, player, i % 3 == 0 ? EMBER : RED,
                            owner.position().add(Math.cos(a) * 0.65D, 0.12D, Math.sin(a) * 0.65D));
                }
            });
        }
    }

    public static void marker(LivingEntity owner, LivingEntity target) {
        if (target != null) {
            WorldVoiceVfx.emit(owner, target, WorldVoiceVfx.AVENGER, WorldVoiceVfx.MARK, 0, 0.4D, true);
        }
        if (owner instanceof ServerPlayer player) {
            draw(owner, level -> {
                // Same range and sight rule as payback: 324 is 18 squared, so the cross is drawn
                // only for a living target within 18 blocks that the owner can see.
                if (target == null || owner.level() != target.level() || !target.isAlive()
                        || owner.position().distanceToSqr(target.position()) > 324.0D
                        || !owner.hasLineOfSight(target)) return;
                // The cross floats 0.4 above the target's top, counting at most 4 blocks of its
                // height, and faces the owner because its side axis is perpendicular to the line
                // from owner to target.
                Vec3 center = target.position().add(0.0D, Math.min(4.0D, target.getBoundingBox().getYsize()) + 0.4D, 0.0D);
                Vec3 side = right(target.position().subtract(owner.position()));
                cross(level, player, center, side, 0.25D, RED, 4);
            });
        }
    }

    public static void payback(LivingEntity owner, LivingEntity target) {
        if (target != null) WorldVoiceVfx.emit(owner, target, WorldVoiceVfx.AVENGER, WorldVoiceVfx.LINK, 1, 1.4D, false);
        if (owner == null || target == null || owner.level() != target.level()) return;
        draw(owner, level -> {
            Vec3 start = owner.position().add(0.0D, 1.1D, 0.0D);
            Vec3 delta = target.position().add(0.0D, 0.9D, 0.0D).subtract(start);
            double distance = Math.sqrt(delta.lengthSqr());
            if (!Double.isFinite(distance)) return;
            // The drawn line stops at 18 blocks even if the target is further away.
            if (distance > 18.0D) delta = delta.scale(18.0D / distance);
            Vec3 side = right(delta);
            Vec3 end = start.add(delta);
            // Jagged double line from the owner towards the target.
            for (int i = 0; i < 28; i++) {
                double t = i / 27.0D;
                // The sign alternates each point and the sine is zero at both ends, so the zigzag
                // begins and ends on the straight line.
                double jag = (i % 2 == 0 ? 1 : -1) * 0.14D * Math.sin(Math.PI * t);
                point(level, null, RED, start.add(delta.scale(t)).add(side.scale(jag)));
                point(level, null, EMBER, start.add(delta.scale(t)).add(0.0D, -jag, 0.0D));
            }
            // A large white cross marks the end of the line, which is the target, or the 18-block
            // point when the line was shortened.
            cross(level, null, end, side, 0.9D, WHITE, 8);
            sound(level, owner, 0.65F, 0.65F);
        });
    }

    public static void refuse(LivingEntity owner) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.AVENGER, WorldVoiceVfx.BURST, 1, 1.8D, false);
        draw(owner, level -> {
            Vec3 center = owner.position().add(0.0D, 0.12D, 0.0D);
            Vec3 side = right(owner.getLookAngle());
            for (int i = 0; i < 32; i++) {
                // 32 points at 11.25-degree steps make one full ring of radius 1.05 at the owner's
                // feet.
                double a = i * Math.PI / 16.0D;
                point(level, null, RED, center.add(Math.cos(a) * 1.05D, 0.0D, Math.sin(a) * 1.05D));
            }
            // Two arcs rising on either side of the owner.
            for (int sideIndex = -1; sideIndex <= 1; sideIndex += 2) {
                for (int i = 0; i < 24; i++) {
                    // Each arc leans up to 0.8 outward, sideways from where the owner is looking,
                    // at its middle and rises 2.3 in total.
                    double t = i / 23.0D, arc = Math.sin(t * Math.PI);
                    point(level, null, WHITE,
                            center.add(side.scale(sideIndex * arc * 0.8D)).add(0.0D, t * 2.3D, 0.0D));
                }
            }
            sound(level, owner, 0.5F, 1.25F);
        });
    }

    private static void cross(ServerLevel level, ServerPlayer only, Vec3 center, Vec3 side,
                              double size, DustParticleOptions color, int count) {
        for (int sign = -1; sign <= 1; sign += 2) for (int i = 0; i < count; i++) {
            // t spreads count points evenly from -size to +size; the callers pass 4 or 8. Using
            // sign * t for the height draws the two diagonals of an X in the plane of side and
            // vertical.
            double t = -size + (2.0D * size * i) / (count - 1.0D);
            point(level, only, color, center.add(side.scale(t)).add(0.0D, sign * t, 0.0D));
        }
    }

    // Horizontal unit vector perpendicular to the direction, or +X when it has no horizontal part.
    private static Vec3 right(Vec3 direction) {
        double length = Math.hypot(direction.x, direction.z);
        // Example: a direction of (0, 0, 1) gives (1, 0, 0); a vertical or non-finite direction
        // also falls back to (1, 0, 0).
        return !Double.isFinite(length) || length <= 1.0E-8D
                ? new Vec3(1, 0, 0) : new Vec3(direction.z / length, 0, -direction.x / length);
    }

    private static void point(ServerLevel level, ServerPlayer only, DustParticleOptions color, Vec3 p) {
        if (!Double.isFinite(p.x) || !Double.isFinite(p.y) || !Double.isFinite(p.z)) return;
        // Each point is one particle with no spread and no speed; when a player is given, only
        // that player receives it.
        if (only == null) level.sendParticles(color, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        else level.sendParticles(only, color, false, p.x, p.y, p.z, 1, 0, 0, 0, 0);
    }

    private static void sound(ServerLevel level, LivingEntity owner, float volume, float pitch) {
        // A null player makes the sound play for everyone nearby, the owner included.
        level.playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, volume, pitch);
    }

    private static void draw(LivingEntity owner, Consumer<ServerLevel> action) {
        if (owner == null || !(owner.level() instanceof ServerLevel level) || level.isClientSide) return;
        try { action.accept(level); } catch (RuntimeException | LinkageError error) { AvengerSkill.log(error); }
    }
}

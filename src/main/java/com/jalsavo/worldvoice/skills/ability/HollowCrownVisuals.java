/*
 * Draws Hollow Crown cues as server-sent dust particles, plus one sound, after passing each cue to
 * WorldVoiceVfx. Shapes are built from ring, which places points on a horizontal circle, and line,
 * which spaces points between two positions. Both go through point, which sends each particle
 * either to everyone or to one player. Every drawing body runs inside draw, which does nothing off
 * the server level or for a null owner.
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

/// Server-drawn Hollow Crown particles and sounds. Drawing failures are
/// logged and contained.
public final class HollowCrownVisuals {
    private static final DustParticleOptions BRONZE =
            new DustParticleOptions(new Vector3f(0.95F, 0.56F, 0.16F), 0.95F);
    private static final DustParticleOptions VIOLET =
            new DustParticleOptions(new Vector3f(0.28F, 0.10F, 0.40F), 1.05F);
    private static final DustParticleOptions GOLD =
            new DustParticleOptions(new Vector3f(1.00F, 0.86F, 0.48F), 0.85F);

    private HollowCrownVisuals() {
    }

    /**
     * actor sends the shape only to the owner, who must then be a server player, and skips the
     * sound. command turns the violet half of each spike gold and lowers the pitch.
     */
    public static void crown(LivingEntity owner, boolean command, boolean actor) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.CROWN, actor ? WorldVoiceVfx.AURA : WorldVoiceVfx.CAST, command ? 1 : 0, 1.7, actor);
        if (actor && !(owner instanceof ServerPlayer)) return;
        draw(owner, level -> {
            ServerPlayer only = actor ? (ServerPlayer) owner : null;
            // The crown sits 0.25 above the head, with body height counted as at most 4 blocks.
            Vec3 center = owner.position().add(0, Math.min(4, owner.getBoundingBox().getYsize()) + .25, 0);
            ring(level, only, center, .58, BRONZE, 24);
            // Five spikes sit 72 degrees apart. Each spike rises from two ring points 0.42 radians
            // to either side up to a tip 0.48 higher and slightly farther out.
            for (int i = 0; i < 5; i++) {
                double angle = Math.PI * 2 * i / 5;
                Vec3 point = center.add(Math.cos(angle) * .65, .48, Math.sin(angle) * .65);
                Vec3 left = center.add(Math.cos(angle - .42) * .58, 0, Math.sin(angle - .42) * .58);
                Vec3 right = center.add(Math.cos(angle + .42) * .58, 0, Math.sin(angle + .42) * .58);
                line(level, only, left, point, command ? GOLD : VIOLET, 4);
                line(level, only, point, right, BRONZE, 4);
            }
            if (!actor) sound(level, owner, .55F, command ? .55F : .85F);
        });
    }

    public static void kneel(LivingEntity owner, double radius) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.CROWN, WorldVoiceVfx.BURST, 0, radius, false);
        // The shared crown drawn here also plays the sound.
        crown(owner, false, false);
        draw(owner, level -> {
            Vec3 center = owner.position().add(0, .12, 0);
            // The outer ring and spokes are capped at 10 blocks; a radius under 1.2 makes the
            // spokes point inward from the inner ring.
            ring(level, null, center, Math.min(10, radius), VIOLET, 64);
            ring(level, null, center, 1.2, BRONZE, 32);
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4;
                line(level, null, center.add(Math.cos(angle) * 1.2, 0, Math.sin(angle) * 1.2),
                        center.add(Math.cos(angle) * Math.min(10, radius), 0,
                                Math.sin(angle) * Math.min(10, radius)), GOLD, 6);
            }
        });
    }

    public static void attention(LivingEntity owner, LivingEntity target) {
        if (target != null) WorldVoiceVfx.emit(owner, target, WorldVoiceVfx.CROWN, WorldVoiceVfx.MARK, 1, .4, true);
        if (!(owner instanceof ServerPlayer player) || target == null) return;
        draw(owner, level -> {
            // Drawn only when the target is in the same level, in line of sight and within 13
            // blocks, since 169 is 13 squared.
            if (owner.level() != target.level() || !owner.hasLineOfSight(target)
                    || owner.position().distanceToSqr(target.position()) > 169) return;
            Vec3 top = target.position().add(0, Math.min(4, target.getBoundingBox().getYsize()) + .5, 0);
            Vec3 toward = target.position().subtract(owner.position());
            double horizontal = Math.hypot(toward.x, toward.z);
            // side is the horizontal unit vector perpendicular to the owner-to-target direction,
            // falling back to the x axis when the target is straight above or below. Example:
            // toward (3, 0, 4) gives horizontal 5 and side (0.8, 0, -0.6).
            Vec3 side = Double.isFinite(horizontal) && horizontal > 1.0E-8
                    ? new Vec3(toward.z / horizontal, 0, -toward.x / horizontal) : new Vec3(1, 0, 0);
            line(level, player, top.add(side.scale(-.30)).add(0, .30, 0), top, GOLD, 4);
            line(level, player, top, top.add(side.scale(.30)).add(0, .30, 0), BRONZE, 4);
        });
    }

    public static void guard(LivingEntity owner) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.CROWN, WorldVoiceVfx.GUARD, 0, 1, false);
        draw(owner, level -> {
            Vec3 center = owner.position().add(0, 1, 0);
            ring(level, null, center, .8, GOLD, 20);
            ring(level, null, center.add(0, .25, 0), .6, VIOLET, 16);
        });
    }

    private static void ring(ServerLevel level, ServerPlayer only, Vec3 center, double radius,
                             DustParticleOptions kind, int count) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2 * i / count;
            point(level, only, kind, center.add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius));
        }
    }

    private static void line(ServerLevel level, ServerPlayer only, Vec3 start, Vec3 end,
                             DustParticleOptions kind, int count) {
        // Fractions run from 0 to 1 inclusive: count 4 gives 0, 1/3, 2/3 and 1. Count 1 divides 0
        // by 0, and point discards the NaN position.
        for (int i = 0; i < count; i++) point(level, only, kind,
                start.add(end.subtract(start).scale(i / (double) (count - 1))));
    }

    private static void point(ServerLevel level, ServerPlayer only, DustParticleOptions kind, Vec3 point) {
        if (!Double.isFinite(point.x) || !Double.isFinite(point.y) || !Double.isFinite(point.z)) return;
        // Each call sends one motionless particle, to all players when only is null and otherwise
        // to that player alone.
        if (only == null) level.sendParticles(kind, point.x, point.y, point.z, 1, 0, 0, 0, 0);
        else level.sendParticles(only, kind, false, point.x, point.y, point.z, 1, 0, 0, 0, 0);
    }

    private static void sound(ServerLevel level, LivingEntity owner, float volume, float pitch) {
        // A null player sends the sound to everyone nearby, the owner included.
        level.playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, volume, pitch);
    }

    private static void draw(LivingEntity owner, Consumer<ServerLevel> action) {
        if (owner == null || !(owner.level() instanceof ServerLevel level) || level.isClientSide) return;
        try { action.accept(level); } catch (RuntimeException | LinkageError error) {
            HollowCrownSkill.log(error);
        }
    }
}

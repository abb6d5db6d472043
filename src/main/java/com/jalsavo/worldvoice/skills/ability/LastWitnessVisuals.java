/*
 * Draws the Last Witness skill's effects on the server. Each public method first passes a named
 * cue to WorldVoiceVfx.emit, then uses draw to send dust particles and an amethyst resonance
 * sound. draw runs the drawing only when the caster is in a ServerLevel, and it logs any runtime
 * or linkage error. The shapes come from a few helpers: facing turns a direction into a sideways
 * horizontal axis, diamond and groundDiamond trace upright and flat rhombi, and point sends one
 * dust particle to everyone nearby or to a single player. witnessSeal and marker draw only when
 * visible passes, and ready and marker draw only for a ServerPlayer caster.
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

/** Particle and sound effects for the Last Witness skill. */
public final class LastWitnessVisuals {
    /**
     * Dust colours are RGB floats in 0..1 followed by a particle scale, and the shapes below share
     * these three.
     */
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1F, .80F, .40F), .85F);
    private static final DustParticleOptions INDIGO = new DustParticleOptions(new Vector3f(.40F, .35F, .85F), .80F);
    private static final DustParticleOptions PEARL = new DustParticleOptions(new Vector3f(1F, .95F, .80F), .85F);

    private LastWitnessVisuals() {}

    /** Gold and indigo arcs in front of the caster with a small diamond at the center. */
    public static void recordPulse(LivingEntity caster) {
        WorldVoiceVfx.emit(caster, null, WorldVoiceVfx.WITNESS, WorldVoiceVfx.CAST, 0, 1.7, false);
        draw(caster, level -> {
            Vec3 origin = caster.position().add(0, 1.0, 0);
            Vec3 side = facing(caster.getLookAngle());
            // Twenty samples sweep from -1.1 (i = 0) to +1.1 (i = 19) along the sideways axis.
            // lift follows half a sine wave, 0 at both ends and about .45 in the middle, so gold
            // bows up and indigo mirrors it down into a lens shape one block above the caster's
            // feet.
            for (int i = 0; i < 20; i++) {
                double across = -1.1 + 2.2 * i / 19.0;
                double lift = .45 * Math.sin(i * Math.PI / 19.0);
                point(level, null, GOLD, origin.add(side.scale(across)).add(0, lift, 0));
                point(level, null, INDIGO, origin.add(side.scale(across)).add(0, -lift, 0));
            }
            // A pearl diamond of radius .30 with 4 points per edge, 16 in all, standing in the
            // plane of the sideways axis and vertical.
            diamond(level, null, origin, .30, PEARL, 4, side);
            sound(level, caster, .4F, .8F);
        });
    }

    /** Witness Seal diamonds around the sealed target. */
    public static void witnessSeal(LivingEntity caster, LivingEntity target) {
        if (target != null) WorldVoiceVfx.emit(caster, target, WorldVoiceVfx.WITNESS, WorldVoiceVfx.MARK, 0, .4, false);
        draw(caster, level -> {
            // visible is checked inside the lambda, so a null, dead, removed, distant or hidden
            // target gets no particles and no sound.
            if (!visible(caster, target)) return;
            // Using the sideways axis of the caster-to-target direction makes both diamonds face
            // the caster.
            Vec3 side = facing(target.position().subtract(caster.position()));
            diamond(level, null, target.position().add(0, 1.0, 0), .80, GOLD, 6, side);
            diamond(level, null, target.position().add(0, 1.0, 0), .50, INDIGO, 4, side);
            sound(level, target, .35F, 1.3F);
        });
    }

    public static void arm(LivingEntity caster) {
        WorldVoiceVfx.emit(caster, null, WorldVoiceVfx.WITNESS, WorldVoiceVfx.BURST, 1, 1.7, false);
        draw(caster, level -> {
            Vec3 base = caster.position().add(0, .12, 0);
            // Two nested flat diamonds sit just above the caster's feet: gold at radius 1.10 with
            // 32 points, and indigo at .75 with 24.
            groundDiamond(level, null, base, 1.10, GOLD, 8);
            groundDiamond(level, null, base, .75, INDIGO, 6);
            sound(level, caster, .5F, .6F);
        });
    }

    /** Ground diamond shown only to the caster. */
    public static void ready(LivingEntity caster) {
        WorldVoiceVfx.emit(caster, null, WorldVoiceVfx.WITNESS, WorldVoiceVfx.AURA, 1, .8, true);
        // The caster-only particles need a ServerPlayer to send to, so other casters get only the
        // emit call.
        if (!(caster instanceof ServerPlayer player)) return;
        draw(caster, level -> groundDiamond(level, player, caster.position().add(0, .15, 0), .70, GOLD, 3));
    }

    /** Marker above the target's head, shown only to the caster. */
    public static void marker(LivingEntity caster, LivingEntity target) {
        if (target != null) WorldVoiceVfx.emit(caster, target, WorldVoiceVfx.WITNESS, WorldVoiceVfx.MARK, 0, .35, true);
        if (!(caster instanceof ServerPlayer player)) return;
        draw(caster, level -> {
            if (!visible(caster, target)) return;
            // Box height is capped at 4 before the .35 offset, so a 1.8-tall player gets 2.15 and
            // a 10-tall entity gets 4.35.
            double height = Math.min(4.0, target.getBoundingBox().getYsize()) + .35;
            diamond(level, player, target.position().add(0, height, 0), .30, PEARL, 3,
                    facing(target.position().subtract(caster.position())));
        });
    }

    /** Guard diamond and indigo ring around the caster. */
    public static void guard(LivingEntity caster) {
        WorldVoiceVfx.emit(caster, null, WorldVoiceVfx.WITNESS, WorldVoiceVfx.GUARD, 0, 1.0, false);
        draw(caster, level -> {
            Vec3 center = caster.position().add(0, 1.0, 0);
            diamond(level, null, center, 1.10, PEARL, 8, facing(caster.getLookAngle()));
            // Twelve indigo points every 30 degrees (PI/6) form a horizontal circle of radius .9
            // at the diamond's height.
            for (int i = 0; i < 12; i++) {
                double a = Math.PI * i / 6.0;
                point(level, null, INDIGO, center.add(Math.cos(a) * .9, 0, Math.sin(a) * .9));
            }
            sound(level, caster, .5F, .5F);
        });
    }

    /** Final Statement: a twisting beam from caster to target, ending in a diamond and a gold ring. */
    public static void finalStatement(LivingEntity caster, LivingEntity target) {
        if (target != null) WorldVoiceVfx.emit(caster, target, WorldVoiceVfx.WITNESS, WorldVoiceVfx.LINK, 1, 1.5, false);
        // Only nulls and different levels stop this path; visible is not used, so line of sight,
        // liveness and the 32-block range are not checked.
        if (caster == null || target == null || caster.level() != target.level()) return;
        draw(caster, level -> {
            Vec3 a = caster.position().add(0, 1.05, 0);
            Vec3 b = target.position().add(0, .9, 0);
            Vec3 delta = b.subtract(a);
            double length = Math.sqrt(delta.lengthSqr());
            if (!Double.isFinite(length)) return;
            // Beyond 24 blocks the beam is shortened to 24 blocks toward b, while the end diamond
            // and ring still sit at b. For example, at length 48 delta is halved.
            if (length > 24.0) delta = delta.scale(24.0 / length);
            // i starts at 1, so no point sits at the caster's chest. With arch = .12·sin(4πt), the
            // 24 samples make two full waves, with gold and indigo mirrored so they cross. Spacing
            // grows with length, to one block on a 24-block beam.
            for (int i = 1; i <= 24; i++) {
                double t = i / 24.0;
                double arch = Math.sin(t * Math.PI * 4) * .12;
                point(level, null, GOLD, a.add(delta.scale(t)).add(0, arch, 0));
                point(level, null, INDIGO, a.add(delta.scale(t)).add(0, -arch, 0));
            }
            diamond(level, null, b, 1.10, PEARL, 8, facing(b.subtract(a)));
            // Sixteen gold points every 22.5 degrees at radius .75 ring the target end.
            for (int i = 0; i < 16; i++) {
                double angle = Math.PI * i / 8.0;
                point(level, null, GOLD, b.add(Math.cos(angle) * .75, 0, Math.sin(angle) * .75));
            }
            sound(level, caster, .65F, .65F);
        });
    }

    /**
     * True only for a live, unremoved target in the caster's level, within 32 blocks (1024 is 32
     * squared) and in the caster's line of sight.
     */
    private static boolean visible(LivingEntity caster, LivingEntity target) {
        return caster != null && target != null && target.isAlive() && !target.isRemoved()
                && caster.level() == target.level() && caster.position().distanceToSqr(target.position()) <= 1024.0
                && caster.hasLineOfSight(target);
    }

    private static Vec3 facing(Vec3 raw) {
        // Returns the horizontal unit vector 90 degrees from raw, (z, 0, -x) divided by the
        // horizontal length, so raw (0, 0, 1) gives (1, 0, 0). Straight-up, straight-down and
        // non-finite directions have no usable horizontal part and fall back to +x.
        double horizontal = Math.hypot(raw.x, raw.z);
        return Double.isFinite(horizontal) && horizontal > 1.0E-8 ? new Vec3(raw.z / horizontal, 0, -raw.x / horizontal) : new Vec3(1, 0, 0);
    }

    private static void diamond(ServerLevel level, ServerPlayer only, Vec3 center, double radius,
            DustParticleOptions dust, int perSide, Vec3 facing) {
        // Each side walks linearly from the unit-circle point at side·90° toward the next, tracing
        // (1,0), (0,1), (-1,0), (0,-1). progress stops short of 1, so each corner is drawn once,
        // giving 4·perSide points. x runs along facing and y is vertical, so the diamond stands
        // upright.
        for (int side = 0; side < 4; side++) for (int i = 0; i < perSide; i++) {
            double a = Math.PI / 2 * side, b = a + Math.PI / 2, progress = i / (double) perSide;
            double x = (1 - progress) * Math.cos(a) + progress * Math.cos(b);
            double y = (1 - progress) * Math.sin(a) + progress * Math.sin(b);
            point(level, only, dust, center.add(facing.scale(radius * x)).add(0, radius * y, 0));
        }
    }

    private static void groundDiamond(ServerLevel level, ServerPlayer only, Vec3 center, double radius,
            DustParticleOptions dust, int perSide) {
        // The same rhombus as diamond, but laid flat on world x and z, so no facing applies.
        for (int side = 0; side < 4; side++) for (int i = 0; i < perSide; i++) {
            double a = Math.PI / 2 * side, b = a + Math.PI / 2, progress = i / (double) perSide;
            point(level, only, dust, center.add(radius * ((1 - progress) * Math.cos(a) + progress * Math.cos(b)), 0,
                    radius * ((1 - progress) * Math.sin(a) + progress * Math.sin(b))));
        }
    }

    private static void point(ServerLevel level, ServerPlayer only, DustParticleOptions dust, Vec3 point) {
        // A NaN or infinite coordinate drops the particle rather than sending it.
        if (!Double.isFinite(point.x) || !Double.isFinite(point.y) || !Double.isFinite(point.z)) return;
        // A null only broadcasts to players near the point; otherwise only that player receives
        // it. Count 1 with zero spread and speed places the particle exactly on the point.
        if (only == null) level.sendParticles(dust, point.x, point.y, point.z, 1, 0, 0, 0, 0);
        else level.sendParticles(only, dust, false, point.x, point.y, point.z, 1, 0, 0, 0, 0);
    }

    private static void sound(ServerLevel level, LivingEntity sourceEntity, float volume, float pitch) {
        // A null player argument plays the sound for every nearby player, at the entity's position
        // on the players channel.
        level.playSound(null, sourceEntity.getX(), sourceEntity.getY(), sourceEntity.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, volume, pitch);
    }

    // Rendering is cosmetic; errors are logged instead of propagating to the caller.
    private static void draw(LivingEntity caster, Consumer<ServerLevel> action) {
        // A null caster or a client-side level skips drawing entirely; otherwise the action runs
        // at once inside the try.
        if (caster != null && caster.level() instanceof ServerLevel level && !level.isClientSide) {
            try {
                action.accept(level);
            } catch (RuntimeException | LinkageError exception) {
                LastWitnessSkill.log(exception);
            }
        }
    }
}

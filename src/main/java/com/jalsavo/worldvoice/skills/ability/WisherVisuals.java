/*
 * Static effect helpers for the wisher skill. Each public method first asks WorldVoiceVfx.emit for
 * a shared effect, then usually draws extra dust shapes and sometimes a sound through draw().
 * draw() runs only on a server level and logs runtime or linkage errors through WisherSkill.log.
 * Every shape (star, ring, ribbon, small diamond) ends in point(), which drops non-finite
 * positions and either broadcasts a particle or sends it to one player. luck and ready draw only
 * for a ServerPlayer caster and show their shapes to that player alone.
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

public final class WisherVisuals {
    /**
     * Three shared dust colours, each an RGB triple in 0..1 plus a particle scale, reused by every
     * shape below.
     */
    private static final DustParticleOptions IVORY =
            new DustParticleOptions(new Vector3f(1.0F, 0.94F, 0.72F), 0.95F);
    private static final DustParticleOptions ROSE =
            new DustParticleOptions(new Vector3f(1.0F, 0.48F, 0.70F), 0.85F);
    private static final DustParticleOptions WHITE =
            new DustParticleOptions(new Vector3f(1.0F, 1.0F, 1.0F), 0.90F);
    private WisherVisuals() {}
    public static void barrier(LivingEntity caster, float value) {
        // Values above 100 pick effect level 5 and anything else, NaN included, picks 4; 150 gives
        // 5 and exactly 100 gives 4.
        WorldVoiceVfx.emit(caster, null, WorldVoiceVfx.WISHER, WorldVoiceVfx.AURA,
                value > 100F ? 5 : 4, 1.1D, true);
    }
    public static void stopBarrier(LivingEntity caster) {
        WorldVoiceVfx.stopPrivateAmbient(caster, WorldVoiceVfx.WISHER);
    }
    /**
     * Outcome 0 and 1 get their own layouts, and any other value uses the third. A radius that is
     * not above zero, NaN included, passes 1.8 to the shared effect. In the third layout the ring
     * radius is clamped to 0..10, and a NaN radius yields NaN positions that point() drops, so
     * no ring appears.
     */
    public static void spark(LivingEntity caster, int outcome, double radius) {
        WorldVoiceVfx.emit(caster, null, WorldVoiceVfx.WISHER, WorldVoiceVfx.CAST, outcome,
                radius > 0D ? radius : 1.8D, false);
        draw(caster, level -> {
            Vec3 origin = caster.position().add(0D, 1.0D, 0D);
            // Stars are laid out in the vertical plane spanned by this horizontal side vector and
            // the up axis, so they face along the caster's horizontal look direction.
            Vec3 side = right(caster.getLookAngle());
            if (outcome == 0) {
                ribbons(level, caster);
                star(level, null, origin, side, 0.8D, WHITE, 2);
            } else if (outcome == 1) {
                star(level, null, origin, side, 1.0D, IVORY, 2);
                star(level, null, origin, side, 0.55D, WHITE, 2);
                ring(level, null, caster.position().add(0D, 0.12D, 0D),
                        1.2D, ROSE, 24);
            } else {
                ring(level, null, caster.position().add(0D, 0.12D, 0D),
                        Math.max(0D, Math.min(10D, radius)), IVORY, 40);
                star(level, null, origin, side, 1.3D, WHITE, 4);
            }
            // Pitch follows the outcome: 0 gives 1.55, 1 gives 1.25 and any other outcome 1.8.
            sound(level, caster, 0.45F,
                    outcome == 0 ? 1.55F : outcome == 1 ? 1.25F : 1.8F);
        });
    }
    public static void wish(LivingEntity caster) {
        WorldVoiceVfx.emit(caster, null, WorldVoiceVfx.WISHER, WorldVoiceVfx.BURST, 3, 2.2D, false);
        draw(caster, level -> {
            ribbons(level, caster);
            Vec3 side = right(caster.getLookAngle());
            // Five small stars sit 72 degrees apart on a 1.35 radius circle at height 1.4 plus 0.3
            // times the sine; index 0 lands at offset (1.35, 1.4, 0) and index 1 near (0.42, 1.69,
            // 1.28).
            for (int index = 0; index < 5; index++) {
                double angle = Math.PI * 2D * index / 5D;
                star(level, null,
                        caster.position().add(Math.cos(angle) * 1.35D,
                                1.4D + Math.sin(angle) * 0.30D,
                                Math.sin(angle) * 1.35D),
                        side, 0.30D, IVORY, 1);
            }
            ring(level, null, caster.position().add(0D, 0.12D, 0D),
                    1.6D, WHITE, 32);
            sound(level, caster, 0.6F, 1.05F);
        });
    }
    public static void guard(LivingEntity caster, boolean auto) {
        WorldVoiceVfx.emit(caster, null, WorldVoiceVfx.WISHER, WorldVoiceVfx.GUARD, auto ? 1 : 0,
                1D, false);
        draw(caster, level -> {
            Vec3 origin = caster.position().add(0D, 1.0D, 0D);
            Vec3 side = right(caster.getLookAngle());
            star(level, null, origin, side, 1.0D, IVORY, 2);
            if (auto) {
                star(level, null, origin, side, 0.55D, WHITE, 2);
                ring(level, null, caster.position().add(0D, 0.13D, 0D),
                        1.1D, ROSE, 24);
            }
        });
    }
    public static void luck(LivingEntity caster) {
        WorldVoiceVfx.emit(caster, null, WorldVoiceVfx.WISHER, WorldVoiceVfx.MARK, 0, 0.4D, true);
        // Non-player casters get only the shared effect; the star is sent to the casting player
        // alone.
        if (caster instanceof ServerPlayer player) {
            draw(caster, level -> star(level, player,
                    caster.position().add(0D, 1.9D, 0D),
                    right(caster.getLookAngle()), 0.35D, ROSE, 2));
        }
    }
    public static void ready(LivingEntity caster, int count, boolean flowing) {
        // The aura is requested only when there is something to show; the player-only drawing
        // below still runs but draws nothing when count is 0 and flowing is false.
        if (count > 0 || flowing) {
            WorldVoiceVfx.emit(caster, null, WorldVoiceVfx.WISHER, WorldVoiceVfx.AURA, 0, 0.8D, true);
        }
        if (!(caster instanceof ServerPlayer player)) {
            return;
        }
        draw(caster, level -> {
            Vec3 side = right(caster.getLookAngle());
            // Slots step by a quarter of pi, so the clamp to 8 keeps markers within one full
            // circle; count 3 puts markers at 0, 45 and 90 degrees.
            int shown = Math.max(0, Math.min(8, count));
            for (int index = 0; index < shown; index++) {
                double angle = Math.PI * index / 4D;
                Vec3 focus = caster.position().add(
                        Math.cos(angle) * 0.70D, 0.40D, Math.sin(angle) * 0.70D);
                // Each marker is four points 0.09 from its focus in the side and vertical plane,
                // forming a small diamond.
                for (int segment = 0; segment < 4; segment++) {
                    double edge = Math.PI * segment / 2D;
                    point(level, player, IVORY, focus
                            .add(side.scale(Math.cos(edge) * 0.09D))
                            .add(0D, Math.sin(edge) * 0.09D, 0D));
                }
            }
            if (flowing) {
                ring(level, player, caster.position().add(0D, 0.12D, 0D),
                        0.45D, ROSE, 16);
            }
        });
    }
    /**
     * Two opposite helices: strand 1 is offset by pi, and each strand's 24 points step pi/12,
     * making two full turns while rising from 0.15 to 0.15 + 23 * 0.075 = 1.875 above the feet.
     */
    private static void ribbons(ServerLevel level, LivingEntity caster) {
        for (int strand = 0; strand < 2; strand++) {
            for (int index = 0; index < 24; index++) {
                double angle = Math.PI * index / 12D + strand * Math.PI;
                point(level, null, strand == 0 ? ROSE : WHITE,
                        caster.position().add(Math.cos(angle) * 0.75D,
                                0.15D + index * 0.075D,
                                Math.sin(angle) * 0.75D));
            }
        }
    }
    /**
     * Ten vertices alternate the outer radius and 0.43 times it, starting at the top (pi/2) and
     * stepping 36 degrees. Each edge is sampled at fractions sample/samples, so its end comes from
     * the next edge's start; samples 1 draws only the vertices, and a star has 10 * samples
     * points.
     */
    private static void star(ServerLevel level, ServerPlayer only, Vec3 center,
            Vec3 side, double radius, DustParticleOptions color, int samples) {
        for (int point = 0; point < 10; point++) {
            double angle = Math.PI / 2D + point * Math.PI / 5D;
            double nextAngle = angle + Math.PI * 2D / 10D;
            double a = point % 2 == 0 ? radius : radius * 0.43D;
            double b = point % 2 == 0 ? radius * 0.43D : radius;
            Vec3 start = center.add(side.scale(Math.cos(angle) * a))
                    .add(0D, Math.sin(angle) * a, 0D);
            Vec3 end = center.add(side.scale(Math.cos(nextAngle) * b))
                    .add(0D, Math.sin(nextAngle) * b, 0D);
            for (int sample = 0; sample < samples; sample++) {
                point(level, only, color, start.add(end.subtract(start)
                        .scale((double) sample / samples)));
            }
        }
    }
    /**
     * Points are spaced evenly on a horizontal circle; a count of 0 skips the loop, so the
     * division never runs with zero.
     */
    private static void ring(ServerLevel level, ServerPlayer only, Vec3 center,
            double radius, DustParticleOptions color, int count) {
        for (int index = 0; index < count; index++) {
            double angle = Math.PI * 2D * index / count;
            point(level, only, color, center.add(Math.cos(angle) * radius,
                    0D, Math.sin(angle) * radius));
        }
    }
    /**
     * Returns the unit horizontal perpendicular (z, 0, -x) / length; looking along +Z gives (1, 0,
     * 0). A look straight up or down, or a non-finite vector, falls back to +X.
     */
    private static Vec3 right(Vec3 direction) {
        double length = Math.hypot(direction.x, direction.z);
        return Double.isFinite(length) && length > 1.0E-8
                ? new Vec3(direction.z / length, 0D, -direction.x / length)
                : new Vec3(1D, 0D, 0D);
    }
    private static void point(ServerLevel level, ServerPlayer only,
            DustParticleOptions color, Vec3 position) {
        if (!Double.isFinite(position.x) || !Double.isFinite(position.y)
                || !Double.isFinite(position.z)) {
            return;
        }
        // A null player broadcasts to nearby clients; otherwise only that player receives the
        // particle, without the long-distance flag.
        if (only == null) {
            level.sendParticles(color, position.x, position.y, position.z,
                    1, 0D, 0D, 0D, 0D);
        } else {
            level.sendParticles(only, color, false, position.x, position.y,
                    position.z, 1, 0D, 0D, 0D, 0D);
        }
    }
    private static void sound(ServerLevel level, LivingEntity caster,
            float volume, float pitch) {
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS,
                volume, pitch);
    }
    /**
     * Skips null casters and non-server levels. Only the drawing is guarded here; the emit calls
     * that precede draw run outside this try.
     */
    private static void draw(LivingEntity caster, Consumer<ServerLevel> action) {
        if (caster == null || !(caster.level() instanceof ServerLevel level)
                || level.isClientSide) {
            return;
        }
        try {
            action.accept(level);
        } catch (RuntimeException | LinkageError exception) {
            WisherSkill.log(exception);
        }
    }
}

/*
 * Draws server-side dust particles and sounds for the Guide ability. The public entry points may
 * first fire a WorldVoiceVfx emission, then hand a lambda to draw. draw runs the lambda only for a
 * living owner in a ServerLevel and swallows runtime and linkage failures. The lambdas build their
 * shapes from two helpers: ring spaces points evenly around a horizontal circle, and point sends
 * one particle either to a single player or to everyone in the level.
 */
package com.jalsavo.worldvoice.skills.ability;

import com.jalsavo.worldvoice.skills.vfx.WorldVoiceVfx;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class GuideVisuals {
    /**
     * Shared dust options, where the vector is the RGB colour and the last argument the particle
     * scale, so AQUA specks are slightly larger than GOLD ones.
     */
    private static final DustParticleOptions AQUA = new DustParticleOptions(new Vector3f(0.20F, 0.95F, 0.90F), 0.85F);
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.80F, 0.30F), 0.70F);
    private static final System.Logger LOGGER = System.getLogger(GuideVisuals.class.getName());
    /**
     * Wall-clock time of the last logged failure, shared by every draw call so a warning appears
     * at most once a minute.
     */
    private static long lastError;

    private GuideVisuals() {
    }

    /**
     * progress sets both the ring's radius (0.5 plus three times progress, so 0.5 gives 2.0
     * blocks) and its rotation in radians. The cast emission and chime fire only on an exact 0.0
     * call.
     */
    public static void castPulse(LivingEntity owner, double progress) {
        if (progress == 0.0D) {
            WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.GUIDE, WorldVoiceVfx.CAST, 0, 2.2D, false);
        }
        draw(owner, () -> {
            ServerLevel level = (ServerLevel) owner.level();
            ring(level, null, owner.position().add(0.0D, 0.12D, 0.0D), 0.5D + progress * 3.0D, 16, AQUA, progress);
            if (progress == 0.0D) {
                level.playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.45F, 1.35F);
            }
        });
    }

    /**
     * Only ServerPlayer owners see the marker, and its ring, points and trail go to that player
     * alone. The aura emission still fires for any owner with a non-null target.
     */
    public static void anchor(LivingEntity owner, Vec3 target, int phase) {
        if (target != null) {
            WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.GUIDE, WorldVoiceVfx.AURA, 0, 0.80D, true);
        }
        if (!(owner instanceof ServerPlayer player) || target == null) {
            return;
        }
        draw(owner, () -> {
            ServerLevel level = (ServerLevel) owner.level();
            // 1024 is 32 squared, so the ring and point at the target are drawn only within 32
            // blocks.
            if (owner.position().distanceToSqr(target) <= 1024.0D) {
                ring(level, player, target.add(0.0D, 0.15D, 0.0D), 0.70D, 8, GOLD, phase * 0.04D);
                point(level, player, AQUA, target.add(0.0D, 0.65D, 0.0D));
            }
            Vec3 delta = target.subtract(owner.position());
            double distance = Math.sqrt(delta.lengthSqr());
            // Within 2 blocks no trail is drawn. Beyond that, six points step along the unit
            // direction over at most 8 blocks; a target 20 blocks away gives points every 8/6 ≈
            // 1.33 blocks, ending 8 blocks out.
            if (distance > 2.0D) {
                Vec3 direction = delta.scale(1.0D / distance);
                for (int index = 1; index <= 6; index++) {
                    point(level, player, AQUA, owner.position().add(0.0D, 0.35D, 0.0D).add(direction.scale(Math.min(8.0D, distance) * index / 6.0D)));
                }
            }
        });
    }

    public static void travel(LivingEntity owner, Vec3 origin) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.GUIDE, WorldVoiceVfx.TRAVEL, 0, 1.30D, false);
        draw(owner, () -> {
            ServerLevel level = (ServerLevel) owner.level();
            ring(level, null, origin.add(0.0D, 0.15D, 0.0D), 0.90D, 12, AQUA, 0.0D);
            Vec3 end = owner.position();
            ring(level, null, end.add(0.0D, 0.15D, 0.0D), 1.20D, 16, GOLD, 0.0D);
            // Angle steps of pi/6 give 12 points per turn, so 24 points make two full turns rising
            // from 0.15 to 1.875 blocks above the arrival point.
            for (int index = 0; index < 24; index++) {
                double angle = index * Math.PI / 6.0D;
                double height = 0.15D + index * 0.075D;
                point(level, null, AQUA, end.add(Math.cos(angle) * 0.60D, height, Math.sin(angle) * 0.60D));
            }
            level.playSound(null, end.x, end.y, end.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.6F, 1.1F);
        });
    }

    public static void shieldHit(LivingEntity owner) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.GUIDE, WorldVoiceVfx.GUARD, 0, 1.0D, false);
        draw(owner, () -> ring((ServerLevel) owner.level(), null, owner.position().add(0.0D, 0.90D, 0.0D), 0.80D, 12, GOLD, 0.0D));
    }

    /**
     * Points are spaced 2π/count apart, starting at the rotation offset. The product is computed
     * in double first, so index / count is not truncated. A count of zero draws nothing.
     */
    private static void ring(ServerLevel level, ServerPlayer only, Vec3 center, double radius, int count, DustParticleOptions particle, double rotation) {
        for (int index = 0; index < count; index++) {
            double angle = Math.PI * 2.0D * index / count + rotation;
            point(level, only, particle, center.add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius));
        }
    }

    /**
     * With a non-null only, the single particle goes to that player with force off; otherwise it
     * goes to every player in the level. Spread and speed are zero, so each particle sits exactly
     * at pos.
     */
    private static void point(ServerLevel level, ServerPlayer only, DustParticleOptions particle, Vec3 pos) {
        if (only != null) {
            level.sendParticles(only, particle, false, pos.x, pos.y, pos.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        } else {
            level.sendParticles(particle, pos.x, pos.y, pos.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Skips the effect for a null, dead or client-side owner. The level check also guarantees the
     * ServerLevel casts inside the lambdas succeed.
     */
    private static void draw(LivingEntity owner, Runnable effect) {
        if (owner == null || !owner.isAlive() || !(owner.level() instanceof ServerLevel) || owner.level().isClientSide) {
            return;
        }
        try {
            effect.run();
        } catch (RuntimeException | LinkageError error) {
            long now = System.currentTimeMillis();
            if (now - lastError > 60_000L) {
                lastError = now;
                LOGGER.log(System.Logger.Level.WARNING, "Guide could not send a visual effect.", error);
            }
        }
    }
}

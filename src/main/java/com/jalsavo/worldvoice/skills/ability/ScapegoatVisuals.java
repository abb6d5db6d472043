/*
 * Sends the Scapegoat ability's server-side dust particles and sounds. Public methods forward an
 * event to WorldVoiceVfx.emit and pass a drawing lambda to draw, which runs it only for a living
 * owner in a ServerLevel. The lambdas build shapes from ring and tether, which place single
 * particles through point, either to the whole level or, in mark, to the owning player only.
 * Errors thrown inside a lambda are caught in draw and logged at most once a minute through the
 * shared lastError timestamp.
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

/** Server-side particles and sounds for the Scapegoat ability. */
public final class ScapegoatVisuals {
    private static final DustParticleOptions VIOLET =
            new DustParticleOptions(new Vector3f(0.65F, 0.18F, 0.90F), 0.90F);
    private static final DustParticleOptions RED =
            new DustParticleOptions(new Vector3f(0.85F, 0.10F, 0.20F), 0.80F);
    private static final DustParticleOptions PALE =
            new DustParticleOptions(new Vector3f(0.90F, 0.75F, 1.00F), 0.75F);
    private static final System.Logger LOGGER =
            System.getLogger(ScapegoatVisuals.class.getName());
    /**
     * Epoch millis of the last logged failure; starting at 0 means the first failure is always
     * logged.
     */
    private static long lastError;

    private ScapegoatVisuals() {
    }

    /** A low halo around the owner; strong mode broadens it. */
    public static void aura(LivingEntity owner, boolean strong) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.SCAPEGOAT, strong ? WorldVoiceVfx.CAST : WorldVoiceVfx.AURA, 0,
                strong ? 1.8 : 1.0, false);
        draw(owner, level -> {
            ring(level, null, owner.position().add(0.0, 0.12, 0.0),
                    strong ? 1.2 : 0.8, 16, VIOLET);
            // The angle step of PI/3 repeats every 6 points, so the 12 points make two turns of a
            // spiral at radius 0.55, rising from 0.20 to 1.52 above the feet.
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI / 3.0;
                point(level, null, RED, owner.position().add(Math.cos(a) * 0.55,
                        0.20 + i * 0.12, Math.sin(a) * 0.55));
            }
        });
    }

    public static void bind(LivingEntity owner, LivingEntity target) {
        // With no target, neither the event nor the particles or sound are produced.
        if (target == null) {
            return;
        }
        WorldVoiceVfx.emit(owner, target, WorldVoiceVfx.SCAPEGOAT, WorldVoiceVfx.LINK, 0, 1.0, false);
        draw(owner, level -> {
            tether(level, owner, target, VIOLET);
            ring(level, null, target.position().add(0.0, 0.15, 0.0), 0.7, 12, RED);
            level.playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
                    0.4F, 0.65F);
        });
    }

    public static void release(LivingEntity owner, LivingEntity target) {
        if (target == null) {
            return;
        }
        WorldVoiceVfx.emit(owner, target, WorldVoiceVfx.SCAPEGOAT, WorldVoiceVfx.LINK, 1, 1.4, false);
        draw(owner, level -> {
            tether(level, owner, target, RED);
            ring(level, null, target.position().add(0.0, 0.8, 0.0), 0.85, 16, PALE);
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS,
                    0.55F, 0.75F);
        });
    }

    public static void mark(LivingEntity owner, LivingEntity target) {
        // The event is emitted for any owner with a target, even when the ring below is skipped.
        if (target != null) {
            WorldVoiceVfx.emit(owner, target, WorldVoiceVfx.SCAPEGOAT, WorldVoiceVfx.MARK, 0, 0.4, true);
        }
        // The ring needs a player owner, because it is sent to that player alone, and a target
        // within 32 blocks, since 1024 is 32 squared.
        if (!(owner instanceof ServerPlayer player) || target == null
                || owner.position().distanceToSqr(target.position()) > 1024.0) {
            return;
        }
        draw(owner, level -> ring(level, player,
                target.position().add(0.0, 0.15, 0.0), 0.65, 8, VIOLET));
    }

    public static void guard(LivingEntity owner) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.SCAPEGOAT, WorldVoiceVfx.GUARD, 0, 1.0, false);
        draw(owner, level -> ring(level, null,
                owner.position().add(0.0, 0.9, 0.0), 0.8, 12, VIOLET));
    }

    public static void deathward(LivingEntity owner) {
        // Uses the GUARD event with variant 2 and a larger scale to set it apart from a plain
        // guard.
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.SCAPEGOAT, WorldVoiceVfx.GUARD, 2, 1.2, false);
        draw(owner, level -> {
            var pos = owner.position();
            ring(level, null, pos.add(0.0, 3.8, 0.0), 1.1, 16, PALE);
            level.playSound(null, pos.x, pos.y, pos.z,
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS,
                    0.65F, 0.5F);
        });
    }

    private static void tether(ServerLevel level, LivingEntity owner,
                               LivingEntity target, DustParticleOptions color) {
        var start = owner.position().add(0.0, 1.0, 0.0);
        var delta = target.position().add(0.0, 1.0, 0.0).subtract(start);
        // A target 24 blocks away gives length 24, so delta is scaled by 0.5 and the tether stops
        // 12 blocks out, halfway to it.
        double length = Math.sqrt(delta.lengthSqr());
        if (length > 12.0) {
            delta = delta.scale(12.0 / length);
        }
        // Starting at i = 1 leaves no particle at the owner's chest; t runs from 1/16 to 1 and the
        // sine lift peaks at 0.3 at the midpoint.
        for (int i = 1; i <= 16; i++) {
            double t = i / 16.0;
            point(level, null, color, start.add(delta.scale(t))
                    .add(0.0, Math.sin(t * Math.PI) * 0.3, 0.0));
        }
    }

    private static void ring(ServerLevel level, ServerPlayer only,
                             Vec3 center, double radius, int points,
                             DustParticleOptions color) {
        for (int i = 0; i < points; i++) {
            // Angles are evenly spaced around a full circle, for example 22.5 degrees apart for 16
            // points.
            double a = Math.PI * 2.0 * i / points;
            point(level, only, color, center.add(
                    Math.cos(a) * radius, 0.0, Math.sin(a) * radius));
        }
    }

    private static void point(ServerLevel level, ServerPlayer only,
                              DustParticleOptions color, Vec3 p) {
        // A null player uses the level-wide overload; otherwise the player-targeted overload is
        // used with force set to false.
        if (only == null) {
            level.sendParticles(color, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        } else {
            level.sendParticles(only, color, false, p.x, p.y, p.z,
                    1, 0, 0, 0, 0);
        }
    }

    private static void draw(LivingEntity owner, Consumer<ServerLevel> action) {
        // Nothing is drawn for a missing or dead owner or on a client level.
        if (owner == null || !owner.isAlive()
                || !(owner.level() instanceof ServerLevel level) || level.isClientSide) {
            return;
        }
        try {
            action.accept(level);
        } catch (RuntimeException | LinkageError ex) {
            long now = System.currentTimeMillis();
            if (now - lastError > 60_000L) {
                lastError = now;
                LOGGER.log(System.Logger.Level.WARNING,
                        "Scapegoat could not send a visual effect.", ex);
            }
        }
    }
}

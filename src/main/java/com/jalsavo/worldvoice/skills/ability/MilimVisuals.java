/*
 * Sends server-side dust particles and sounds for Milim's abilities, and draws spiral trails on
 * plasma balls tagged by MilimNova. cast, reactor and awaken each pass a cue to WorldVoiceVfx and
 * then draw through draw, which runs only on a server level and logs errors through MilimNova.log.
 * The trail listener reads the projectile's stored mode and shares a per-level, per-tick particle
 * budget. Drawing planes are built from direction, right and cross.
 */
package com.jalsavo.worldvoice.skills.ability;

import com.jalsavo.worldvoice.skills.vfx.WorldVoiceVfx;

import io.github.manasmods.tensura.entity.projectile.magic.PlasmaBallProjectile;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "worldvoice_skills")
public final class MilimVisuals {
    private static final DustParticleOptions PINK = new DustParticleOptions(new Vector3f(1.0F, 0.18F, 0.65F), 1.0F);
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.72F, 0.22F), 0.8F);
    private static final DustParticleOptions WHITE = new DustParticleOptions(new Vector3f(1.0F, 0.85F, 0.98F), 0.85F);
    /**
     * Per level, holds {game tick, trail particles used this tick}. Weak keys let unloaded levels
     * be collected.
     */
    private static final Map<ServerLevel, long[]> TRAIL_BUDGET = new WeakHashMap<>();

    private MilimVisuals() {
    }

    public static void cast(LivingEntity owner, int mode) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.MILIM, WorldVoiceVfx.CAST, mode, 1.6, false);
        draw(owner, level -> {
            // direction, right and up = right × direction form a frame facing the look, and the
            // sigil is drawn in that plane 1.2 ahead at 1.1 height.
            Vec3 direction = direction(owner.getLookAngle());
            Vec3 origin = owner.position().add(0.0, 1.1, 0.0).add(direction.scale(1.2));
            Vec3 right = right(direction);
            Vec3 up = cross(right, direction);
            // Mode 2 draws 48 points at radius 1.35, mode 1 draws 24 at 0.65, and any other mode
            // draws 12 at 0.45.
            int points = mode == 2 ? 48 : mode == 1 ? 24 : 12;
            double radius = mode == 2 ? 1.35 : mode == 1 ? 0.65 : 0.45;
            for (int i = 0; i < points; i++) {
                double angle = Math.PI * 2.0 * i / points;
                // Odd points sit at 78% of the radius, which gives a star edge; every third point
                // is gold.
                double pointRadius = radius * (i % 2 == 0 ? 1.0 : 0.78);
                DustParticleOptions color = (i % 3 == 0) ? GOLD : PINK;
                point(level, color, origin.add(right.scale(Math.cos(angle) * pointRadius))
                        .add(up.scale(Math.sin(angle) * pointRadius)));
            }
            // Mode 2 adds a white inner ring of 24 points at radius 0.8, pushed 0.3 further along
            // the look.
            if (mode == 2) {
                for (int i = 0; i < 24; i++) {
                    double angle = Math.PI * i / 12.0;
                    point(level, WHITE, origin.add(right.scale(Math.cos(angle) * 0.8))
                            .add(up.scale(Math.sin(angle) * 0.8)).add(direction.scale(0.3)));
                }
            }
            // Mode 3 draws silently; mode 2 plays louder and lower than the others.
            if (mode != 3) {
                level.playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                        SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, mode == 2 ? 0.75F : 0.4F,
                        mode == 2 ? 0.60F : 1.4F);
            }
        });
    }

    public static void reactor(LivingEntity owner, boolean activate) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.MILIM, activate ? WorldVoiceVfx.CAST : WorldVoiceVfx.AURA, 4, 1.0, false);
        draw(owner, level -> {
            Vec3 base = owner.position().add(0.0, 0.15, 0.0);
            int points = activate ? 24 : 12;
            for (int i = 0; i < points; i++) {
                // Adding game time turns the ring 0.035 rad per tick, so repeated calls appear to
                // rotate.
                double angle = Math.PI * 2.0 * i / points + level.getGameTime() * 0.035;
                DustParticleOptions color = (i % 3 == 0) ? GOLD : PINK;
                // When activating, the 24 points lie flat at 0.10 height; otherwise 12 points bob
                // ±0.15, rising and falling twice per lap.
                point(level, color, base.add(Math.cos(angle) * 0.7,
                        activate ? 0.10 : Math.sin(angle * 2.0) * 0.15, Math.sin(angle) * 0.7));
            }
        });
    }

    public static void awaken(LivingEntity owner) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.MILIM, WorldVoiceVfx.BURST, 2, 3.6, false);
        draw(owner, level -> {
            Vec3 center = owner.position();
            for (int i = 0; i < 48; i++) {
                double angle = Math.PI * i / 24.0;
                point(level, PINK, center.add(Math.cos(angle) * 2.6, 0.15, Math.sin(angle) * 2.6));
                point(level, GOLD, center.add(Math.cos(angle) * 1.8, 0.30, Math.sin(angle) * 1.8));
                // Tripling the angle winds the white helix three times around, rising 0.06 per
                // point from 0.20 to about 3.02.
                point(level, WHITE, center.add(Math.cos(angle * 3.0) * 0.65, 0.20 + i * 0.06,
                        Math.sin(angle * 3.0) * 0.65));
            }
            level.playSound(null, center.x, center.y, center.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.PLAYERS, 0.8F, 0.5F);
        });
    }

    @SubscribeEvent
    public static void onProjectileTick(EntityTickEvent.Post event) {
        // Runs every fourth tick of a live projectile on the server only.
        if (!(event.getEntity() instanceof PlasmaBallProjectile plasma) || plasma.isRemoved()
                || plasma.tickCount % 4 != 0 || !(plasma.level() instanceof ServerLevel level) || level.isClientSide) {
            return;
        }
        int mode = plasma.getPersistentData().getInt(MilimNova.MODE);
        // Projectiles without the tag read 0 and are ignored.
        if (mode < 1 || mode > 3) {
            return;
        }
        long[] budget = TRAIL_BUDGET.computeIfAbsent(level, ignored -> new long[] {Long.MIN_VALUE, 0L});
        long gameTick = level.getGameTime();
        // The budget resets on the first trail of each new game tick.
        if (budget[0] != gameTick) {
            budget[0] = gameTick;
            budget[1] = 0;
        }
        // Each trail costs 6 of 96 particles, so at most 16 projectiles per level get a trail each
        // tick; the 17th is skipped.
        if (budget[1] + 6 > 96) {
            return;
        }
        budget[1] += 6;
        try {
            Vec3 direction = direction(plasma.getDeltaMovement());
            Vec3 right = right(direction);
            Vec3 up = cross(right, direction);
            Vec3 origin = plasma.position();
            for (int i = 0; i < 6; i++) {
                // Six points 60° apart spin 0.4 rad per tick around the flight direction, at
                // radius 0.55 for mode 2 and 0.30 otherwise.
                double angle = plasma.tickCount * 0.4 + Math.PI * i / 3.0;
                double radius = mode == 2 ? 0.55 : 0.30;
                DustParticleOptions color = (i % 2 == 0) ? PINK : GOLD;
                point(level, color, origin.add(right.scale(Math.cos(angle) * radius))
                        .add(up.scale(Math.sin(angle) * radius)));
            }
        } catch (RuntimeException | LinkageError error) {
            MilimNova.log(error);
        }
    }

    private static Vec3 direction(Vec3 value) {
        // Normalises the vector; null, near-zero or non-finite input falls back to +Z, so callers
        // always get a unit vector.
        double length = value == null ? 0.0 : value.lengthSqr();
        return Double.isFinite(length) && length > 1.0E-8 ? value.scale(1.0 / Math.sqrt(length)) : new Vec3(0.0, 0.0, 1.0);
    }

    private static Vec3 right(Vec3 forward) {
        // Crosses with world up, or with the X axis when the direction is nearly vertical (|y| >
        // 0.95), where crossing with up would be close to zero.
        return direction(cross(forward, Math.abs(forward.y) > 0.95
                ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0)));
    }

    private static Vec3 cross(Vec3 a, Vec3 b) {
        return new Vec3(
                a.y * b.z - a.z * b.y,
                a.z * b.x - a.x * b.z,
                a.x * b.y - a.y * b.x
        );
    }

    private static void point(ServerLevel level, DustParticleOptions particle, Vec3 at) {
        // Broadcasts one motionless particle; unlike the looter helper it does no finiteness
        // check.
        level.sendParticles(particle, at.x, at.y, at.z, 1, 0, 0, 0, 0);
    }

    private static void draw(LivingEntity owner, Consumer<ServerLevel> action) {
        if (owner == null || !(owner.level() instanceof ServerLevel level) || level.isClientSide) {
            return;
        }
        try {
            action.accept(level);
        } catch (RuntimeException | LinkageError error) {
            MilimNova.log(error);
        }
    }
}

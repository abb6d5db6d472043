/*
 * Wraps the Incarnate effects: each method sends one WorldVoiceVfx.emit for the INCARNATE effect
 * with its own kind, variant and radius, and breakthrough also scatters END_ROD and CRIT particles
 * around the owner.
 */
package com.jalsavo.worldvoice.skills.ability;

import com.jalsavo.worldvoice.skills.vfx.WorldVoiceVfx;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class IncarnateVisuals {
    private IncarnateVisuals() {
    }

    public static void transform(LivingEntity owner) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.INCARNATE, WorldVoiceVfx.CAST, 0, 1.3D, false);
    }

    public static void rend(LivingEntity owner, double radius) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.INCARNATE, WorldVoiceVfx.CAST, 1, radius, false);
    }

    public static void breakthrough(LivingEntity owner) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.INCARNATE, WorldVoiceVfx.TRAVEL, 0, 2.0D, false);
        // Particles are sent only on a server level, and failures go to IncarnateSkill's
        // rate-limited log.
        try {
            if (owner.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.END_ROD, owner.getX(), owner.getY() + 1.1D, owner.getZ(),
                        12, 0.50D, 0.60D, 0.45D, 0.025D);
                level.sendParticles(ParticleTypes.CRIT, owner.getX(), owner.getY() + 0.8D, owner.getZ(),
                        10, 0.50D, 0.45D, 0.50D, 0.12D);
            }
        } catch (RuntimeException | LinkageError error) {
            IncarnateSkill.log(error);
        }
    }

    public static void shatter(LivingEntity owner) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.INCARNATE, WorldVoiceVfx.BURST, 0, 6.0D, false);
    }
}

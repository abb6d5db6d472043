/*
 * Converts Duelist events (parry cast, parry success, thrust armed, strike, focus aura) into
 * WorldVoiceVfx emissions under the DUELIST family. Each method is a single call that differs in
 * effect kind, level, scale and a final flag set only for the looping arm and aura effects; stop
 * ends the ambient ones.
 */
package com.jalsavo.worldvoice.skills.ability;

import com.jalsavo.worldvoice.skills.vfx.WorldVoiceVfx;

import net.minecraft.world.entity.LivingEntity;

public final class DuelistVisuals {
    private DuelistVisuals() { }

    public static void parry(LivingEntity owner, boolean mastered) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.DUELIST, WorldVoiceVfx.CAST, mastered ? 1 : 0, 1.0D, false);
    }

    public static void success(LivingEntity owner) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.DUELIST, WorldVoiceVfx.BURST, 0, 1.4D, false);
    }

    public static void arm(LivingEntity owner) {
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.DUELIST, WorldVoiceVfx.GUARD, 1, 0.8D, true);
    }

    public static void strike(LivingEntity owner, LivingEntity target) {
        WorldVoiceVfx.emit(owner, target, WorldVoiceVfx.DUELIST, WorldVoiceVfx.LINK, 0, 1.0D, false);
    }

    public static void focus(LivingEntity owner, int amount) {
        // Clamps the level to 1..7, matching the mastered Focus cap, so a zero or larger value
        // still gives a valid effect level.
        WorldVoiceVfx.emit(owner, null, WorldVoiceVfx.DUELIST, WorldVoiceVfx.AURA, Math.max(1, Math.min(7, amount)), 0.8D, true);
    }

    /**
     * Uses the same DUELIST family as every emit here.
     */
    public static void stop(LivingEntity owner) { WorldVoiceVfx.stopPrivateAmbient(owner, WorldVoiceVfx.DUELIST); }
}

/*
 * Adds the starting Deathman race to both race pools the reincarnation menu builds. It does this
 * by rewriting each pool method's return value after the method returns, so the race shows up
 * alongside the menu's own choices.
 */
package com.jalsavo.worldvoice.skills.mixin;

import com.jalsavo.worldvoice.skills.registry.WorldVoiceRaceRegistry;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.menu.ReincarnationMenu;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ReincarnationMenu.class, remap = false)
public abstract class DeathmanRaceSelectionMixin {
    @Inject(method = {"getRacePool", "getRandomRacePool"}, at = @At("RETURN"), cancellable = true, remap = false)
    private void worldvoice$includeCorpseborn(CallbackInfoReturnable<List<ManasRace>> callback) {
        // The original pool passes through WorldVoiceRaceRegistry.includeStarter, which returns it
        // unchanged when the race is already present.
        callback.setReturnValue(WorldVoiceRaceRegistry.includeStarter(callback.getReturnValue()));
    }
}

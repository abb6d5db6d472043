/*
 * Mod entry point: registers the skill and race registries on the mod event bus and attaches the
 * HUD settings as a client-side config.
 */
package com.jalsavo.worldvoice.skills;

import com.jalsavo.worldvoice.skills.hud.HudConfig;
import com.jalsavo.worldvoice.skills.registry.WorldVoiceRaceRegistry;
import com.jalsavo.worldvoice.skills.registry.WorldVoiceSkillRegistry;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

@Mod(WorldVoiceSkillsMod.MOD_ID)
public final class WorldVoiceSkillsMod {
    public static final String MOD_ID = "worldvoice_skills";

    public WorldVoiceSkillsMod(IEventBus modEventBus, ModContainer modContainer) {
        WorldVoiceSkillRegistry.register(modEventBus);
        WorldVoiceRaceRegistry.register(modEventBus);
        // As a CLIENT config, the HUD settings are kept per client and are not synchronised from
        // the server.
        modContainer.registerConfig(ModConfig.Type.CLIENT, HudConfig.SPEC);
    }
}

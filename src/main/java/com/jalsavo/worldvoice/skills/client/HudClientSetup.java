/*
 * Client setup on the mod event bus for the combat HUD. It registers two unbound in-game key
 * mappings and a GUI layer drawn above all others through WorldVoiceHudClient. During setup it
 * routes HUD sync data to WorldVoiceHudClient.accept and installs HudEditorScreen as the mod's
 * config screen.
 */
package com.jalsavo.worldvoice.skills.client;

import com.jalsavo.worldvoice.skills.hud.WorldVoiceHudSync;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

@EventBusSubscriber(modid = "worldvoice_skills", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HudClientSetup {
    /**
     * Both keys start unbound (InputConstants.UNKNOWN) and respond only in game; keys registers
     * them.
     */
    public static final KeyMapping TOGGLE = new KeyMapping("key.worldvoice_skills.hud_toggle", KeyConflictContext.IN_GAME,
        InputConstants.UNKNOWN, "key.categories.worldvoice_skills");
    public static final KeyMapping EDIT = new KeyMapping("key.worldvoice_skills.hud_edit", KeyConflictContext.IN_GAME,
        InputConstants.UNKNOWN, "key.categories.worldvoice_skills");

    private HudClientSetup() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork runs this on the main thread after parallel setup. orElseThrow fails setup
        // if no mod container has this id.
        event.enqueueWork(() -> {
            WorldVoiceHudSync.clientReceiver = WorldVoiceHudClient::accept;
            ModList.get().getModContainerById("worldvoice_skills").orElseThrow()
                .registerExtensionPoint(IConfigScreenFactory.class, (container, parent) -> new HudEditorScreen(parent));
        });
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE);
        event.register(EDIT);
    }

    @SubscribeEvent
    public static void layers(RegisterGuiLayersEvent event) {
        // The layer ignores the frame delta and passes only the graphics context to
        // WorldVoiceHudClient.render.
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("worldvoice_skills", "combat_hud"),
            (graphics, delta) -> WorldVoiceHudClient.render(graphics));
    }
}

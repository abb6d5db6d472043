/*
 * Mod-bus client setup that hands deathman payloads from DeathmanSync to DeathmanClient.accept and
 * adds a DeathmanLayer to each player renderer.
 */
package com.jalsavo.worldvoice.skills.client;

import com.jalsavo.worldvoice.skills.deathman.DeathmanSync;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(
    modid = "worldvoice_skills",
    bus = EventBusSubscriber.Bus.MOD,
    value = Dist.CLIENT
)
public final class DeathmanClientSetup {

    private DeathmanClientSetup() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The receiver is assigned inside enqueueWork, so the assignment runs on the main client
        // thread.
        event.enqueueWork(() -> DeathmanSync.clientReceiver =
            DeathmanClient::accept);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        // Each skin model has its own renderer, so each gets its own layer; renderers of any other
        // type are left alone.
        for (PlayerSkin.Model skin : event.getSkins()) {
            EntityRenderer<? extends Player> renderer =
                event.getSkin(skin);
            if (renderer instanceof PlayerRenderer playerRenderer) {
                playerRenderer.addLayer(new DeathmanLayer(playerRenderer));
            }
        }
    }
}

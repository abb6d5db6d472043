/*
 * Client setup on the mod event bus for Incarnate forms. During client setup it routes form sync
 * data to IncarnateClient.accept. On each AddLayers event it clears the recorded layers, then
 * attaches an Incarnate layer to every player-skin renderer that is a PlayerRenderer.
 */
package com.jalsavo.worldvoice.skills.client;

import com.jalsavo.worldvoice.skills.incarnate.IncarnateFormSync;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "worldvoice_skills", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class IncarnateClientSetup {
    private IncarnateClientSetup() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> IncarnateFormSync.clientReceiver = IncarnateClient::accept);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        // Clearing first leaves only the layers created in this pass.
        IncarnateClient.beginLayers();
        for (PlayerSkin.Model skin : event.getSkins()) {
            EntityRenderer<? extends Player> renderer = event.getSkin(skin);
            // Skin renderers that are not PlayerRenderer instances get no layer.
            if (renderer instanceof PlayerRenderer playerRenderer) {
                IncarnateClient.add(playerRenderer);
            }
        }
    }
}

/*
 * Once client setup runs, points the static client receivers of the VFX and deathward sync code at
 * this mod's client handlers. Incoming payloads then reach WorldVoiceVfxRenderer.accept and
 * DeathwardClient.accept. Both assignments are queued through enqueueWork, so they run as deferred
 * setup work on the main thread.
 */
package com.jalsavo.worldvoice.skills.client;

import com.jalsavo.worldvoice.skills.deathward.DeathwardSync;
import com.jalsavo.worldvoice.skills.vfx.WorldVoiceVfx;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "worldvoice_skills", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class VfxClientSetup {
	private VfxClientSetup() {}

	@SubscribeEvent
	public static void setup(FMLClientSetupEvent event) {
		event.enqueueWork(() -> WorldVoiceVfx.clientReceiver = WorldVoiceVfxRenderer::accept);
		event.enqueueWork(() -> DeathwardSync.clientReceiver = DeathwardClient::accept);
	}
}

/*
 * Keeps the local player's HUD rows in a client cache, handles the HUD toggle and editor keys, and
 * paints the rows. Server payloads enter through accept, each client tick advances a counter, and
 * render asks the cache for the rows current at that counter. Every entry point first binds the
 * cache to the current level and player. A payload is stored only when it is valid, the local
 * player is alive and not spectating, the payload's owner is that player, and its dimension
 * matches the current level.
 */
package com.jalsavo.worldvoice.skills.client;

import com.jalsavo.worldvoice.skills.hud.HudCache;
import com.jalsavo.worldvoice.skills.hud.HudConfig;
import com.jalsavo.worldvoice.skills.hud.HudEntry;
import com.jalsavo.worldvoice.skills.hud.HudLayout;
import com.jalsavo.worldvoice.skills.hud.HudPainter;
import com.jalsavo.worldvoice.skills.hud.HudPayload;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "worldvoice_skills", value = Dist.CLIENT)
public final class WorldVoiceHudClient {
	private static final HudCache CACHE = new HudCache();
	/**
	 * Counts unpaused client ticks and is the only time value handed to the cache, so time held in
	 * the cache stops while the game is paused.
	 */
	private static long tick;

	private WorldVoiceHudClient() {}

	public static void accept(HudPayload payload) {
		var minecraft = Minecraft.getInstance();
		CACHE.bind(minecraft.level, minecraft.player);
		if (payload.valid() && minecraft.level != null && minecraft.player != null
				&& minecraft.player.isAlive() && !minecraft.player.isSpectator()
				&& payload.owner().equals(minecraft.player.getUUID())
				&& payload.dimension().equals(minecraft.level.dimension().location())) {
			CACHE.accept(payload.entries(), tick);
		}
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		var minecraft = Minecraft.getInstance();
		CACHE.bind(minecraft.level, minecraft.player);
		if (!minecraft.isPaused()) tick++;
		// With no player, or a dead or spectating one, an empty list is fed every tick.
		if (minecraft.player == null || !minecraft.player.isAlive() || minecraft.player.isSpectator())
			CACHE.accept(List.of(), tick);
		// The loop drains every queued press. Presses made while a screen is open are consumed and
		// ignored. Each accepted press flips enabled and keeps position and scale.
		while (HudClientSetup.TOGGLE.consumeClick()) if (minecraft.screen == null && minecraft.player != null) {
			var old = HudConfig.read();
			HudConfig.save(new HudLayout.Settings(!old.enabled(), old.x(), old.y(), old.scale()));
		}
		while (HudClientSetup.EDIT.consumeClick()) if (minecraft.screen == null && minecraft.player != null)
			minecraft.setScreen(new HudEditorScreen(null));
	}

	public static void render(GuiGraphics graphics) {
		var minecraft = Minecraft.getInstance();
		CACHE.bind(minecraft.level, minecraft.player);
		var settings = HudConfig.read();
		if (!settings.enabled() || minecraft.options.hideGui || minecraft.screen != null) return;
		if (minecraft.player == null || !minecraft.player.isAlive() || minecraft.player.isSpectator()) return;
		var active = CACHE.rows(tick);
		if (!active.isEmpty()) {
			// Bounds depend on the saved settings, the GUI size and the number of rows.
			var bounds = HudLayout.fit(settings, graphics.guiWidth(), graphics.guiHeight(), active.size());
			draw(graphics, active, bounds, false);
		}
	}

	static void draw(GuiGraphics graphics, List<HudEntry> entries, HudLayout.Bounds bounds, boolean preview) {
		Font font = Minecraft.getInstance().font;
		PoseStack pose = graphics.pose();
		pose.pushPose();
		try {
			// Translate first, then scale, so the painter draws in unscaled local units from a
			// (0,0) corner at the bounds.
			pose.translate(bounds.x(), bounds.y(), 0);
			pose.scale((float) bounds.scale(), (float) bounds.scale(), 1);
			// Adapts GuiGraphics and the font to the painter's canvas. Text is drawn without
			// shadow.
			HudPainter.draw(new HudPainter.Canvas() {
				@Override
				public void rect(int left, int top, int right, int bottom, int color) {
					graphics.fill(left, top, right, bottom, color);
				}

				@Override
				public void text(String value, int x, int y, int color) {
					graphics.drawString(font, value, x, y, color, false);
				}

				@Override
				public int width(String value) {
					return font.width(value);
				}

				@Override
				public String trim(String value, int width) {
					return font.plainSubstrByWidth(value, width);
				}
			}, entries, preview, key -> Component.translatable(key).getString(),
					seconds -> Component.translatable("worldvoice_skills.hud.time", seconds).getString());
		} finally {
			pose.popPose();
		}
	}
}

/*
 * Receives VFX payloads, holds them in a timeline advanced on unpaused client ticks, and draws
 * them after particles as glowing ribbons that turn toward the camera. The timeline is cleared
 * whenever the client level object changes. Each frame walks the entries from last to first,
 * capped by the particle setting in both effect count and segment count. It maps VfxGeometry's
 * local points into world space with a per-effect basis and emits one or two quads per segment. A
 * runtime or linkage error clears every effect and is logged at most once a minute, and the batch
 * is always ended.
 */
package com.jalsavo.worldvoice.skills.client;

import com.jalsavo.worldvoice.skills.vfx.VfxGeometry;
import com.jalsavo.worldvoice.skills.vfx.VfxPayload;
import com.jalsavo.worldvoice.skills.vfx.VfxTimeline;
import com.jalsavo.worldvoice.skills.vfx.WorldVoiceVfx;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "worldvoice_skills", value = Dist.CLIENT)
public final class WorldVoiceVfxRenderer {
	/**
	 * Position-and-colour quads that use the lightning shader and transparency, with no culling
	 * and colour writes only. They go to the particles target, with a 262144-byte buffer.
	 */
	private static final RenderType GLOW = RenderType.create("worldvoice_glyphs", DefaultVertexFormat.POSITION_COLOR,
			VertexFormat.Mode.QUADS, 262144, false, false, RenderType.CompositeState.builder()
					.setShaderState(RenderStateShard.RENDERTYPE_LIGHTNING_SHADER)
					.setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
					.setCullState(RenderStateShard.NO_CULL).setWriteMaskState(RenderStateShard.COLOR_WRITE)
					.setOutputState(RenderStateShard.PARTICLES_TARGET).createCompositeState(false));
	private static final VfxTimeline TIMELINE = new VfxTimeline();
	private static final System.Logger LOGGER = System.getLogger(WorldVoiceVfxRenderer.class.getName());
	private static ClientLevel world;
	private static long nextLog;

	private WorldVoiceVfxRenderer() {}

	public static void accept(VfxPayload payload) {
		var minecraft = Minecraft.getInstance();
		resetWorld(minecraft);
		if (world == null || !payload.valid() || !world.dimension().location().equals(payload.dimension())) return;
		// Squared distance is compared with 4096, so only payloads within 64 blocks of the player
		// are kept.
		if (minecraft.player == null || minecraft.player.position().distanceToSqr(payload.origin()) > 64 * 64) return;
		TIMELINE.add(payload, limit(minecraft));
	}

	private static void resetWorld(Minecraft minecraft) {
		// Compares object identity, so any new ClientLevel instance, including null, empties the
		// timeline.
		if (world == minecraft.level) return;
		world = minecraft.level;
		TIMELINE.clear();
	}

	private static int quality(Minecraft minecraft) {
		return switch (minecraft.options.particles().get()) {
			case ALL -> 2;
			case DECREASED -> 1;
			case MINIMAL -> 0;
		};
	}

	private static int limit(Minecraft minecraft) {
		return switch (quality(minecraft)) {
			case 2 -> 24;
			case 1 -> 12;
			default -> 6;
		};
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		var minecraft = Minecraft.getInstance();
		resetWorld(minecraft);
		if (!minecraft.isPaused()) TIMELINE.tick();
	}

	@SubscribeEvent
	@SuppressWarnings("null")
	public static void render(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
		var minecraft = Minecraft.getInstance();
		resetWorld(minecraft);
		if (world == null || minecraft.player == null || TIMELINE.entries().isEmpty()) return;
		var buffers = minecraft.renderBuffers().bufferSource();
		try {
			var vertices = buffers.getBuffer(GLOW);
			var camera = event.getCamera().getPosition();
			var partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
			var quality = quality(minecraft);
			// A one-element array lets the lambda below decrement the segment budget: 8000, 3000
			// or 900 for quality 2, 1 or 0.
			var remainingGlyphs = new int[]{quality == 2 ? 8000 : quality == 1 ? 3000 : 900};
			int rendered = 0;
			for (var active : TIMELINE.entries().reversed()) {
				// The counter rises before any skip check, so entries skipped further down still
				// use up the effect limit.
				if (rendered++ >= limit(minecraft) || remainingGlyphs[0] <= 0) break;
				var payload = active.payload;
				if (!world.dimension().location().equals(payload.dimension())) continue;
				var renderedOrigin = payload.origin();
				// Aura, mark and guard cues follow their entity. They are skipped if the id now belongs to
				// another UUID, or if the entity is over 32 blocks from the origin.
				if (payload.cue() == WorldVoiceVfx.AURA || payload.cue() == WorldVoiceVfx.MARK || payload.cue() == WorldVoiceVfx.GUARD) {
					var entity = world.getEntity(payload.entityId());
					if (entity == null || entity.isRemoved() || !entity.getUUID().equals(payload.entityUuid())) continue;
					renderedOrigin = entity.getPosition(partial);
					if (renderedOrigin.distanceToSqr(payload.origin()) > 32 * 32) continue;
					// A mark sits at min(4, height) - 2.0 above the entity's position. A 1.8-tall
					// entity gives 1.8 + 0.4 - 2.4 = -0.2.
					if (payload.cue() == WorldVoiceVfx.MARK)
						renderedOrigin = renderedOrigin.add(0, Math.min(4, entity.getBbHeight()) + 0.4D - 2.4D, 0);
				}
				if (renderedOrigin.distanceToSqr(camera) > 64 * 64) continue;
				if (!event.getFrustum().isVisible(new AABB(renderedOrigin, payload.end())
						.inflate(payload.radius() + 4.0F))) continue;
				// Ranged casts aim along the full 3D look. Every other effect uses the horizontal
				// look and world up.
				boolean ranged = payload.cue() == WorldVoiceVfx.CAST
						&& (payload.family() == WorldVoiceVfx.MUTE_BELL || payload.family() == WorldVoiceVfx.MILIM || payload.family() == WorldVoiceVfx.INCARNATE && payload.variant() == 1);
				var forward = ranged ? payload.look() : unit(new Vec3(payload.look().x, 0, payload.look().z));
				// Horizontal perpendicular of forward: forward (0,0,1) gives side (1,0,0), and
				// forward × side then gives up (0,1,0).
				var side = unit(new Vec3(forward.z, 0, -forward.x));
				var upward = ranged ? forward.cross(side) : new Vec3(0, 1, 0);
				// A nearly vertical look has almost no horizontal part, so the fixed x axis is
				// used as side instead.
				if (ranged && Math.abs(forward.y) > 0.999D) {
					side = new Vec3(1, 0, 0);
					upward = forward.cross(side);
				}
				// For a level look, upward is (0,1,0) and the two 1.1 offsets cancel. A tilted
				// look moves the origin off the entity.
				var origin = ranged ? renderedOrigin.add(0, 1.1D, 0).subtract(upward.scale(1.1D)) : renderedOrigin;
				var across = side;
				var vertical = upward;
				// The end point is expressed in the side, up and forward basis relative to
				// renderedOrigin, not the shifted origin.
				var localEnd = new VfxGeometry.P(payload.end().subtract(renderedOrigin).dot(side),
						payload.end().subtract(renderedOrigin).dot(upward), payload.end().subtract(renderedOrigin).dot(forward));
				// The player's own effects are dimmed to 65% in first person.
				double viewerAttenuation = minecraft.options.getCameraType().isFirstPerson()
						&& minecraft.player.getUUID().equals(payload.entityUuid()) ? 0.65D : 1.0D;
				VfxGeometry.draw(payload.family(), payload.cue(), payload.variant(), active.age + partial, payload.radius(),
						localEnd, quality,
						(start, end, width, color, alpha) -> {
							// Each segment costs one unit of budget. Once the budget reaches zero,
							// all remaining segments of every effect are dropped.
							if (remainingGlyphs[0]-- <= 0) return;
							// A local point (x, y, z) maps to origin + x·across + y·vertical +
							// z·forward.
							Vec3 a = origin.add(across.scale(start.x())).add(vertical.scale(start.y())).add(forward.scale(start.z()));
							Vec3 b = origin.add(across.scale(end.x())).add(vertical.scale(end.y())).add(forward.scale(end.z()));
							ribbon(vertices, a, b, camera, width, color, alpha * viewerAttenuation, quality);
						});
			}
		} catch (RuntimeException | LinkageError error) {
			TIMELINE.clear();
			log(error);
		} finally {
			// Ending the batch in finally flushes or discards GLOW vertices even after a failure
			// mid-frame.
			try { buffers.endBatch(GLOW); }
			catch (RuntimeException | LinkageError error) { log(error); }
		}
	}

	private static Vec3 unit(Vec3 vector) {
		double lengthSqr = vector.lengthSqr();
		// Zero, tiny or non-finite vectors fall back to (0,0,1), so callers always get a usable
		// direction.
		return Double.isFinite(lengthSqr) && lengthSqr > 1.0E-8D ? vector.scale(1 / Math.sqrt(lengthSqr)) : new Vec3(0, 0, 1);
	}

	private static void ribbon(VertexConsumer vertices, Vec3 start, Vec3 end, Vec3 camera,
			double width, int color, double alpha, int quality) {
		// A segment is skipped if either end is within 0.5 blocks of the camera.
		if (start.distanceToSqr(camera) < 0.25D || end.distanceToSqr(camera) < 0.25D) return;
		var axis = end.subtract(start);
		if (axis.lengthSqr() < 1.0E-12D) return;
		// Side is perpendicular to the segment and to the view line from its midpoint, so the
		// ribbon faces the viewer. The world-axis fallbacks cover segments that point at the
		// camera.
		var side = axis.cross(camera.subtract(start.add(end).scale(0.5D)));
		if (side.lengthSqr() < 1.0E-10D) side = axis.cross(new Vec3(0, 1, 0));
		if (side.lengthSqr() < 1.0E-10D) side = axis.cross(new Vec3(1, 0, 0));
		side = unit(side);
		// Quality above zero adds a faint halo spanning 5.6 × width at 13% alpha. The bright core
		// always spans 1.1 × width at 72% alpha.
		if (quality > 0) quad(vertices, start, end, side.scale(width * 2.8D), camera, color, alpha * 0.13D);
		quad(vertices, start, end, side.scale(width * 0.55D), camera, brighten(color), alpha * 0.72D);
	}

	private static int brighten(int color) {
		int red = color >> 16 & 255, green = color >> 8 & 255, blue = color & 255;
		// Each channel becomes 96 + 0.62c, so 0 becomes 96 and 255 becomes 254, pulling colours
		// toward white.
		return ((int) (96 + red * 0.62D)) << 16 | ((int) (96 + green * 0.62D)) << 8 | (int) (96 + blue * 0.62D);
	}

	private static void quad(VertexConsumer vertices, Vec3 start, Vec3 end, Vec3 side, Vec3 camera, int color, double alpha) {
		// Alpha is clamped to 0..1 before scaling, so 0.72 becomes 183.
		int alphaByte = (int) (Math.max(0, Math.min(1, alpha)) * 255D);
		// Vertices are camera-relative, matching the level render pose this stage draws with.
		vertex(vertices, start.add(side).subtract(camera), color, alphaByte);
		vertex(vertices, start.subtract(side).subtract(camera), color, alphaByte);
		vertex(vertices, end.subtract(side).subtract(camera), color, alphaByte);
		vertex(vertices, end.add(side).subtract(camera), color, alphaByte);
	}

	@SuppressWarnings("null")
	private static void vertex(VertexConsumer vertices, Vec3 point, int color, int alpha) {
		vertices.addVertex((float) point.x, (float) point.y, (float) point.z)
				.setColor(color >> 16 & 255, color >> 8 & 255, color & 255, alpha);
	}

	private static void log(Throwable error) {
		long now = System.nanoTime();
		// nextLog 0 means nothing has been logged yet. Otherwise, logging waits until 60 seconds
		// have passed, and the subtraction keeps the comparison correct if nanoTime wraps.
		if (nextLog != 0 && now - nextLog < 0) return;
		nextLog = now + 60_000_000_000L;
		LOGGER.log(System.Logger.Level.WARNING, "World Voice animation renderer failed; clearing cosmetic effects.", error);
	}
}

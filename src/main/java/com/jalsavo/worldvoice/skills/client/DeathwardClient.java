/*
 * Receives Deathward shield payloads on the client and draws each shield as translucent geometry
 * in the world. Each payload is checked against the loaded level and then stored in a shared
 * cache. The cache is advanced on every unpaused client tick. After particles are drawn, every
 * cached shield whose entity is present and in view is emitted through DeathwardGeometry. Each
 * entry point first calls reset, which clears the cache when the client level changes, so shields
 * never outlive their level. A render failure clears the cache and is logged at most once per
 * thirty seconds.
 */
package com.jalsavo.worldvoice.skills.client;

import com.jalsavo.worldvoice.skills.deathward.DeathwardCache;
import com.jalsavo.worldvoice.skills.deathward.DeathwardGeometry;
import com.jalsavo.worldvoice.skills.deathward.DeathwardPayload;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "worldvoice_skills", value = Dist.CLIENT)
public final class DeathwardClient {
    /**
     * Shared by accept, tick and render; reset empties it whenever the client level object
     * changes.
     */
    private static final DeathwardCache CACHE = new DeathwardCache();
    /**
     * Level the cached shields belong to, compared by identity in reset; null while no level is
     * loaded.
     */
    private static ClientLevel world;
    /**
     * System.nanoTime deadline before which render failures are not logged again; zero means
     * nothing has been logged yet.
     */
    private static long nextLog;
    /**
     * Position-and-colour quads with the lightning shader and blending, no back-face culling and
     * colour-only writes, drawn into the particles target; 64 * 1024 is the buffer size given to
     * RenderType.create.
     */
    private static final RenderType SHIELD = RenderType.create("worldvoice_deathward",
        DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 64 * 1024, false, false,
        RenderType.CompositeState.builder()
            .setShaderState(RenderStateShard.RENDERTYPE_LIGHTNING_SHADER)
            .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
            .setCullState(RenderStateShard.NO_CULL)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .setOutputState(RenderStateShard.PARTICLES_TARGET)
            .createCompositeState(false));

    private DeathwardClient() {
    }

    /**
     * Runs before any read or write of the cache, so a level switch or a disconnect (level becomes
     * null) drops old shields before they can be drawn or added to.
     */
    private static void reset() {
        ClientLevel next = Minecraft.getInstance().level;
        if (next != world) {
            world = next;
            CACHE.clear();
        }
    }

    /**
     * Drops invalid payloads and payloads for a dimension other than the loaded one; a nether
     * payload arriving while the player is in the overworld is ignored rather than cached.
     */
    public static void accept(DeathwardPayload payload) {
        reset();
        if (world == null || !payload.valid() || !world.dimension().location().equals(payload.dimension())) {
            return;
        }
        CACHE.accept(payload);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        reset();
        // Skipping the cache tick while paused keeps its tick-driven state from advancing during a
        // pause.
        if (!Minecraft.getInstance().isPaused()) {
            CACHE.tick();
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The event fires for every render stage; shields are drawn only once per frame, after
        // particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        reset();
        if (world == null || minecraft.player == null || CACHE.entries().isEmpty()) {
            return;
        }
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        try {
            VertexConsumer vertices = buffers.getBuffer(SHIELD);
            Vec3 camera = event.getCamera().getPosition();
            double partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            // Maps the particle setting to the detail level DeathwardGeometry receives: ALL gives
            // 2, DECREASED gives 1, MINIMAL gives 0.
            int detail = switch (minecraft.options.particles().get()) {
                case ALL -> 2;
                case DECREASED -> 1;
                case MINIMAL -> 0;
            };
            int rendered = 0;
            for (DeathwardCache.Entry cached : CACHE.entries()) {
                // At most 12 shields are drawn per frame; entries skipped below do not count
                // toward the cap.
                if (rendered >= 12) {
                    break;
                }
                var packet = cached.payload();
                Entity protectedEntity = world.getEntity(packet.entityId());
                // The live entity's UUID must match the payload, so an entity id reused by another
                // entity does not receive the shield.
                if (protectedEntity == null || protectedEntity.isRemoved() || protectedEntity.isInvisible()
                    || !protectedEntity.getUUID().equals(packet.entityUuid())) {
                    continue;
                }
                // Interpolated with the frame's partial tick, so the shield follows the entity
                // smoothly between ticks.
                Vec3 origin = protectedEntity.getPosition((float) partial);
                // Skips shields more than 64 blocks away (4096 squared) and shields whose box
                // fails the frustum test; the box spans six blocks up from the origin and is grown
                // by two on every side.
                if (origin.distanceToSqr(camera) > 64.0 * 64.0 || !event.getFrustum().isVisible(
                    new AABB(origin, origin.add(0, 6.0, 0)).inflate(2.0))) {
                    continue;
                }
                rendered++;
                // The local player's own shield in first person is drawn at 18 percent alpha;
                // every other shield is drawn at full alpha.
                double viewerAttenuation = minecraft.options.getCameraType().isFirstPerson()
                    && minecraft.player.getUUID().equals(packet.entityUuid()) ? 0.18 : 1.0;
                DeathwardGeometry.draw(CACHE.age(cached, partial), CACHE.remaining(cached, partial),
                    protectedEntity.getBbHeight(), detail, new DeathwardGeometry.Sink() {
                        // Geometry points are relative to the entity, so adding origin and
                        // subtracting camera gives the camera-relative coordinates the buffer
                        // takes.
                        private Vec3 point(DeathwardGeometry.P p) {
                            return origin.add(p.x(), p.y(), p.z()).subtract(camera);
                        }

                        @Override
                        public void triangle(DeathwardGeometry.P a, DeathwardGeometry.P b, DeathwardGeometry.P c,
                                             int color, double alpha) {
                            Vec3 pa = point(a);
                            Vec3 pb = point(b);
                            Vec3 pc = point(c);
                            // The buffer takes quads, so the last corner is repeated.
                            vertex(vertices, pa, color, alpha * viewerAttenuation);
                            vertex(vertices, pb, color, alpha * viewerAttenuation);
                            vertex(vertices, pc, color, alpha * viewerAttenuation);
                            vertex(vertices, pc, color, alpha * viewerAttenuation);
                        }

                        @Override
                        public void line(DeathwardGeometry.P a, DeathwardGeometry.P b, double width, int color,
                                         double alpha) {
                            Vec3 pa = point(a);
                            Vec3 pb = point(b);
                            Vec3 axis = pb.subtract(pa);
                            // With the camera at the origin, -(pa+pb)/2 points from the segment's
                            // midpoint to the viewer; crossing the axis with it gives a side
                            // vector, so the ribbon faces the camera.
                            Vec3 side = axis.cross(pa.add(pb).scale(-0.5));
                            // If the segment points straight at the camera the cross product
                            // vanishes and world up is used instead; if the segment is also
                            // vertical, there is no side and the line is dropped.
                            if (side.lengthSqr() < 1.0E-10) {
                                side = axis.cross(new Vec3(0, 1, 0));
                            }
                            if (side.lengthSqr() < 1.0E-10) {
                                return;
                            }
                            // Normalised to length width, so the ribbon spans 2 * width from edge
                            // to edge.
                            side = side.scale(width / Math.sqrt(side.lengthSqr()));
                            // Corners run around the quad in order: a+side, a-side, b-side,
                            // b+side.
                            vertex(vertices, pa.add(side), color, alpha * viewerAttenuation);
                            vertex(vertices, pa.subtract(side), color, alpha * viewerAttenuation);
                            vertex(vertices, pb.subtract(side), color, alpha * viewerAttenuation);
                            vertex(vertices, pb.add(side), color, alpha * viewerAttenuation);
                        }
                    });
            }
        } catch (RuntimeException | LinkageError error) {
            // With the cache empty, render returns early until new payloads arrive, so the same
            // entries don't fail every frame.
            CACHE.clear();
            long now = System.nanoTime();
            // Logs the first failure, then only after the 30-second deadline passes; comparing by
            // subtraction still works if nanoTime wraps.
            if (nextLog == 0L || now - nextLog >= 0L) {
                nextLog = now + 30_000_000_000L;
                System.getLogger(DeathwardClient.class.getName())
                    .log(System.Logger.Level.WARNING, "Could not render Deathward shield.", error);
            }
        } finally {
            try {
                // Flushes the batch even after a failure, so vertices already written do not stay
                // in the shared buffer source.
                buffers.endBatch(SHIELD);
            } catch (RuntimeException | LinkageError error) {
                CACHE.clear();
            }
        }
    }

    /**
     * Unpacks the low 24 bits as RGB (0x80C0FF gives 128, 192, 255) and clamps alpha to 0..1
     * before scaling; 0.5 gives (int) 127.5 = 127.
     */
    private static void vertex(VertexConsumer vertices, Vec3 p, int color, double alpha) {
        vertices.addVertex((float) p.x, (float) p.y, (float) p.z)
            .setColor((color >> 16) & 255, (color >> 8) & 255, color & 255,
                (int) (Math.max(0.0, Math.min(1.0, alpha)) * 255));
    }
}

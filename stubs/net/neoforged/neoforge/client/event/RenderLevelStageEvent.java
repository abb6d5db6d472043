// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderLevelStageEvent (the real mod loader is not available here).
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.bus.api.Event;

/** Posted at each stage of drawing the level; the pose holds the camera's rotation, positions are camera-relative. */
public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final PoseStack poseStack;
    private final DeltaTracker partialTick;
    private final Camera camera;
    private final Frustum frustum;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, DeltaTracker partialTick, Camera camera, Frustum frustum) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.partialTick = partialTick;
        this.camera = camera;
        this.frustum = frustum;
    }

    public Stage getStage() { return stage; }

    public PoseStack getPoseStack() { return poseStack; }

    public DeltaTracker getPartialTick() { return partialTick; }

    public Camera getCamera() { return camera; }

    public Frustum getFrustum() { return frustum; }

    /** The stages in drawing order. */
    public static final class Stage {
        public static final Stage AFTER_ENTITIES = new Stage();
        public static final Stage AFTER_PARTICLES = new Stage();

        private Stage() { }
    }
}

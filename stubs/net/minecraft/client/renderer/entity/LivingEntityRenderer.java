// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer (the real game is not available here).
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Turns to the body's yaw, flips into model space (y down, 1.501 blocks up), then runs the layers, except for
 * spectators. The skin itself is not drawn: the stand-in has no skin textures.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected final M model;
    /** Public for the host's frame report. */
    public final List<RenderLayer<T, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(M model) { this.model = model; }

    @Override
    public M getModel() { return model; }

    public boolean addLayer(RenderLayer<T, M> layer) { return layers.add(layer); }

    @Override
    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot)));
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.translate(0.0F, -1.501F, 0.0F);
        if (!entity.isSpectator()) {
            for (RenderLayer<T, M> layer : layers) {
                layer.render(pose, buffers, packedLight, entity, 0F, 0F, partialTick, entity.tickCount + partialTick, 0F, entity.getXRot());
            }
        }
        pose.popPose();
    }
}

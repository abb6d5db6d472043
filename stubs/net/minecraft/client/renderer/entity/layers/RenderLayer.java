// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.RenderLayer (the real game is not available here).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.Entity;

/** Extra drawing on top of an entity's model, in the model's space. */
public abstract class RenderLayer<T extends Entity, M> {
    private final RenderLayerParent<T, M> renderer;

    protected RenderLayer(RenderLayerParent<T, M> renderer) { this.renderer = renderer; }

    public M getParentModel() { return renderer.getModel(); }

    public abstract void render(PoseStack pose, MultiBufferSource buffers, int packedLight, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch);
}

/*
 * Draws extra geometry over a player's six body parts while that player has an incarnate form
 * entry and is visible, alive and not spectating. For each part it pushes the pose, applies that
 * part's own transform plus a growth-based scale, emits that part's faces one material at a time,
 * then pops. Faces come from a table built once, grouped by joint and material. CORE faces use a
 * translucent emissive type at full brightness, and every other material uses cutout with the
 * caller's light. drawForearm follows the same path but drops faces that reach below y 3.5.
 */
package com.jalsavo.worldvoice.skills.client;

import com.jalsavo.worldvoice.skills.incarnate.IncarnateFormCache;
import com.jalsavo.worldvoice.skills.incarnate.IncarnateShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class IncarnateLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("worldvoice_skills", "textures/entity/incarnate.png");
    /**
     * Indexed as [joint 0..5][material 0..MATERIALS-1], each holding the faces whose joint and
     * material both match. It is built once so that render does not filter FACES every frame. A
     * face whose joint lies outside 0..5 lands in no list and is never drawn.
     */
    private static final List<List<List<IncarnateShape.Face>>> PIECES = IntStream.range(0, 6)
            .mapToObj(part -> IntStream.range(0, IncarnateShape.MATERIALS).mapToObj(layer -> IncarnateShape.FACES.stream()
                    .filter(face -> face.joint() == part && face.material() == layer).toList()).toList()).toList();

    public IncarnateLayer(PlayerRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            float limb, float limbSpeed, float tick, float age, float yaw, float pitch) {
        IncarnateFormCache.Entry entry = IncarnateClient.form(player);
        if (entry == null || player.isInvisible() || !player.isAlive() || player.isSpectator()) return;
        var model = getParentModel();
        // Array position is the joint number the faces carry: 0 head, 1 body, 2 right arm, 3 left
        // arm, 4 right leg, 5 left leg. Reordering it moves geometry onto the wrong limb.
        ModelPart[] joints = {model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg};
        var growth = IncarnateClient.growth(entry);
        for (int index = 0; index < 6; index++) {
            // The pop in finally keeps the shared pose stack balanced even if drawing throws, so
            // later layers are not left with this joint's transform.
            pose.pushPose();
            try {
                joints[index].translateAndRotate(pose);
                // Scale runs linearly from 0.78 at growth 0 to 1.0 at growth 1. For example,
                // growth 0.5 gives 0.78 + 0.11 = 0.89.
                var scale = 0.78F + 0.22F * growth;
                pose.scale(scale, scale, scale);
                drawJoint(index, pose, buffers, light, entry.payload().charge());
            } finally {
                pose.popPose();
            }
        }
    }

    /**
     * Public entry for whole joints; no faces are filtered out.
     */
    public void drawJoint(int part, PoseStack pose, MultiBufferSource buffers, int light, int charge) {
        drawJoint(part, pose, buffers, light, charge, false);
    }

    /**
     * Same drawing, but only faces that lie wholly at y 3.5 or above, in model pixels.
     */
    public void drawForearm(int part, PoseStack pose, MultiBufferSource buffers, int light, int charge) {
        drawJoint(part, pose, buffers, light, charge, true);
    }

    private void drawJoint(int part, PoseStack pose, MultiBufferSource buffers, int light, int charge, boolean forearm) {
        for (int layer = 0; layer < IncarnateShape.MATERIALS; layer++) {
            // The CORE layer is the only translucent emissive layer, and it is lit at full brightness.
            // The other layers are cutout with no culling, so both sides of a face show.
            var type = layer == IncarnateShape.CORE ? RenderType.entityTranslucentEmissive(TEXTURE)
                    : RenderType.entityCutoutNoCull(TEXTURE);
            var builder = buffers.getBuffer(type);
            var glow = layer == IncarnateShape.CORE ? LightTexture.FULL_BRIGHT : light;
            for (var face : PIECES.get(part).get(layer)) {
                // A face is skipped if its lowest corner is below 3.5. Corners spanning y 2..6 are
                // skipped, while corners spanning y 4..8 are kept.
                if (forearm && Math.min(Math.min(face.a().y(), face.b().y()),
                        Math.min(face.c().y(), face.d().y())) < 3.5D) continue;
                var color = IncarnateShape.color(layer, charge);
                // Corners a, b, c, d map to UV (0,0), (1,0), (1,1), (0,1), so each quad shows the
                // whole texture.
                vertex(builder, pose, face.a(), face.normal(), color, glow, 0F, 0F);
                vertex(builder, pose, face.b(), face.normal(), color, glow, 1F, 0F);
                vertex(builder, pose, face.c(), face.normal(), color, glow, 1F, 1F);
                vertex(builder, pose, face.d(), face.normal(), color, glow, 0F, 1F);
            }
        }
    }

    private static void vertex(VertexConsumer buffer, PoseStack pose, IncarnateShape.Point point,
            IncarnateShape.Point normal, int color, int light, float u, float v) {
        // Shape coordinates are in sixteenths of a block, so x = 8 becomes 0.5 in the joint's
        // space. Normals are passed unscaled.
        buffer.addVertex(pose.last(), (float) point.x() / 16F, (float) point.y() / 16F,
                (float) point.z() / 16F).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose.last(), (float) normal.x(),
                        (float) normal.y(), (float) normal.z());
    }
}

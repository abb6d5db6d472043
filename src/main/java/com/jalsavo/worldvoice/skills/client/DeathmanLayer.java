/*
 * Draws the deathman form as extra meshes on each visible body part of a player and provides the
 * vertex-emitting sinks that the client handlers share. render gets the player's entry from
 * DeathmanClient.form, aligns the pose to each model part and calls drawJoint, which emits a lit
 * translucent base mesh and, while the form or guardian lasts, an emissive glow. Sinks turn quads
 * of DeathmanGeometry points into four vertices with a computed face normal; wrappers placed
 * around them narrow slim arms or recolour violet quads for the guardian.
 */
package com.jalsavo.worldvoice.skills.client;

import com.jalsavo.worldvoice.skills.deathman.DeathmanCache;
import com.jalsavo.worldvoice.skills.deathman.DeathmanGeometry;
import com.jalsavo.worldvoice.skills.deathman.DevilProtectionShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

public final class DeathmanLayer
    extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Texture for both the base and the glow render types; the first-person and level handlers in
     * DeathmanClient use it too.
     */
    public static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath(
        "worldvoice_skills",
        "textures/entity/deathman_glow.png"
    );

    public DeathmanLayer(PlayerRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(
        PoseStack pose,
        MultiBufferSource buffers,
        int packedLight,
        AbstractClientPlayer player,
        float limbSwing,
        float limbSwingAmount,
        float partialTick,
        float ageInTicks,
        float netHeadYaw,
        float headPitch
    ) {
        DeathmanCache.Entry entry = DeathmanClient.form(player);
        if (entry == null
            || player.isInvisible()
            || !player.isAlive()
            || player.isSpectator()) {
            return;
        }

        PlayerModel<AbstractClientPlayer> model = getParentModel();
        // This order fixes the joint indices 0 to 5 passed to DeathmanGeometry; the arm handler
        // relies on 2 and 3 being the right and left arms.
        ModelPart[] joints = {
            model.head,
            model.body,
            model.rightArm,
            model.leftArm,
            model.rightLeg,
            model.leftLeg
        };
        for (int joint = 0; joint < joints.length; joint++) {
            // Parts hidden for this frame are skipped, so no form is drawn where the limb itself
            // is not.
            if (!joints[joint].visible) {
                continue;
            }
            pose.pushPose();
            try {
                // Places the pose at the part's pivot and rotation, so the joint mesh follows the
                // animation.
                joints[joint].translateAndRotate(pose);
                drawJoint(
                    joint,
                    pose,
                    buffers,
                    entry,
                    player.tickCount + partialTick,
                    partialTick,
                    packedLight,
                    player.getSkin().model() == PlayerSkin.Model.SLIM
                );
            } finally {
                pose.popPose();
            }
        }
    }

    /**
     * Draws the translucent base mesh of one joint, then its emissive glow
     * while the form or the devil guardian is still active.
     */
    public static void drawJoint(
        int joint,
        PoseStack pose,
        MultiBufferSource buffers,
        DeathmanCache.Entry entry,
        double time,
        float partialTick,
        int packedLight,
        boolean slimArms
    ) {
        double remaining = DeathmanClient.remaining(entry, partialTick);
        double devil = DeathmanClient.devilRemaining(entry, partialTick);
        int stage = entry.payload().stage();
        // The base mesh takes the real packed light, and geometry is in model pixels, hence the
        // 1/16 scale.
        VertexConsumer base = buffers.getBuffer(
            RenderType.entityTranslucent(WHITE)
        );
        DeathmanGeometry.jointBase(
            joint,
            stage,
            time,
            remaining,
            fit(sink(base, pose, 1.0 / 16.0, packedLight), joint, slimArms)
        );

        // When both timers are 0 the joint shows only its base mesh.
        if (remaining <= 0.0 && devil <= 0.0) {
            return;
        }
        VertexConsumer emissive = buffers.getBuffer(
            RenderType.entityTranslucentEmissive(WHITE)
        );
        // The glow uses the full-bright sink overload on the emissive type, so it is not darkened
        // by scene lighting.
        DeathmanGeometry.Sink glow = fit(
            sink(emissive, pose, 1.0 / 16.0),
            joint,
            slimArms
        );
        DeathmanGeometry.jointGlow(
            joint,
            stage,
            time,
            Math.max(remaining, devil),
            devil > 0.0 ? devilTint(glow) : glow
        );
    }

    /**
     * Recolours only quads of exactly DeathmanGeometry.VIOLET to the guardian color; all other colors pass
     * through unchanged.
     */
    public static DeathmanGeometry.Sink devilTint(DeathmanGeometry.Sink sink) {
        return (a, b, c, d, color, alpha) -> sink.quad(
            a,
            b,
            c,
            d,
            color == DeathmanGeometry.VIOLET
                ? DevilProtectionShape.color(DevilProtectionShape.GREEN)
                : color,
            alpha
        );
    }

    /** Narrows the arm meshes to the slim arm width. */
    private static DeathmanGeometry.Sink fit(
        DeathmanGeometry.Sink sink,
        int joint,
        boolean slimArms
    ) {
        // Other joints and wide skins get the sink back unwrapped.
        if (!slimArms || joint < 2 || joint > 3) {
            return sink;
        }
        return (a, b, c, d, color, alpha) -> sink.quad(
            slim(a, joint),
            slim(b, joint),
            slim(c, joint),
            slim(d, joint),
            color,
            alpha
        );
    }

    private static DeathmanGeometry.P slim(DeathmanGeometry.P input, int joint) {
        // Scales x by 0.75 and shifts it, keeping each arm's inner edge. For example, x = 1 becomes
        // 0.75 + 0.25 = 1 on the right arm and 0.75 - 0.25 = 0.5 on the left.
        double center = joint == 2 ? -0.25 : 0.25;
        return new DeathmanGeometry.P(
            input.x() * 0.75 - center,
            input.y(),
            input.z()
        );
    }

    /**
     * Overload used by the level and hand handlers; light is always full bright.
     */
    public static DeathmanGeometry.Sink sink(
        VertexConsumer vertices,
        PoseStack pose,
        double scale
    ) {
        return sink(vertices, pose, scale, LightTexture.FULL_BRIGHT);
    }

    private static DeathmanGeometry.Sink sink(
        VertexConsumer vertices,
        PoseStack pose,
        double scale,
        int packedLight
    ) {
        // The face normal is the cross product of edges a to b and a to c. E.g. a=(0,0,0),
        // b=(1,0,0), c=(1,1,0) gives (0,0,1). Quads whose edges are parallel or zero-length
        // (normal length under 1e-10) are dropped, since their normal is undefined.
        return (a, b, c, d, color, alpha) -> {
            double ux = b.x() - a.x();
            double uy = b.y() - a.y();
            double uz = b.z() - a.z();
            double vx = c.x() - a.x();
            double vy = c.y() - a.y();
            double vz = c.z() - a.z();
            double nx = uy * vz - uz * vy;
            double ny = uz * vx - ux * vz;
            double nz = ux * vy - uy * vx;
            double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (length < 1.0e-10) {
                return;
            }
            DeathmanGeometry.P normal = new DeathmanGeometry.P(
                nx / length,
                ny / length,
                nz / length
            );
            // UVs map the corners a, b, c, d onto the whole texture in that order.
            vertex(vertices, pose, a, normal, scale, color, alpha, packedLight, 0.0F, 0.0F);
            vertex(vertices, pose, b, normal, scale, color, alpha, packedLight, 1.0F, 0.0F);
            vertex(vertices, pose, c, normal, scale, color, alpha, packedLight, 1.0F, 1.0F);
            vertex(vertices, pose, d, normal, scale, color, alpha, packedLight, 0.0F, 1.0F);
        };
    }

    private static void vertex(
        VertexConsumer vertices,
        PoseStack pose,
        DeathmanGeometry.P point,
        DeathmanGeometry.P normal,
        double scale,
        int color,
        double alpha,
        int light,
        float u,
        float v
    ) {
        // The point is scaled before the pose transform applies; color is read as 0xRRGGBB, and
        // alpha is clamped to 0..1 then scaled to 0..255, e.g. alpha 0.5 gives 127.
        vertices.addVertex(
                pose.last(),
                (float) (point.x() * scale),
                (float) (point.y() * scale),
                (float) (point.z() * scale)
            )
            .setColor(
                (color >> 16) & 0xFF,
                (color >> 8) & 0xFF,
                color & 0xFF,
                (int) (255.0 * Math.max(0.0, Math.min(1.0, alpha)))
            )
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(
                pose.last(),
                (float) normal.x(),
                (float) normal.y(),
                (float) normal.z()
            );
    }
}

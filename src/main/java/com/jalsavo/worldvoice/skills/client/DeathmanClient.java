/*
 * Client-side state and event handlers for the deathman form visuals. Payloads from the server
 * pass through accept into a DeathmanCache looked up by entity id and UUID, and reset, called at
 * the start of most handlers, empties that cache whenever the client level changes. A client
 * command can install a local preview entry for the player, which replaces that player's cached
 * form in form and visibleForms. Each client tick advances the cache unless the game is paused;
 * the arm and hand events draw first-person meshes, and the level-stage handler draws wisps,
 * shield and guardian around nearby players, capped by a budget tied to the particle setting.
 */
package com.jalsavo.worldvoice.skills.client;

import com.jalsavo.worldvoice.skills.deathman.DeathmanCache;
import com.jalsavo.worldvoice.skills.deathman.DeathmanGeometry;
import com.jalsavo.worldvoice.skills.deathman.DeathmanPayload;
import com.jalsavo.worldvoice.skills.deathman.DevilProtectionShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "worldvoice_skills", value = Dist.CLIENT)
public final class DeathmanClient {

    /**
     * One cache shared by every handler; its contents belong to the level held in world.
     */
    private static final DeathmanCache CACHE = new DeathmanCache();

    /**
     * Level the cache contents belong to; reset compares it by identity to spot a level change or
     * a disconnect.
     */
    private static ClientLevel world;
    /**
     * Player that owns the preview; set and cleared together with preview, so it is null whenever
     * preview is null.
     */
    private static AbstractClientPlayer previewOwner;
    private static DeathmanCache.Entry preview;

    private DeathmanClient() {
    }

    /**
     * Brings state in line with the current level and player before it is read: a new or null
     * level empties the cache and the preview.
     */
    private static void reset() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel current = minecraft.level;
        if (current != world) {
            world = current;
            CACHE.clear();
            clearPreview();
        }

        // A preview whose owner is no longer the local player object (compared by identity), has
        // died or is spectating is dropped.
        if (previewOwner != null
            && (previewOwner != minecraft.player
            || !previewOwner.isAlive()
            || previewOwner.isSpectator())) {
            clearPreview();
        }
    }

    private static void clearPreview() {
        preview = null;
        previewOwner = null;
    }

    /**
     * Registers the client-only command that toggles a local demonstration
     * guardian form for the player.
     */
    @SubscribeEvent
    public static void commands(RegisterClientCommandsEvent event) {
        // The bare guardian command toggles, turning the preview on when none exists and off
        // otherwise; the on and off children set it directly.
        event.getDispatcher().register(
            Commands.literal("worldvoice")
                .then(Commands.literal("preview")
                    .then(Commands.literal("guardian")
                        .executes(context -> setPreview(preview == null))
                        .then(Commands.literal("on")
                            .executes(context -> setPreview(true)))
                        .then(Commands.literal("off")
                            .executes(context -> setPreview(false)))))
        );
    }

    /**
     * Returns the command result: 0 when there is no level or player, or when the player cannot
     * show the form; 1 otherwise, including turning off a preview that was already off.
     */
    private static int setPreview(boolean enabled) {
        reset();
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (world == null || player == null) {
            return 0;
        }

        if (enabled) {
            if (!player.isAlive() || player.isSpectator()) {
                player.displayClientMessage(Component.translatable(
                    "worldvoice_skills.preview.guardian.unavailable"
                ), false);
                return 0;
            }

            DeathmanCache.Entry current = CACHE.get(
                player.getId(),
                player.getUUID()
            );
            // The preview stage is at least 2 and follows the player's real cached stage if that
            // is higher; e.g. no entry or cached stage 1 gives 2, cached stage 3 gives 3.
            int stage = current == null ? 2 : Math.max(2, current.payload().stage());
            previewOwner = player;
            // devilRemaining recognises this entry by identity and returns a fixed 60.0 for it, so
            // its guardian never counts down through the cache.
            preview = new DeathmanCache.Entry(
                new DeathmanPayload(
                    world.dimension().location(),
                    player.getId(),
                    player.getUUID(),
                    stage,
                    0,
                    false,
                    0,
                    60
                ),
                0L
            );
            player.displayClientMessage(Component.translatable(
                "worldvoice_skills.preview.guardian.on",
                minecraft.options.keyTogglePerspective.getTranslatedKeyMessage()
            ), false);
        } else {
            clearPreview();
            player.displayClientMessage(Component.translatable(
                "worldvoice_skills.preview.guardian.off"
            ), false);
        }
        return 1;
    }

    /**
     * Puts the preview first, so the render budget can never cut it, and drops any cached entry
     * for the preview owner so that player is not drawn twice; with no preview the cache list is
     * returned as is.
     */
    private static List<DeathmanCache.Entry> visibleForms() {
        List<DeathmanCache.Entry> entries = CACHE.entries();
        if (preview == null) {
            return entries;
        }

        ArrayList<DeathmanCache.Entry> result = new ArrayList<>();
        result.add(preview);
        for (DeathmanCache.Entry entry : entries) {
            if (!entry.payload().entityUuid().equals(previewOwner.getUUID())) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Payloads are stored only while a level is loaded, only if valid, and only for the dimension
     * currently shown; the rest are dropped.
     */
    public static void accept(DeathmanPayload payload) {
        reset();
        if (world != null
            && payload.valid()
            && world.dimension().location().equals(payload.dimension())) {
            CACHE.accept(payload);
        }
    }

    /**
     * The preview owner always gets the preview entry, hiding any cached one; other players are
     * looked up by both id and UUID.
     */
    public static DeathmanCache.Entry form(AbstractClientPlayer player) {
        reset();
        return player == previewOwner
            ? preview
            : CACHE.get(player.getId(), player.getUUID());
    }

    public static double remaining(
        DeathmanCache.Entry entry,
        float partialTick
    ) {
        return CACHE.remaining(entry, partialTick);
    }

    public static double devilRemaining(
        DeathmanCache.Entry entry,
        float partialTick
    ) {
        return entry != null && entry == preview
            ? 60.0
            : CACHE.devilRemaining(entry, partialTick);
    }

    /**
     * Maps the particle option to a detail level: ALL gives 2, DECREASED 1, MINIMAL 0. It feeds
     * geometry detail and the level render budget.
     */
    private static int detail(Minecraft minecraft) {
        return switch (minecraft.options.particles().get()) {
            case ALL -> 2;
            case DECREASED -> 1;
            case MINIMAL -> 0;
        };
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // reset still runs while paused; only the cache countdown stops.
        reset();
        if (!Minecraft.getInstance().isPaused()) {
            CACHE.tick();
        }
    }

    @SubscribeEvent
    public static void arm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        DeathmanCache.Entry entry = form(player);

        // Nothing is drawn when there is no form, the player is hidden or dead, or another handler
        // has already cancelled the arm.
        if (entry == null
            || player.isInvisible()
            || player.isSpectator()
            || !player.isAlive()
            || event.isCanceled()) {
            return;
        }

        EntityRenderer<? super AbstractClientPlayer> renderer = Minecraft
            .getInstance()
            .getEntityRenderDispatcher()
            .getRenderer(player);
        // Only a PlayerRenderer has the arm model parts to align the mesh with.
        if (!(renderer instanceof PlayerRenderer playerRenderer)) {
            return;
        }

        boolean right = event.getArm() == HumanoidArm.RIGHT;
        ModelPart joint = right
            ? playerRenderer.getModel().rightArm
            : playerRenderer.getModel().leftArm;
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        try {
            // Move to the arm's pivot before drawing the limb mesh.
            pose.translate(
                joint.x / 16.0F,
                joint.y / 16.0F,
                joint.z / 16.0F
            );
            // Joint index 2 or 3 matches the right or left arm in DeathmanLayer's joint order;
            // time is the whole tick count with a partial tick of 0.
            DeathmanLayer.drawJoint(
                right ? 2 : 3,
                pose,
                event.getMultiBufferSource(),
                entry,
                player.tickCount,
                0.0F,
                event.getPackedLight(),
                player.getSkin().model() == PlayerSkin.Model.SLIM
            );
        } finally {
            pose.popPose();
        }
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Empty hands are skipped here; this handler only adds the hand effect next to a held
        // item.
        if (player == null
            || player.isInvisible()
            || player.isSpectator()
            || !player.isAlive()
            || event.isCanceled()
            || event.getItemStack().isEmpty()) {
            return;
        }

        DeathmanCache.Entry entry = form(player);
        // Nothing is drawn once the form, the guardian and the shield have all run out.
        if (entry == null
            || (remaining(entry, event.getPartialTick()) <= 0.0
                && devilRemaining(entry, event.getPartialTick()) <= 0.0
                && entry.payload().shield() <= 0)) {
            return;
        }

        // The main hand is on the right exactly when the main arm is right, and the off hand is on
        // the opposite side; e.g. a left-handed player's main hand gives false.
        boolean right = (event.getHand() == InteractionHand.MAIN_HAND)
            == (player.getMainArm() == HumanoidArm.RIGHT);
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        try {
            // Fixed first-person offset in front of the camera, mirrored by side.
            pose.translate(right ? 0.32 : -0.32, -0.28, -0.65);
            DeathmanGeometry.Sink sink = DeathmanLayer.sink(
                event.getMultiBufferSource().getBuffer(
                    RenderType.entityTranslucentEmissive(DeathmanLayer.WHITE)
                ),
                pose,
                1.0
            );
            // The strength passed on is the longer of the form and guardian times, and violet
            // quads are recoloured while the guardian lasts.
            double devil = devilRemaining(entry, event.getPartialTick());
            DeathmanGeometry.hand(
                entry.payload().stage(),
                player.tickCount + event.getPartialTick(),
                Math.max(remaining(entry, event.getPartialTick()), devil),
                entry.payload().shield(),
                detail(minecraft),
                devil > 0.0 ? DeathmanLayer.devilTint(sink) : sink
            );
        } finally {
            pose.popPose();
        }
    }

    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        // Draws once per frame at AFTER_PARTICLES; every other stage returns before any state is
        // touched.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        reset();

        Minecraft minecraft = Minecraft.getInstance();
        if (world == null || minecraft.player == null) {
            return;
        }

        MultiBufferSource.BufferSource buffers = minecraft
            .renderBuffers()
            .bufferSource();
        RenderType type = RenderType.entityTranslucentEmissive(DeathmanLayer.WHITE);
        int rendered = 0;
        int detail = detail(minecraft);
        // Caps how many players get effects per frame: 4, 8 or 12 for detail 0, 1 or 2.
        int budget = detail == 0 ? 4 : detail == 1 ? 8 : 12;
        float delta = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        for (DeathmanCache.Entry entry : visibleForms()) {
            if (rendered >= budget) {
                break;
            }

            // Entries are found through the level by network id, then re-checked by UUID, so an id
            // now held by another player is skipped.
            Entity entity = world.getEntity(entry.payload().entityId());
            if (!(entity instanceof AbstractClientPlayer player)
                || player.isInvisible()
                || player.isRemoved()
                || !player.isAlive()
                || player.isSpectator()
                || !player.getUUID().equals(entry.payload().entityUuid())) {
                continue;
            }

            double devil = devilRemaining(entry, delta);
            double remaining = remaining(entry, delta);
            boolean firstPerson = player == minecraft.player
                && minecraft.options.getCameraType().isFirstPerson();
            // Without the guardian, the local player in first person gets nothing here, and any
            // other player needs form time or shield left; while the guardian is active the entry
            // is always drawn.
            if (devil <= 0.0
                && (firstPerson
                    || (remaining <= 0.0 && entry.payload().shield() <= 0))) {
                continue;
            }

            Vec3 position = player.getPosition(delta);
            // The culling box takes the guardian's size while it is active, otherwise a radius of
            // 1 block and a height of 3 blocks.
            double radius = devil > 0.0 ? DevilProtectionShape.RADIUS : 1.0;
            double height = devil > 0.0 ? DevilProtectionShape.HEIGHT : 3.0;
            AABB bounds = new AABB(
                position.x - radius,
                position.y - 0.1,
                position.z - radius,
                position.x + radius,
                position.y + height,
                position.z + radius
            );
            // Entries beyond 48 blocks (compared squared, 2304) or outside the view frustum are
            // skipped and do not use up the budget.
            if (position.distanceToSqr(event.getCamera().getPosition()) > 48.0 * 48.0
                || !event.getFrustum().isVisible(bounds)) {
                continue;
            }
            rendered++;

            Vec3 camera = event.getCamera().getPosition();
            // Geometry is placed relative to the camera position, so the pose is translated by the
            // player's offset from it.
            Vec3 offset = position.subtract(camera);
            PoseStack pose = event.getPoseStack();
            pose.pushPose();
            try {
                pose.translate(offset.x, offset.y, offset.z);
                DeathmanGeometry.Sink sink = DeathmanLayer.sink(
                    buffers.getBuffer(type),
                    pose,
                    1.0
                );
                // In first person the local player's own wisps and shield are left out, leaving
                // only the guardian.
                if (!firstPerson) {
                    DeathmanGeometry.wisps(
                        entry.payload().stage(),
                        player.tickCount + delta,
                        Math.max(remaining, devil),
                        detail,
                        devil > 0.0 ? DeathmanLayer.devilTint(sink) : sink
                    );
                    DeathmanGeometry.shield(
                        player.tickCount + delta,
                        entry.payload().shield(),
                        sink
                    );
                }
                if (devil > 0.0) {
                    // Only the guardian turns with the interpolated body yaw; the wisps and shield
                    // are emitted before this rotation.
                    pose.mulPose(Axis.YP.rotationDegrees(
                        -Mth.rotLerp(delta, player.yBodyRotO, player.yBodyRot)
                    ));
                    DevilProtectionShape.guardian(
                        entry.payload().stage(),
                        devil,
                        player.tickCount + delta,
                        detail,
                        sink
                    );
                }
            } finally {
                pose.popPose();
            }
        }
        // The shared translucent batch is flushed only when at least one entry was drawn this
        // frame.
        if (rendered > 0) {
            buffers.endBatch(type);
        }
    }
}

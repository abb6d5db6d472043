/*
 * Client-side state for Incarnate forms. Payloads that match the loaded level fill a form cache,
 * which is ticked while unpaused and cleared when the level changes. The cache is looked up per
 * player by entity id and UUID. An Incarnate layer is recorded for each PlayerRenderer, so
 * first-person arm rendering can draw the forearm through the same layer the player model uses.
 * beginLayers clears the recorded layers and should run before add each time layers are rebuilt.
 */
package com.jalsavo.worldvoice.skills.client;

import com.jalsavo.worldvoice.skills.incarnate.IncarnateFormCache;
import com.jalsavo.worldvoice.skills.incarnate.IncarnatePayload;
import com.jalsavo.worldvoice.skills.incarnate.IncarnateShape;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;

@EventBusSubscriber(modid = "worldvoice_skills", value = Dist.CLIENT)
public final class IncarnateClient {
    private static final IncarnateFormCache FORMS = new IncarnateFormCache();
    /**
     * Weak keys let an entry go once nothing else references its renderer.
     */
    private static final Map<PlayerRenderer, IncarnateLayer> LAYERS = new WeakHashMap<>();
    private static ClientLevel world;

    private IncarnateClient() {
    }

    public static void beginLayers() {
        LAYERS.clear();
    }

    /**
     * Attaches the layer to the renderer and records it, so arm can find the same instance.
     */
    public static void add(PlayerRenderer renderer) {
        IncarnateLayer layer = new IncarnateLayer(renderer);
        LAYERS.put(renderer, layer);
        renderer.addLayer(layer);
    }

    private static void reset() {
        ClientLevel next = Minecraft.getInstance().level;
        if (world != next) {
            world = next;
            FORMS.clear();
        }
    }

    /**
     * Drops invalid payloads and payloads whose dimension differs from the loaded level's.
     */
    public static void accept(IncarnatePayload payload) {
        reset();
        if (world == null || !payload.valid() || !world.dimension().location().equals(payload.dimension())) {
            return;
        }
        FORMS.accept(payload);
    }

    /**
     * Calls reset first, so a form cached in an earlier level is cleared before the lookup.
     */
    public static IncarnateFormCache.Entry form(AbstractClientPlayer player) {
        reset();
        return FORMS.get(player.getId(), player.getUUID());
    }

    public static float growth(IncarnateFormCache.Entry entry) {
        return FORMS.materialization(entry);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        reset();
        if (!Minecraft.getInstance().isPaused()) {
            FORMS.tick();
        }
    }

    @SubscribeEvent
    public static void arm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        IncarnateFormCache.Entry entry = form(player);
        // No forearm is drawn for a player without a form, or one who is dead, invisible or
        // spectating. It is also skipped for a cancelled event, or when the player's renderer is
        // not a PlayerRenderer.
        if (entry == null || !player.isAlive() || player.isInvisible() || player.isSpectator() || event.isCanceled()
            || !(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player)
            instanceof PlayerRenderer renderer)) {
            return;
        }
        IncarnateLayer layer = LAYERS.get(renderer);
        // Renderers that never went through add have no layer and are skipped.
        if (layer == null) {
            return;
        }
        boolean right = event.getArm() == HumanoidArm.RIGHT;
        var model = renderer.getModel();
        ModelPart arm = right ? model.rightArm : model.leftArm;
        PoseStack pose = event.getPoseStack();
        // The pop in finally restores the event's pose stack even if drawing throws.
        pose.pushPose();
        try {
            // Model part offsets are in sixteenths of a block, so dividing by 16 moves the pose to
            // the arm's pivot in block units.
            pose.translate(arm.x / 16.0F, arm.y / 16.0F, arm.z / 16.0F);
            layer.drawForearm(right ? IncarnateShape.RIGHT_ARM : IncarnateShape.LEFT_ARM, pose, event.getMultiBufferSource(), event.getPackedLight(), entry.payload().charge());
        } finally {
            pose.popPose();
        }
    }
}

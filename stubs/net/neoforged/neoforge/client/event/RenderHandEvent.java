// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderHandEvent (the real mod loader is not available here).
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before a first-person hand (with what it holds) is drawn; cancelling it skips that hand. */
public class RenderHandEvent extends Event implements ICancellableEvent {
    private final InteractionHand hand;
    private final PoseStack poseStack;
    private final MultiBufferSource buffers;
    private final float partialTick;
    private final ItemStack stack;

    public RenderHandEvent(InteractionHand hand, PoseStack poseStack, MultiBufferSource buffers, float partialTick, ItemStack stack) {
        this.hand = hand;
        this.poseStack = poseStack;
        this.buffers = buffers;
        this.partialTick = partialTick;
        this.stack = stack;
    }

    public InteractionHand getHand() { return hand; }

    public PoseStack getPoseStack() { return poseStack; }

    public MultiBufferSource getMultiBufferSource() { return buffers; }

    public float getPartialTick() { return partialTick; }

    public ItemStack getItemStack() { return stack; }
}

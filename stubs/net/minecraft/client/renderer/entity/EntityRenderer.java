// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer (the real game is not available here).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

/** Draws one kind of entity; the pose arrives translated to the entity's position relative to the camera. */
public abstract class EntityRenderer<T extends Entity> {
    public abstract void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight);
}

// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart (the real game is not available here).
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

/** A model part's pivot in model pixels; the stand-in models stay in their rest pose, so no part is rotated. */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public boolean visible = true;

    public ModelPart(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Moves to the pivot: 16 pixels make a block. */
    public void translateAndRotate(PoseStack pose) { pose.translate(x / 16.0F, y / 16.0F, z / 16.0F); }
}

// Stand-in for Minecraft's net.minecraft.client.model.HumanoidModel (the real game is not available here).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** Head, body, arms and legs at the game's pivots (arms 5 pixels out, legs 1.9 out and 12 down). */
public class HumanoidModel<T extends LivingEntity> {
    public final ModelPart head = new ModelPart(0F, 0F, 0F);
    public final ModelPart body = new ModelPart(0F, 0F, 0F);
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg = new ModelPart(-1.9F, 12F, 0F);
    public final ModelPart leftLeg = new ModelPart(1.9F, 12F, 0F);

    protected HumanoidModel(float armY) {
        rightArm = new ModelPart(-5F, armY, 0F);
        leftArm = new ModelPart(5F, armY, 0F);
    }
}

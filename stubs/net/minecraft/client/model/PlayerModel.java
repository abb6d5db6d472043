// Stand-in for Minecraft's net.minecraft.client.model.PlayerModel (the real game is not available here).
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;

/** Slim (three pixel) arms hang half a pixel lower than wide ones. */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public PlayerModel(boolean slim) { super(slim ? 2.5F : 2F); }
}

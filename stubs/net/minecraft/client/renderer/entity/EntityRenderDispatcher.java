// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher (the real game is not available here).
package net.minecraft.client.renderer.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** The renderer for each entity; the stand-in client renders players only, one renderer per skin model. */
public class EntityRenderDispatcher {
    public final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = new EnumMap<>(Map.of(
            PlayerSkin.Model.WIDE, new PlayerRenderer(false), PlayerSkin.Model.SLIM, new PlayerRenderer(true)));

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return entity instanceof AbstractClientPlayer player ? (EntityRenderer<? super T>) playerRenderers.get(player.getSkin().model()) : null;
    }
}

// Stand-in for Minecraft's net.minecraft.world.item.Item (the real game is not available here).
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

/** An item: its id and the attack damage it adds when held in the main hand. */
public record Item(ResourceLocation id, double attackDamage) {
}

// Stand-in for Minecraft's net.minecraft.world.item.ArmorMaterial (the real game is not available here).
package net.minecraft.world.item;

import java.util.Map;

/** The defense of each armor piece of a material, and its toughness. */
public record ArmorMaterial(Map<ArmorItem.Type, Integer> defense, float toughness) {
}

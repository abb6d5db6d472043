// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment (the real game is not available here).
package net.minecraft.world.item.enchantment;

/** An enchantment and the highest level it normally reaches. */
public record Enchantment(int maxLevel) {
}

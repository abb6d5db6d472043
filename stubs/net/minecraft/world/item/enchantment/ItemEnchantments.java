// Stand-in for Minecraft's net.minecraft.world.item.enchantment.ItemEnchantments (the real game is not available here).
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

/** The enchantments on an item and their levels. */
public record ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> levels;

        public Mutable(ItemEnchantments enchantments) { this.levels = new LinkedHashMap<>(enchantments.levels()); }

        public int getLevel(Holder<Enchantment> enchantment) { return levels.getOrDefault(enchantment, 0); }

        /** Raises the level to the given one; a lower level leaves it as it is. */
        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) levels.merge(enchantment, level, Math::max);
        }

        public ItemEnchantments toImmutable() { return new ItemEnchantments(Map.copyOf(levels)); }
    }
}

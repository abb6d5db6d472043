// Stand-in for Minecraft's net.minecraft.world.item.ItemStack (the real game is not available here).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;

/** A stack of an item with its data components. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    private final Item item;
    private final int count;
    /**
     * This stub holds only components set on the stack, with no defaults from the item.
     */
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /**
     * The empty stack gives a null item here; the game's ItemStack gives air for any empty stack.
     */
    public Item getItem() { return item; }
    public boolean isEmpty() { return item == null || count <= 0; }
    public boolean is(TagKey<Item> tag) { return !isEmpty() && TagLoader.contains(tag, item.id()); }

    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        return components.containsKey(type) ? (T) components.get(type) : fallback;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    /**
     * The level of an enchantment as the game reads it: the stack's enchantments, adjusted by the
     * GetEnchantmentLevelEvent listeners.
     */
    public int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(
                getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
        NeoForge.EVENT_BUS.post(new GetEnchantmentLevelEvent(this, enchantments, enchantment));
        return enchantments.getLevel(enchantment);
    }
}

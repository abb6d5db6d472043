// Stand-in for NeoForge's net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent (the real mod loader is not available here).
package net.neoforged.neoforge.event.enchanting;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.bus.api.Event;

/** Posted when the game reads an item's enchantment level; listeners may change the levels. */
public class GetEnchantmentLevelEvent extends Event {
    private final ItemStack stack;
    private final ItemEnchantments.Mutable enchantments;
    private final Holder<Enchantment> targetEnchant;

    public GetEnchantmentLevelEvent(ItemStack stack, ItemEnchantments.Mutable enchantments, Holder<Enchantment> targetEnchant) {
        this.stack = stack;
        this.enchantments = enchantments;
        this.targetEnchant = targetEnchant;
    }

    public ItemStack getStack() { return stack; }
    public ItemEnchantments.Mutable getEnchantments() { return enchantments; }

    /** True when every level is being read, or the one of this enchantment. */
    @Deprecated
    public boolean isTargetting(ResourceKey<Enchantment> key) { return targetEnchant == null || targetEnchant.is(key); }

    /** The registered enchantment of that key. */
    public Optional<Holder.Reference<Enchantment>> getHolder(ResourceKey<Enchantment> key) {
        return Optional.ofNullable(host.GameRegistries.get(Registries.ENCHANTMENT, key.location()))
                .map(enchantment -> Holder.Reference.of(key, enchantment));
    }
}

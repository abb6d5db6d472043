// Stand-in host: the vanilla blocks, items and enchantments the examples use, put in the registries.
package host;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;

public final class Vanilla {
    private Vanilla() { }

    public static void register() {
        if (GameRegistries.get(Registries.BLOCK, Block.AIR.id()) != null) return;
        // Only these six blocks, seven items and the looting enchantment are registered, whereas
        // the game's own registries hold every vanilla entry.
        for (Block block : new Block[] {Block.AIR, Block.STONE, Block.vanilla("water", false, true),
                Block.vanilla("lava", false, true), Block.vanilla("fire", false, false), Block.vanilla("glass", true, false)}) {
            GameRegistries.register(Registries.BLOCK, block.id(), block);
        }
        item("stick", 0);
        item("wooden_sword", 3);
        item("iron_sword", 5);
        item("diamond_sword", 6);
        item("iron_axe", 8);
        item("trident", 8);
        item("bow", 0);
        GameRegistries.register(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("minecraft", "looting"), new Enchantment(3));
    }

    private static void item(String name, double attackDamage) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", name);
        GameRegistries.register(Registries.ITEM, id, new Item(id, attackDamage));
    }
}

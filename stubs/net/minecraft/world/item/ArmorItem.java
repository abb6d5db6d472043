// Stand-in for Minecraft's net.minecraft.world.item.ArmorItem (the real game is not available here).
package net.minecraft.world.item;

public class ArmorItem {
    public enum Type {
        HELMET,
        CHESTPLATE,
        LEGGINGS,
        BOOTS,
        BODY
    }
}

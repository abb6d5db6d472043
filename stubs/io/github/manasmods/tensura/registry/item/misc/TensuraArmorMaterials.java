// Stand-in for Tensura's io.github.manasmods.tensura.registry.item.misc.TensuraArmorMaterials (the real mod is not available here).
package io.github.manasmods.tensura.registry.item.misc;

import host.GameRegistries;
import io.github.manasmods.tensura.Tensura;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Armor materials from the weakest (C-rank monster leather) to the strongest (hihiirokane). */
public final class TensuraArmorMaterials {
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MONSTER_LEATHER_C = holder("monster_leather_c");
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MONSTER_LEATHER_B = holder("monster_leather_b");
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MONSTER_LEATHER_A = holder("monster_leather_a");
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MONSTER_LEATHER_SPECIAL_A = holder("monster_leather_special_a");
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> HIHIIROKANE = holder("hihiirokane");

    private TensuraArmorMaterials() { }

    /** Called by Tensura.init(): defense of boots, leggings, chestplate, helmet, and toughness. */
    public static void register() {
        register(MONSTER_LEATHER_C, 2, 4, 5, 2, 0.5F);
        register(MONSTER_LEATHER_B, 2, 5, 6, 3, 1.0F);
        register(MONSTER_LEATHER_A, 3, 6, 7, 3, 2.0F);
        register(MONSTER_LEATHER_SPECIAL_A, 4, 7, 8, 4, 3.0F);
        register(HIHIIROKANE, 5, 8, 10, 5, 4.0F);
    }

    private static DeferredHolder<ArmorMaterial, ArmorMaterial> holder(String path) {
        return DeferredHolder.create(Registries.ARMOR_MATERIAL, Tensura.id(path));
    }

    private static void register(DeferredHolder<ArmorMaterial, ArmorMaterial> holder, int boots, int legs, int chest, int helmet, float toughness) {
        GameRegistries.register(Registries.ARMOR_MATERIAL, holder.getId(), new ArmorMaterial(Map.of(ArmorItem.Type.BOOTS, boots,
                ArmorItem.Type.LEGGINGS, legs, ArmorItem.Type.CHESTPLATE, chest, ArmorItem.Type.HELMET, helmet), toughness));
    }
}

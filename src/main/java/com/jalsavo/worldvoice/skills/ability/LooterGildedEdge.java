/*
 * Marks weapon-type item stacks with a boolean in their custom data and lets that mark raise
 * Looting. canApply gates the mark, and apply sets it along with a glint override. For marked
 * stacks only, enchantmentLevel lifts any queried Looting level to at least 5, and tooltip adds
 * two translated lines.
 */
package com.jalsavo.worldvoice.skills.ability;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Gilded Edge enhancement: marked weapons resolve Looting at level V or higher. */
public final class LooterGildedEdge {
    private static final String KEY = "worldvoice_skills:gilded_edge";

    private LooterGildedEdge() {}

    public static boolean enhanced(ItemStack stack) {
        // Reads a copy of the custom data tag; a missing key reads false, so unmarked and empty
        // stacks never count.
        return stack != null && !stack.isEmpty()
                && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBoolean(KEY);
    }

    public static boolean canApply(ItemStack stack) {
        // Already-marked stacks are refused, and only items in the weapon, trident, bow or
        // crossbow enchantable tags qualify.
        return stack != null && !stack.isEmpty() && !enhanced(stack)
                && (stack.is(ItemTags.WEAPON_ENCHANTABLE) || stack.is(ItemTags.TRIDENT_ENCHANTABLE)
                || stack.is(ItemTags.BOW_ENCHANTABLE) || stack.is(ItemTags.CROSSBOW_ENCHANTABLE));
    }

    static void apply(ItemStack stack) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putBoolean(KEY, true));
        try {
            // If setting the glint fails, the mark written above is kept and the error is only
            // logged.
            stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        } catch (RuntimeException | LinkageError exception) {
            LooterSkill.log(exception);
        }
    }

    @SuppressWarnings("deprecation")
    public static void enchantmentLevel(GetEnchantmentLevelEvent event) {
        // Queries about other enchantments return early and stay untouched.
        if (!enhanced(event.getStack()) || !event.isTargetting(Enchantments.LOOTING)) return;
        Optional<Holder.Reference<Enchantment>> looting = event.getHolder(Enchantments.LOOTING);
        // upgrade keeps the higher level, so Looting III resolves as V while a higher level stays.
        // If the registry lacks Looting, nothing changes.
        looting.ifPresent(holder -> event.getEnchantments().upgrade(holder, 5));
    }

    public static void tooltip(ItemTooltipEvent event) {
        if (!enhanced(event.getItemStack())) return;
        // Appends a gold title line and then a gray description after the existing tooltip lines.
        event.getToolTip().add(Component.translatable("worldvoice_skills.enhancement.gilded_edge")
                .withStyle(ChatFormatting.GOLD));
        event.getToolTip().add(Component.translatable("worldvoice_skills.enhancement.gilded_edge.description")
                .withStyle(ChatFormatting.GRAY));
    }
}

// Stand-in for Minecraft's net.minecraft.tags.DamageTypeTags (the real game is not available here).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Declares only two of the game's many damage type tags.
 */
public interface DamageTypeTags {
    TagKey<DamageType> BYPASSES_INVULNERABILITY =
            TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("minecraft", "bypasses_invulnerability"));
    TagKey<DamageType> BYPASSES_ARMOR =
            TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("minecraft", "bypasses_armor"));
}

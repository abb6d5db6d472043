// Stand-in for Tensura's io.github.manasmods.tensura.registry.attribute.TensuraGlobalAttributeIds (the real mod is not available here).
package io.github.manasmods.tensura.registry.attribute;

import io.github.manasmods.tensura.Tensura;

import net.minecraft.resources.ResourceLocation;

/** Ids of the attribute modifiers Tensura's own abilities share, one per attribute. */
public final class TensuraGlobalAttributeIds {
    /** The shared Presence Sense modifier on TensuraAttributes.PRESENCE_SENSE. */
    public static final ResourceLocation PRESENCE_SENSE = Tensura.id("presence_sense");

    private TensuraGlobalAttributeIds() { }
}

// Stand-in for Tensura's io.github.manasmods.tensura.registry.attribute.TensuraAttributes (the real mod is not available here).
package io.github.manasmods.tensura.registry.attribute;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class TensuraAttributes {
    /** How far the entity senses presences, in blocks. */
    public static final Holder<Attribute> PRESENCE_SENSE = Attributes.register("tensura:presence_sense", 0.0, 0.0, 1024.0);

    private TensuraAttributes() { }
}

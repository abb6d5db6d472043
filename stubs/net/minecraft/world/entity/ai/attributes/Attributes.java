// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes (the real game is not available here).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * This stub declares only these few of the game's attributes.
 */
public final class Attributes {
    public static final Holder<Attribute> ARMOR = register("armor", 0.0, 0.0, 30.0);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("armor_toughness", 0.0, 0.0, 20.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", 2.0, 0.0, 2048.0);
    public static final Holder<Attribute> ATTACK_SPEED = register("attack_speed", 4.0, 0.0, 1024.0);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("knockback_resistance", 0.0, 0.0, 1.0);
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20.0, 1.0, 1024.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.7, 0.0, 1024.0);

    private Attributes() { }

    /** The holder of an attribute registered under that id. */
    public static Holder<Attribute> register(String id, double defaultValue, double min, double max) {
        ResourceLocation location = ResourceLocation.parse(id);
        return Holder.Reference.of(ResourceKey.create(Registries.ATTRIBUTE, location),
                new Attribute("attribute.name." + location.getPath(), defaultValue, min, max));
    }
}

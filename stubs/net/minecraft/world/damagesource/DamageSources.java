// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources (the real game is not available here).
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Builds damage sources; each damage type key resolves to one holder. */
public class DamageSources {
    public static Holder<DamageType> holder(ResourceKey<DamageType> key) {
        return Holder.Reference.of(key, new DamageType(key.location().getPath()));
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(holder(key), direct, causing);
    }

    public DamageSource source(ResourceKey<DamageType> key) { return source(key, null, null); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player, player); }
    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob, mob); }
}

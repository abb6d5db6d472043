// Stand-in for Tensura's io.github.manasmods.tensura.damage.TensuraDamageTypes (the real mod is not available here).
package io.github.manasmods.tensura.damage;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class TensuraDamageTypes {
    private TensuraDamageTypes() { }

    /** Damage of the type dealt by the entity itself: it is both the causing and the direct entity. */
    public static DamageSource getEntityDamageSource(Level level, ResourceKey<DamageType> type, Entity entity) {
        return level.damageSources().source(type, entity, entity);
    }

    public static DamageSource getEntityDamageSource(Level level, ResourceKey<DamageType> type, LivingEntity entity) {
        return getEntityDamageSource(level, type, (Entity) entity);
    }
}

// Stand-in for Tensura's io.github.manasmods.tensura.registry.effect.TensuraMobEffects (the real mod is not available here).
package io.github.manasmods.tensura.registry.effect;

import dev.architectury.registry.registries.RegistrySupplier;
import host.GameRegistries;
import io.github.manasmods.tensura.Tensura;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class TensuraMobEffects {
    public static final RegistrySupplier<MobEffect> SILENCE = Tensura.lookup(Registries.MOB_EFFECT, "silence");
    public static final RegistrySupplier<MobEffect> CURSE = Tensura.lookup(Registries.MOB_EFFECT, "curse");
    public static final RegistrySupplier<MobEffect> ENERGY_BLOCKADE = Tensura.lookup(Registries.MOB_EFFECT, "energy_blockade");
    public static final RegistrySupplier<MobEffect> ANTI_MAGIC = Tensura.lookup(Registries.MOB_EFFECT, "anti_magic");
    /** Given by mortal fear haki. */
    public static final RegistrySupplier<MobEffect> FEAR = Tensura.lookup(Registries.MOB_EFFECT, "fear");

    private TensuraMobEffects() { }

    /** Called by Tensura.init(). */
    public static void register() {
        for (String path : new String[] {"silence", "curse", "energy_blockade", "anti_magic", "fear"}) {
            GameRegistries.register(Registries.MOB_EFFECT, Tensura.id(path), new MobEffect(MobEffectCategory.HARMFUL));
        }
    }

    /** The registry's one holder of the effect, as entities key their effects by. */
    public static Holder<MobEffect> getReference(RegistrySupplier<MobEffect> effect) {
        MobEffect value = effect.get();
        return Holder.Reference.of(ResourceKey.create(Registries.MOB_EFFECT, GameRegistries.getKey(Registries.MOB_EFFECT, value)), value);
    }
}

// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder (the real mod loader is not available here).
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import host.GameRegistries;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry entry known by id now and bound to its value when its registry fires. */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private volatile T value;

    DeferredHolder(ResourceKey<R> key) { this.key = key; }

    /** A holder of the entry registered under the id, looked up in the host's registries when read. */
    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registry, ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registry, id)) {
            @SuppressWarnings("unchecked")
            @Override
            public T get() {
                T bound = (T) GameRegistries.get(registry, id);
                if (bound == null) throw new IllegalStateException("Trying to access unbound value: " + getId());
                return bound;
            }
        };
    }

    @Override
    public T get() {
        T bound = value;
        if (bound == null) throw new IllegalStateException("Trying to access unbound value: " + key);
        return bound;
    }

    public ResourceLocation getId() { return key.location(); }

    void bind(T value) { this.value = value; }
}

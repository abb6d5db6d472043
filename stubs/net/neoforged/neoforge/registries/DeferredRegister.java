// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredRegister (the real mod loader is not available here).
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import host.GameRegistries;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

/** Entries of one registry under one namespace, created and registered when the registry's RegisterEvent fires. */
public class DeferredRegister<T> {
    /** Every registry some attached DeferredRegister targets, in the order first attached. */
    private static final Set<ResourceKey<? extends Registry<?>>> TARGETED = new LinkedHashSet<>();

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<ResourceLocation, Entry<T, ?>> entries = new LinkedHashMap<>();
    private boolean attached;
    private boolean fired;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public synchronized <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        if (fired) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        DeferredHolder<T, I> holder = new DeferredHolder<>(ResourceKey.create(registryKey, ResourceLocation.fromNamespaceAndPath(namespace, name)));
        if (entries.putIfAbsent(holder.getId(), new Entry<>(holder, supplier)) != null) {
            throw new IllegalArgumentException("Duplicate registration " + holder.getId());
        }
        return holder;
    }

    /** Attaches to the mod bus: the entries are created and registered when this register's registry fires. */
    public synchronized void register(IEventBus bus) {
        if (attached) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        attached = true;
        synchronized (TARGETED) {
            TARGETED.add(registryKey);
        }
        // Listens only for RegisterEvent; NeoForge's DeferredRegister also listens for
        // NewRegistryEvent when it creates a new registry, which this stub cannot do.
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    /** Host: the registries the loader fires a RegisterEvent for. */
    public static List<ResourceKey<? extends Registry<?>>> targetedRegistries() {
        synchronized (TARGETED) {
            return List.copyOf(TARGETED);
        }
    }

    private synchronized void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        fired = true;
        entries.values().forEach(entry -> entry.register(registryKey));
    }

    private record Entry<T, I extends T>(DeferredHolder<T, I> holder, Supplier<? extends I> supplier) {
        void register(ResourceKey<? extends Registry<T>> registryKey) {
            I value = Objects.requireNonNull(supplier.get(), () -> "Supplier of " + holder.getId() + " returned null");
            // Writes straight into the host's registries and binds the holder itself, where
            // NeoForge registers the entries through the RegisterEvent.
            GameRegistries.register(registryKey, holder.getId(), value);
            holder.bind(value);
        }
    }
}

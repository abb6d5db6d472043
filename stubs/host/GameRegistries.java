// Stand-in host: the game's registries, filled by registration (DeferredRegister) and read by id.
package host;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Values registered under each registry key, in registration order, by id. */
public final class GameRegistries {
    private static final Map<ResourceKey<?>, Map<ResourceLocation, Object>> REGISTRIES = new ConcurrentHashMap<>();

    private GameRegistries() { }

    public static <T> void register(ResourceKey<? extends Registry<T>> registry, ResourceLocation id, T value) {
        if (entries(registry).putIfAbsent(id, value) != null) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + registry.location());
        }
    }

    public static <T> T get(ResourceKey<? extends Registry<T>> registry, ResourceLocation id) {
        return entries(registry).get(id);
    }

    /** The id a value was registered under, or null. */
    public static <T> ResourceLocation getKey(ResourceKey<? extends Registry<T>> registry, T value) {
        for (Map.Entry<ResourceLocation, T> entry : entries(registry).entrySet()) {
            if (entry.getValue() == value) return entry.getKey();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> Map<ResourceLocation, T> entries(ResourceKey<? extends Registry<T>> registry) {
        return (Map<ResourceLocation, T>) REGISTRIES.computeIfAbsent(registry, key -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
    }
}

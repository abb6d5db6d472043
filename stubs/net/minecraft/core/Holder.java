// Stand-in for Minecraft's net.minecraft.core.Holder (the real game is not available here).
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    default boolean is(ResourceKey<T> key) { return unwrapKey().orElse(null) == key; }

    /** A registered value with its key; one reference per key, as in a registry. */
    class Reference<T> implements Holder<T> {
        private static final Map<ResourceKey<?>, Reference<?>> REFERENCES = new ConcurrentHashMap<>();
        private final ResourceKey<T> key;
        private final T value;

        private Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        /** The reference of this key, made with the value the first time. */
        @SuppressWarnings("unchecked")
        public static <T> Reference<T> of(ResourceKey<T> key, T value) {
            return (Reference<T>) REFERENCES.computeIfAbsent(key, k -> new Reference<>(key, value));
        }

        @Override public T value() { return value; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}

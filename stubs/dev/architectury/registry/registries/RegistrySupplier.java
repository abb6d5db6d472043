// Stand-in for Architectury's dev.architectury.registry.registries.RegistrySupplier (the real library is not available here).
package dev.architectury.registry.registries;

import java.util.function.Supplier;

/** A registered value, resolved once its registry has been filled. */
public interface RegistrySupplier<T> extends Supplier<T> {
}

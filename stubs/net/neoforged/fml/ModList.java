// Stand-in for FML's net.neoforged.fml.ModList (the real mod loader is not available here).
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** The loaded mods by id; the loader adds each container before constructing its mod. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList() { }

    public static ModList get() { return INSTANCE; }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    /** Host: called by the loader. */
    public synchronized void add(ModContainer container) {
        if (containers.putIfAbsent(container.getModId(), container) != null) {
            throw new IllegalStateException("Duplicate mod id " + container.getModId());
        }
    }
}

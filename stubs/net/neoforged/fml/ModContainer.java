// Stand-in for FML's net.neoforged.fml.ModContainer (the real mod loader is not available here).
package net.neoforged.fml;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

/** One loaded mod: its id, its event bus, its configs and its extension points. */
public abstract class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final Map<ModConfig.Type, ModConfig> configs = new EnumMap<>(ModConfig.Type.class);
    private final Map<Class<?>, IExtensionPoint> extensionPoints = new ConcurrentHashMap<>();

    protected ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() { return modId; }

    public IEventBus getEventBus() { return eventBus; }

    /** The file is named <modid>-<type>.toml, as FML names it; the loader loads it under config/. */
    public synchronized void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        String fileName = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
        if (configs.putIfAbsent(type, new ModConfig(type, spec, this, fileName)) != null) {
            throw new IllegalStateException("Mod " + modId + " registered a " + type + " config twice");
        }
    }

    public synchronized List<ModConfig> getConfigs() { return List.copyOf(configs.values()); }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<? extends T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }
}

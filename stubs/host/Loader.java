// Stand-in host: FML's mod loading (finds, constructs and sets up the mod; the real loader is not available here).
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import io.github.manasmods.manascore.ManasCore;
import io.github.manasmods.tensura.Tensura;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The loaded mod: its container (id, mod bus, configs), the constructed @Mod instance, the @EventBusSubscriber classes
 * registered, the payload types registered, and (client) the client registration events as the mod left them.
 */
public record Loader(boolean client, ModContainer container, Object mod, List<String> subscribers,
        List<String> payloadTypes, List<Event> clientEvents) {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /** Class-file constant-pool entries naming the annotations: only classes holding one are loaded and checked. */
    private static final List<String> ANNOTATIONS = List.of("Lnet/neoforged/fml/common/Mod;",
            "Lnet/neoforged/fml/common/EventBusSubscriber;");
    private static boolean started;

    public IEventBus modBus() { return container.getEventBus(); }

    /**
     * Loads the one mod declared by the META-INF/neoforge.mods.toml files on the class path, as FML does: libraries,
     * construction, event subscribers, registries, configs, payloads, then (client) setup and client registration.
     * Once per class loader, like a game start.
     */
    public static synchronized Loader start(boolean client) {
        if (started) throw new IllegalStateException("The mod is already loaded in this class loader");
        started = true;
        ManasCore.init();
        Tensura.init();
        ClassLoader classLoader = Loader.class.getClassLoader();
        Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        ModFile file = findMod(classLoader);
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = new ModContainer(file.modId(), modBus) { };
        ModList.get().add(container);

        List<Class<?>> annotated = new ArrayList<>();
        for (String name : file.candidates()) annotated.add(load(name, classLoader));
        List<Class<?>> modClasses = annotated.stream()
                .filter(type -> type.isAnnotationPresent(Mod.class) && type.getAnnotation(Mod.class).value().equals(file.modId()))
                .toList();
        if (modClasses.size() != 1) throw new IllegalStateException("Expected one @Mod(\"" + file.modId() + "\") class, found " + modClasses);
        Object mod = construct(modClasses.getFirst(), Map.of(IEventBus.class, modBus, ModContainer.class, container, Dist.class, dist));

        List<String> subscribers = new ArrayList<>();
        for (Class<?> type : annotated) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null || !(subscriber.modid().isEmpty() || subscriber.modid().equals(file.modId()))
                    || !List.of(subscriber.value()).contains(dist)) continue;
            (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            subscribers.add(type.getName());
        }

        DeferredRegister.targetedRegistries().forEach(key -> modBus.post(new RegisterEvent(key)));
        // A client loads CLIENT configs; both sides load COMMON and STARTUP ones; SERVER configs belong to a world.
        for (ModConfig config : container.getConfigs()) {
            if (config.type() == ModConfig.Type.CLIENT ? client : config.type() != ModConfig.Type.SERVER) {
                config.spec().load(Path.of("config", config.fileName()));
            }
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        List<Event> clientEvents = new ArrayList<>();
        if (client) {
            modBus.post(new FMLClientSetupEvent());
            for (Event event : clientRegistrationEvents(container)) clientEvents.add(modBus.post(event));
        }
        List<String> payloadTypes = NetworkRegistry.payloadTypes().stream().map(Object::toString).toList();
        return new Loader(client, container, mod, List.copyOf(subscribers), payloadTypes, List.copyOf(clientEvents));
    }

    /**
     * The client registration events (key mappings, GUI layers, renderer layers), posted in this order on the mod bus
     * after FMLClientSetupEvent; the client side of the host reads back what the mod registered in them (clientEvents).
     */
    private static List<Event> clientRegistrationEvents(ModContainer container) {
        return Client.start(container);
    }

    /** The mod id and the annotated classes of the code source (directory or jar) holding its mods.toml. */
    private record ModFile(String modId, List<String> candidates) { }

    private static ModFile findMod(ClassLoader classLoader) {
        List<ModFile> found = new ArrayList<>();
        try {
            for (URL url : Collections.list(classLoader.getResources(MODS_TOML))) {
                CommentedConfig toml = new TomlParser().parse(url);
                if (!"javafml".equals(toml.get("modLoader"))) {
                    throw new IllegalStateException(url + ": modLoader " + toml.get("modLoader") + " is not supported");
                }
                List<UnmodifiableConfig> mods = toml.getOrElse("mods", List.of());
                for (UnmodifiableConfig entry : mods) found.add(new ModFile(entry.get("modId"), candidates(url.toURI())));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        if (found.size() != 1) {
            throw new IllegalStateException("Expected one mod in " + MODS_TOML + " files on the class path, found "
                    + found.stream().map(ModFile::modId).toList());
        }
        return found.getFirst();
    }

    private static List<String> candidates(URI modsToml) throws IOException {
        if (!"jar".equals(modsToml.getScheme())) return candidates(Path.of(modsToml).getParent().getParent());
        try (FileSystem jar = FileSystems.newFileSystem(modsToml, Map.of())) {
            return candidates(jar.getPath("/"));
        }
    }

    /** Names of the classes under root whose class file mentions @Mod or @EventBusSubscriber, sorted. */
    private static List<String> candidates(Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            List<String> names = new ArrayList<>();
            for (Path path : files.filter(Files::isRegularFile).toList()) {
                String name = root.relativize(path).toString().replace(path.getFileSystem().getSeparator(), ".");
                if (!name.endsWith(".class") || name.startsWith("META-INF.") || name.contains("-")) continue;
                String bytes = new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1);
                if (ANNOTATIONS.stream().anyMatch(bytes::contains)) names.add(name.substring(0, name.length() - ".class".length()));
            }
            Collections.sort(names);
            return names;
        }
    }

    private static Class<?> load(String name, ClassLoader classLoader) {
        try {
            return Class.forName(name, false, classLoader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the one public constructor, giving each parameter by its type: IEventBus, ModContainer or Dist. */
    private static Object construct(Class<?> modClass, Map<Class<?>, Object> available) {
        Constructor<?>[] constructors = modClass.getConstructors();
        if (constructors.length != 1) throw new IllegalStateException(modClass + " needs exactly one public constructor");
        Class<?>[] types = constructors[0].getParameterTypes();
        Object[] arguments = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            arguments[i] = available.get(types[i]);
            if (arguments[i] == null) throw new IllegalStateException(modClass + ": unsupported constructor parameter " + types[i].getName());
        }
        try {
            return constructors[0].newInstance(arguments);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            if (e.getCause() instanceof Error error) throw error;
            throw new IllegalStateException("Constructing " + modClass.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

// The stand-in host's class loader: loads game and mod classes child-first, passing each through the Mixin transformer.
package host.launch;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class GameClassLoader extends ClassLoader {
    private static final List<String> PARENT_FIRST = List.of("java.", "javax.", "jdk.", "sun.", "org.spongepowered.",
            "org.objectweb.asm.", "com.google.", "org.apache.", "org.slf4j.", "net.neoforged.bus.", "net.jodah.",
            "org.joml.", "io.netty.", "com.electronwill.", "org.junit.", "host.launch.");

    private final IMixinTransformer transformer;

    GameClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("game", parent);
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Names outside these prefixes are defined again by this loader from the parent's class
        // files, even when the parent already has them, so they are a separate class from the
        // parent's copy of the same name.
        for (String prefix : PARENT_FIRST) if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes;
                try {
                    // The same name is passed as both the raw and the transformed name, so no name
                    // remapping takes place here.
                    bytes = transformer.transformClassBytes(name, name, classBytes(getParent(), name));
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    /** The class file of a (dotted or internal) class name, read from the loader's class path. */
    static byte[] classBytes(ClassLoader loader, String name) throws ClassNotFoundException, IOException {
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            return in.readAllBytes();
        }
    }
}

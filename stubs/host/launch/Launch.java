// The stand-in host's mixin bootstrap: boots the served Mixin library in a plain JVM and starts the host through a GameClassLoader.
package host.launch;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.MixinEnvironment.Side;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

public final class Launch {
    private static HostMixinService service;

    private Launch() {}

    /** Boots Mixin (once per JVM), adds the configs and returns a class loader whose classes carry the mixins. */
    public static synchronized ClassLoader boot(List<String> mixinConfigs) {
        if (service == null) {
            // -D on the command line wins; countInjections and strict.targets turn a misspelled target into an error.
            System.getProperties().putIfAbsent("mixin.service", HostMixinService.class.getName());
            System.getProperties().putIfAbsent("mixin.debug.countInjections", "true");
            System.getProperties().putIfAbsent("mixin.debug.strict.targets", "true");
            MixinBootstrap.init();
            // One JVM runs the client and its integrated server, as the game's client does: common and client mixins apply.
            MixinEnvironment.getEnvironment(Phase.DEFAULT).setSide(Side.CLIENT);
            service = (HostMixinService) MixinService.getService();
        }
        mixinConfigs.forEach(Mixins::addConfiguration);
        service.phases.accept(Phase.DEFAULT);
        return new GameClassLoader(Launch.class.getClassLoader(), service.transformer);
    }

    public static void main(String[] args) throws Throwable {
        ClassLoader loader = boot(List.of("worldvoice_skills.mixins.json"));
        Class<?> console;
        try {
            console = Class.forName("host.Console", true, loader);
        } catch (ClassNotFoundException e) {
            System.err.println("host.Console is not there yet: nothing to start.");
            return;
        }
        Thread.currentThread().setContextClassLoader(loader);
        try {
            console.getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}

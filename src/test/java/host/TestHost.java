package host;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.function.Function;

import host.launch.Launch;

/** Boots the host as the example does (a fresh mixin class loader each time) and runs console commands. */
final class TestHost {
    private final Function<String, String> console;

    @SuppressWarnings("unchecked")
    TestHost(boolean client) throws Exception {
        ClassLoader loader = Launch.boot(List.of("worldvoice_skills.mixins.json"));
        Thread.currentThread().setContextClassLoader(loader);
        console = (Function<String, String>) Class.forName("host.Console", true, loader)
                .getConstructor(boolean.class).newInstance(client);
    }

    static TestHost server() throws Exception { return new TestHost(false); }

    /** Runs the commands and returns what they printed; a command error fails the test. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(console.apply(line));
        assertFalse(out.toString().contains("error:"), out::toString);
        return out.toString();
    }
}

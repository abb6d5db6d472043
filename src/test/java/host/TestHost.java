package host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /** The health that `show` prints for the entity. */
    String health(String who) { return value(run("show " + who), who + " health ([\\d.]+)/"); }

    /** The first group of the regex in the text; fails when it is absent. */
    static String value(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), () -> regex + " not in " + text);
        return m.group(1);
    }
}

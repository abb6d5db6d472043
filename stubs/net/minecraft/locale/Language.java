// Stand-in for Minecraft's net.minecraft.locale.Language (the real game is not available here).
package net.minecraft.locale;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonParser;

/** The en_us table: every assets/<namespace>/lang/en_us.json on the class path, over the vanilla keys the mod uses. */
public final class Language {
    /**
     * Fixed at class load; the game replaces its instance when the client's language changes.
     */
    private static final Language INSTANCE = load();
    private final Map<String, String> table;

    private Language(Map<String, String> table) { this.table = table; }

    public static Language getInstance() { return INSTANCE; }

    /** The text for a key, or the key itself when the table lacks it. */
    public String getOrDefault(String key) { return table.getOrDefault(key, key); }

    private static Language load() {
        // Only gui.cancel is built in; the game's table holds every vanilla en_us key, so other
        // vanilla keys come back here as the key itself.
        Map<String, String> table = new HashMap<>(Map.of("gui.cancel", "Cancel"));
        try {
            for (URL url : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                URI uri = url.toURI();
                if ("jar".equals(uri.getScheme())) {
                    try { FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException ignored) { }
                }
                try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(Path.of(uri))) {
                    for (Path namespace : namespaces) {
                        Path file = namespace.resolve("lang/en_us.json");
                        if (!Files.isRegularFile(file)) continue;
                        try (Reader reader = Files.newBufferedReader(file)) {
                            JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                                    .forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new Language(table);
    }
}

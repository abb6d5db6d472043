// Stand-in for Minecraft's net.minecraft.tags.TagLoader (the real game is not available here).
package net.minecraft.tags;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;

/**
 * Reads tag files data/<namespace>/tags/<registry>/<path>.json from the class path, as a data pack
 * would: every file of that name is merged, and "#namespace:path" entries include another tag.
 */
public final class TagLoader {
    private static final Map<String, Set<ResourceLocation>> LOADED = new ConcurrentHashMap<>();

    private TagLoader() { }

    public static boolean contains(TagKey<?> tag, ResourceLocation id) {
        return entries(tag.registry().location().getPath(), tag.location()).contains(id);
    }

    private static Set<ResourceLocation> entries(String registry, ResourceLocation tag) {
        String file = "data/" + tag.getNamespace() + "/tags/" + registry + "/" + tag.getPath() + ".json";
        Set<ResourceLocation> cached = LOADED.get(file);
        if (cached != null) return cached;
        Set<ResourceLocation> values = new HashSet<>();
        LOADED.put(file, values);
        try {
            Enumeration<java.net.URL> urls = TagLoader.class.getClassLoader().getResources(file);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    // Every file's entries are merged and "replace" is ignored, whereas in the
                    // game replace true drops entries from lower packs. A "#" reference to an
                    // absent tag yields nothing here instead of failing the load.
                    for (JsonElement value : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject().getAsJsonArray("values")) {
                        String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                        if (id.startsWith("#")) values.addAll(entries(registry, ResourceLocation.parse(id.substring(1))));
                        else values.add(ResourceLocation.parse(id));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read tag " + file, e);
        }
        return values;
    }
}

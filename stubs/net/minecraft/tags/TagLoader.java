// Stand-in for Minecraft's tag loading: reads tag files data/<ns>/tags/<registry>/<path>.json from the classpath.
package net.minecraft.tags;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.Identifier;

/**
 * Answers which entries a tag holds, from the tag's JSON files on the classpath. A file holds
 * {@code {"replace": bool, "values": [...]}}; a value is an entry id, {@code "#ns:path"} for the
 * entries of another tag of the same registry, or {@code {"id": ..., "required": bool}}. Files of
 * the same tag found in several classpath roots are merged in order; {@code replace} drops what
 * earlier files added. A tag with no file is empty. Results are cached per tag.
 */
public final class TagLoader {
    private static final Map<TagKey<?>, Set<Identifier>> CACHE = new ConcurrentHashMap<>();

    private TagLoader() {
    }

    /** Whether the entry named {@code entry} is in {@code tag}. */
    public static boolean contains(TagKey<?> tag, Identifier entry) {
        return entry != null && entries(tag).contains(entry);
    }

    /** Every entry id in {@code tag}, nested tags resolved (a read-only set). */
    public static Set<Identifier> entries(TagKey<?> tag) {
        Set<Identifier> cached = CACHE.get(tag);
        if (cached == null) {
            cached = Collections.unmodifiableSet(resolve(tag.registry().identifier(), tag.location(), new HashSet<>()));
            CACHE.put(tag, cached);
        }
        return cached;
    }

    /** Forgets every loaded tag, so the files are read again on the next question. */
    public static void reload() {
        CACHE.clear();
    }

    private static Set<Identifier> resolve(Identifier registry, Identifier tag, Set<Identifier> visiting) {
        Set<Identifier> result = new LinkedHashSet<>();
        if (!visiting.add(tag)) {
            return result; // a tag that includes itself adds nothing more
        }
        for (JsonElement value : values(registry, tag)) {
            String id;
            if (value.isJsonObject()) {
                JsonObject object = value.getAsJsonObject();
                if (!object.has("id")) {
                    continue;
                }
                id = object.get("id").getAsString();
            } else {
                id = value.getAsString();
            }
            if (id.startsWith("#")) {
                Identifier nested = Identifier.tryParse(id.substring(1));
                if (nested != null) {
                    result.addAll(resolve(registry, nested, visiting));
                }
            } else {
                Identifier entry = Identifier.tryParse(id);
                if (entry != null) {
                    result.add(entry);
                }
            }
        }
        visiting.remove(tag);
        return result;
    }

    /** The merged "values" of every file of the tag on the classpath. */
    private static List<JsonElement> values(Identifier registry, Identifier tag) {
        String file = "data/" + tag.getNamespace() + "/tags/" + registry.getPath() + "/" + tag.getPath() + ".json";
        List<JsonElement> values = new ArrayList<>();
        ClassLoader loader = TagLoader.class.getClassLoader();
        try {
            Enumeration<URL> urls = loader.getResources(file);
            while (urls.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    if (root.has("replace") && root.get("replace").getAsBoolean()) {
                        values.clear();
                    }
                    if (root.has("values")) {
                        root.getAsJsonArray("values").forEach(values::add);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Could not read tag file " + file, e);
        }
        return values;
    }
}

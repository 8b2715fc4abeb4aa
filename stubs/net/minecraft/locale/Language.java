// Stand-in for Minecraft's Language: the translation table Component.getString() resolves keys through.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The en_us translations of every assets/NAMESPACE/lang/en_us.json found on the classpath. */
public final class Language {
    private static final String LANG_FILE = "lang/en_us.json";
    /**
     * Loaded once at class initialization and never replaced; Minecraft's language instance can be
     * swapped through inject, as the client does when the selected language changes.
     */
    private static final Language INSTANCE = new Language(load());

    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    /** The translation of {@code key}, or the key itself when there is none. */
    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }

    private static Map<String, String> load() {
        Map<String, String> entries = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    readDirectory(Path.of(root.toURI()), entries);
                } else if ("jar".equals(root.getProtocol())
                        && root.openConnection() instanceof JarURLConnection connection) {
                    readJar(connection.getJarFile(), entries);
                }
            }
        } catch (IOException | URISyntaxException | RuntimeException e) {
            // An unreadable table leaves keys untranslated.
        }
        return entries;
    }

    private static void readDirectory(Path assets, Map<String, String> entries) throws IOException {
        try (Stream<Path> namespaces = Files.list(assets)) {
            for (Path namespace : (Iterable<Path>) namespaces::iterator) {
                Path file = namespace.resolve(LANG_FILE);
                if (Files.isRegularFile(file)) {
                    try (InputStream in = Files.newInputStream(file)) {
                        read(in, entries);
                    }
                }
            }
        }
    }

    private static void readJar(JarFile jar, Map<String, String> entries) throws IOException {
        Enumeration<JarEntry> jarEntries = jar.entries();
        while (jarEntries.hasMoreElements()) {
            JarEntry entry = jarEntries.nextElement();
            String name = entry.getName();
            if (name.startsWith("assets/") && name.endsWith("/" + LANG_FILE)
                    && name.indexOf('/', "assets/".length()) == name.length() - LANG_FILE.length() - 1) {
                try (InputStream in = jar.getInputStream(entry)) {
                    read(in, entries);
                }
            }
        }
    }

    private static void read(InputStream in, Map<String, String> entries) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                // Non-primitive values are skipped and each text is kept exactly as written;
                // Minecraft's loader fails on a non-primitive value and rewrites %d and %f style
                // patterns to %s.
                if (entry.getValue().isJsonPrimitive()) {
                    entries.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
    }
}

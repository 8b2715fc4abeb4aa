package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * The mod file as NeoForge and Forge read it: the tables of its mods.toml, and its {@code @Mod}
 * class found by scanning the file's classes for the annotation.
 */
final class ModFile {
    private final Path root;
    private final List<Map<String, String>> tables = new ArrayList<>();

    /** The mod file holding the classpath resource {@code toml} (e.g. {@code META-INF/mods.toml}). */
    ModFile(String toml) {
        URL url = ModFile.class.getClassLoader().getResource(toml);
        if (url == null) {
            throw new IllegalStateException("Missing resource " + toml);
        }
        Path file = path(url);
        root = file.getParent().getParent();
        Map<String, String> current = new LinkedHashMap<>(Map.of("", ""));
        tables.add(current);
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                line = line.strip();
                if (line.startsWith("[[") && line.endsWith("]]")) {
                    current = new LinkedHashMap<>(Map.of("", line.substring(2, line.length() - 2).strip()));
                    tables.add(current);
                } else if (line.contains("=") && !line.startsWith("#")) {
                    String[] pair = line.split("=", 2);
                    current.put(pair[0].strip(), pair[1].strip().replaceAll("^\"|\"$", ""));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path path(URL url) {
        try {
            try {
                return Path.of(url.toURI());
            } catch (FileSystemNotFoundException inJar) {
                FileSystems.newFileSystem(url.toURI(), Map.of());
                return Path.of(url.toURI());
            }
        } catch (URISyntaxException | IOException e) {
            throw new IllegalStateException("Cannot read " + url, e);
        }
    }

    /** Every {@code [[name]]} table, as its {@code key = "value"} pairs. */
    List<Map<String, String>> tables(String name) {
        return tables.stream().filter(table -> table.get("").equals(name)).toList();
    }

    /** The loader's annotation scan: the one class of the file marked {@code annotation} with id {@code modId}. */
    <A extends Annotation> Class<?> modClass(Class<A> annotation, Function<A, String> idOf, String modId) {
        // A class carrying the annotation names its descriptor in its constant pool.
        String marker = "L" + annotation.getName().replace('.', '/') + ";";
        try (Stream<Path> files = Files.walk(root)) {
            List<Class<?>> found = new ArrayList<>();
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(marker)) {
                    continue;
                }
                String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".")
                        .replaceAll("\\.class$", "");
                Class<?> candidate = Class.forName(name, false, ModFile.class.getClassLoader());
                A mod = candidate.getAnnotation(annotation);
                if (mod != null && idOf.apply(mod).equals(modId)) {
                    found.add(candidate);
                }
            }
            if (found.size() != 1) {
                throw new IllegalStateException("Expected one @Mod(\"" + modId + "\") class, found " + found);
            }
            return found.get(0);
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot scan " + root, e);
        }
    }
}

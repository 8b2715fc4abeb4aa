/*
 * Lists the wiki pages and serves their markdown from classpath resources. The first call to
 * pages() reads the index, keeps each listed slug that passes the slug check and has a page file,
 * and caches the result for the rest of the run. content and titleOf reread the page file on each
 * call; only the page list is cached.
 */
package za.co.weldedor.nerosecurity.link;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;

/**
 * The in-app wiki: markdown pages shipped under {@code assets/nerosecurity/wiki/}, listed in order
 * by {@code index.json}. A page's title is its first {@code # } heading.
 */
final class WikiLibrary {
    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root, not from this
     * class's package.
     */
    private static final String ROOT = "/assets/nerosecurity/wiki/";
    /**
     * Only lower-case letters, digits, underscore and hyphen, 1 to 64 long, so a slug such as
     * "../x" or "a/b" never reaches read.
     */
    private static final Pattern SAFE_SLUG = Pattern.compile("[a-z0-9_-]{1,64}");

    /** One page of the index. */
    record Page(String slug, String title) {
    }

    /**
     * Filled on first call and shared after that; the list is immutable, so two threads loading at
     * once just publish equal lists.
     */
    private static volatile List<Page> pages;

    private WikiLibrary() {
    }

    static List<Page> pages() {
        List<Page> loaded = pages;
        if (loaded == null) {
            loaded = new ArrayList<>();
            Optional<String> index = read("index.json");
            try {
                // A missing index gives an empty list, which is cached. An element that is not a
                // plain value, as in ["intro", {"x":1}, "doors"], throws; the catch keeps "intro",
                // drops "doors", and caches that partial list with no retry.
                JsonArray slugs = index.isEmpty() ? new JsonArray() : JsonParser.parseString(index.get()).getAsJsonArray();
                for (var slug : slugs) {
                    String name = slug.getAsString();
                    // Slugs with no matching .md file are left out of the list without a warning.
                    if (isSafeSlug(name) && read(name + ".md").isPresent()) {
                        loaded.add(new Page(name, titleOf(name)));
                    }
                }
            } catch (RuntimeException malformed) {
                NeroSecurityCommon.LOGGER.warn("[NeroSecurity] wiki index unreadable ({}).", malformed.toString());
            }
            pages = loaded = List.copyOf(loaded);
        }
        return loaded;
    }

    /** The page's markdown; empty for an unknown or unsafe slug. */
    static Optional<String> content(String slug) {
        return isSafeSlug(slug) ? read(slug + ".md") : Optional.empty();
    }

    static boolean isSafeSlug(String slug) {
        return slug != null && SAFE_SLUG.matcher(slug).matches();
    }

    static String titleOf(String slug) {
        // Takes the first line beginning "# " (a "## " line does not match), so "#  Doors " gives
        // "Doors"; with no such heading the slug becomes the title.
        return content(slug).flatMap(text -> text.lines().filter(line -> line.startsWith("# ")).findFirst())
                .map(line -> line.substring(2).strip())
                .orElse(slug);
    }

    private static Optional<String> read(String file) {
        try (InputStream in = WikiLibrary.class.getResourceAsStream(ROOT + file)) {
            if (in == null) {
                return Optional.empty();
            }
            return Optional.of(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}

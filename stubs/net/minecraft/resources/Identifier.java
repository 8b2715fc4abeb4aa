// Stand-in for Minecraft's Identifier (namespaced id "namespace:path"): only the members this mod calls.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** An immutable, validated "namespace:path" pair; a bare "path" means namespace "minecraft". */
public final class Identifier {
    private static final String DEFAULT_NAMESPACE = "minecraft";
    private static final int MAX_STRING_LENGTH = 32767;

    /** Saved as the "namespace:path" string. */
    public static final Codec<Identifier> CODEC = Codec.STRING.comapFlatMap(Identifier::read, Identifier::toString);

    /** Sent as one UTF-8 string. */
    public static final StreamCodec<ByteBuf, Identifier> STREAM_CODEC = StreamCodec.of(
            (buf, id) -> ByteBufCodecs.stringUtf8(MAX_STRING_LENGTH).encode(buf, id.toString()),
            buf -> {
                String text = ByteBufCodecs.stringUtf8(MAX_STRING_LENGTH).decode(buf);
                Identifier id = tryParse(text);
                if (id == null) {
                    throw new IllegalArgumentException("Invalid identifier: " + text);
                }
                return id;
            });

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** Builds an id from its two parts; throws {@link IllegalArgumentException} when either part is invalid. */
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!isValidNamespace(namespace)) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of identifier: " + namespace + ":" + path);
        }
        if (!isValidPath(path)) {
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of identifier: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    /** Parses "namespace:path" or "path" (namespace "minecraft"); null when the text is not a valid id. */
    public static Identifier tryParse(String text) {
        if (text == null) {
            return null;
        }
        int colon = text.indexOf(':');
        String namespace = colon > 0 ? text.substring(0, colon) : DEFAULT_NAMESPACE;
        String path = colon >= 0 ? text.substring(colon + 1) : text;
        if (!isValidNamespace(namespace) || !isValidPath(path)) {
            return null;
        }
        return new Identifier(namespace, path);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    private static DataResult<Identifier> read(String text) {
        Identifier id = tryParse(text);
        return id != null
                ? DataResult.success(id)
                : DataResult.error(() -> "Not a valid identifier: " + text);
    }

    private static boolean isValidNamespace(String namespace) {
        // An empty namespace is rejected in this stub; Minecraft's check only tests each
        // character, so it accepts an empty namespace.
        if (namespace == null || namespace.isEmpty()) {
            return false;
        }
        for (int i = 0; i < namespace.length(); i++) {
            char c = namespace.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidPath(String path) {
        // An empty path is rejected in this stub, so "minecraft:" gives null from tryParse;
        // Minecraft's check only tests each character, so it accepts an empty path.
        if (path == null || path.isEmpty()) {
            return false;
        }
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || other instanceof Identifier id && namespace.equals(id.namespace) && path.equals(id.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}

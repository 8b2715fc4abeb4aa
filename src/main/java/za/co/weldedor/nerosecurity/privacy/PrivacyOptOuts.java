package za.co.weldedor.nerosecurity.privacy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;
import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.audit.ActorPolicy;
import za.co.weldedor.nerosecurity.data.SecurityData;

/**
 * The opt-out store: the players who have said NeroSecurity must not keep attributable
 * rows about them.
 *
 * <p>Saved on the overworld. {@link #policy()} turns it into the {@link ActorPolicy} the
 * audit log consults, and {@link #registerEraser()} adds it to the erasure sweep so that
 * erasing a player also removes their opt-out.</p>
 */
public final class PrivacyOptOuts extends SavedData {

    public static final Identifier ID = Identifier.fromNamespaceAndPath(
            "nerosecurity", "privacy");

    /** Bumped if the set of kept fields changes. */
    public static final int SCHEMA_VERSION = 1;

    /**
     * The on-disk shape. Ids are kept as strings so that fromData can drop one bad entry instead
     * of failing the whole decode.
     */
    private record Root(int schemaVersion, List<String> optedOut) {
    }

    /**
     * Both fields have defaults, so a save without opted_out loads as an empty store.
     */
    public static final Codec<PrivacyOptOuts> CODEC = RecordCodecBuilder.<Root>create(inst -> inst.group(
            Codec.INT.optionalFieldOf("schema_version", SCHEMA_VERSION).forGetter(Root::schemaVersion),
            Codec.STRING.listOf().optionalFieldOf("opted_out", List.of()).forGetter(Root::optedOut)
    ).apply(inst, Root::new)).xmap(PrivacyOptOuts::fromData, PrivacyOptOuts::toData);

    public static final SavedDataType<PrivacyOptOuts> TYPE = SavedDataCompat.type(
            ID, PrivacyOptOuts::new, CODEC);

    /** The single eraser this class registers. */
    private static final SecurityData.StoreEraser ERASER = eraser(PrivacyOptOuts::get);

    /**
     * Insertion order keeps the saved list order stable across saves. Every access goes through
     * the synchronized methods.
     */
    private final Set<UUID> optedOut = new LinkedHashSet<>();

    /** The persisted opt-out store for {@code server}'s overworld, loading on first use. */
    public static PrivacyOptOuts get(final MinecraftServer server) {
        // The store is kept on the overworld, so there is one per server whatever dimension the
        // caller is in.
        return SavedDataRecovery.get(server.overworld(), TYPE, PrivacyOptOuts::new, ID.toString());
    }

    /** Registers this store's eraser with {@link SecurityData}. */
    public static void registerEraser() {
        SecurityData.addStore(ERASER);
    }

    /**
     * The policy to hand to the audit log: a player counts as opted out when the store
     * of the given server holds them. The store is looked up per call; a {@code null}
     * server means no one is opted out.
     */
    public static ActorPolicy policy() {
        // Nothing is cached, so each query sees whatever store the server holds at that moment.
        return policy(server -> server == null ? null : get(server));
    }

    /**
     * The policy over {@code lookup}, which resolves the store for a server; a
     * {@code null} store means no one is opted out.
     */
    public static ActorPolicy policy(final Function<@Nullable MinecraftServer, @Nullable PrivacyOptOuts> lookup) {
        return (server, actor) -> {
            final PrivacyOptOuts store = lookup.apply(server);
            return store != null && store.isOptedOut(actor);
        };
    }

    /**
     * The erasure data store over {@code lookup}, which resolves the store from the
     * server at erase time; production code uses {@link #registerEraser}.
     */
    public static SecurityData.StoreEraser eraser(final Function<MinecraftServer, PrivacyOptOuts> lookup) {
        return new SecurityData.StoreEraser() {
            @Override
            public String name() {
                return "privacy";
            }

            @Override
            public void erase(final MinecraftServer server, final UUID player) {
                // Routed through set, so the record is marked dirty only when the player was
                // actually held.
                lookup.apply(server).remove(player);
            }

            @Override
            public void backupNow(final MinecraftServer server) {
                // Uses the same id string as get, so the backup pairs with the store it was loaded
                // from.
                SavedDataRecovery.backupNow(server.overworld(), TYPE, lookup.apply(server), ID.toString());
            }
        };
    }

    public synchronized boolean isOptedOut(final @Nullable UUID player) {
        return player != null && optedOut.contains(player);
    }

    /**
     * Sets {@code player}'s opt-out and marks the record dirty on a change.
     *
     * <p>Returns whether anything changed, so an idempotent {@code on} is not a write.</p>
     */
    public synchronized boolean set(final UUID player, final boolean out) {
        if (player == null) return false;
        // Set.add and Set.remove report whether the set changed. Opting out twice returns false
        // the second time and leaves the record clean.
        final boolean changed = out ? optedOut.add(player) : optedOut.remove(player);
        if (changed) setDirty();
        return changed;
    }

    public synchronized boolean remove(final UUID player) {
        return set(player, false);
    }

    /** Whether {@code player} is held here; the same test as {@link #isOptedOut}. */
    public synchronized boolean holds(final UUID player) {
        return isOptedOut(player);
    }

    /** The number of opted-out players. */
    public synchronized int size() {
        return optedOut.size();
    }

    /**
     * Synchronized so the saved list is taken from a consistent snapshot of the set.
     */
    private synchronized Root toData() {
        final List<String> ids = new ArrayList<>(optedOut.size());
        optedOut.forEach(id -> ids.add(id.toString()));
        return new Root(SCHEMA_VERSION, ids);
    }

    private static PrivacyOptOuts fromData(final Root root) {
        final PrivacyOptOuts store = new PrivacyOptOuts();
        int dropped = 0;
        for (final String raw : root.optedOut()) {
            try {
                // Filled directly rather than through set, so loading does not mark the record
                // dirty. Duplicate ids collapse into one entry.
                store.optedOut.add(UUID.fromString(raw));
            } catch (final IllegalArgumentException malformed) {
                // One malformed row must not invalidate the rest.
                dropped++;
            }
        }
        if (dropped > 0) {
            NeroSecurityCommon.LOGGER.warn(
                    "[NeroSecurity] privacy store: dropped {} malformed row(s) on load.", dropped);
        }
        return store;
    }
}

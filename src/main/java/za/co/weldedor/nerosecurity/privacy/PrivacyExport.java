package za.co.weldedor.nerosecurity.privacy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerosecurity.NeroSecurityCommon;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.audit.AuditEntry;
import za.co.weldedor.nerosecurity.audit.SecurityAuditLog;
import za.co.weldedor.nerosecurity.installation.CardRecord;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;

/**
 * The per-player data export. {@link #build} is pure - it builds the JSON document from
 * the two stores and the link alerts, and takes everything it reads as arguments.
 * {@link #export} is the thin shell that gathers the inputs, calls {@code build}, and
 * writes one file.
 *
 * <h2>What is in the file</h2>
 * Everything NeroSecurity holds where the player is a party: installations they own,
 * memberships they hold, keycards bound to them, the audit rows naming them, and the
 * NeroLink alerts from this module. Other people's details appear only as counts.
 *
 * <h2>Opted-out rows cannot be exported</h2>
 * A row written while the player was opted out has no actor at all, so it cannot be tied
 * to them and does not appear; the notes inside the file say so.
 *
 * <h2>Where the file goes</h2>
 * {@code <world>/nerosecurity/exports/<uuid>.json}, checked after normalisation to sit
 * directly inside the export directory. The directory and each file are owner-only where
 * the host filesystem supports POSIX permissions, and {@link #purgeExpired} removes
 * anything older than {@link #RETENTION_DAYS}.
 */
public final class PrivacyExport {

    /** The export document's format version. */
    public static final int FORMAT_VERSION = 1;

    /** An export is deleted after this many days. */
    public static final int RETENTION_DAYS = 7;

    /** The export directory relative to the world root. */
    public static final String RELATIVE_DIR = "nerosecurity/exports";

    /**
     * 86,400,000 ms. The long literals keep RETENTION_DAYS * DAY_MS in long arithmetic: 7 *
     * 86,400,000 = 604,800,000.
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /** Owner read/write; owner directory traversal and creation. */
    private static final Set<PosixFilePermission> OWNER_FILE =
            PosixFilePermissions.fromString("rw-------");
    private static final Set<PosixFilePermission> OWNER_DIRECTORY =
            PosixFilePermissions.fromString("rwx------");

    /** What {@link #export} reports back to the command. */
    public record Result(String relativePath, int owned, int memberships, int cards, int auditRows) {}

    private PrivacyExport() {
    }

    /** Builds the export document. Pure: reads only what it is given. */
    public static JsonObject build(final UUID subject,
                                   final SecurityInstallations installations,
                                   final SecurityAuditLog audit,
                                   final boolean optedOut,
                                   final List<LinkAlert> alerts,
                                   final long now) {
        final JsonObject root = new JsonObject();
        root.addProperty("mod", "nerosecurity");
        root.addProperty("format", FORMAT_VERSION);
        // Instant.toString gives ISO-8601 in UTC; for example, 0 becomes 1970-01-01T00:00:00Z.
        root.addProperty("exported_at", Instant.ofEpochMilli(now).toString());
        root.addProperty("subject", subject.toString());

        final JsonObject privacy = new JsonObject();
        privacy.addProperty("opted_out", optedOut);
        root.add("privacy", privacy);

        // --- Installations the player owns --------------------------------------
        // Counts, not member lists: other people's memberships are other people's data.
        // For co-owned installations the export gives only a count of the other owners,
        // never their identities.
        final JsonArray owned = new JsonArray();
        final JsonArray memberships = new JsonArray();
        final JsonArray cards = new JsonArray();
        // One pass fills all three arrays. Nothing here stops one installation from appearing in
        // more than one of them for the same subject.
        for (final Installation installation : installations.all()) {
            if (installation.isOwner(subject)) {
                final JsonObject entry = new JsonObject();
                entry.addProperty("installation_id", installation.id().toString());
                entry.addProperty("name", installation.name());
                final DevicePos hub = installation.hubPos();
                // An installation without a hub gets a JSON null rather than a position object.
                entry.add("hub", hub == null ? null : pos(hub));
                entry.addProperty("created_at", Instant.ofEpochMilli(installation.createdAt()).toString());
                // Minus one for the subject, who passed isOwner. The clamp keeps the count from
                // going negative, so an owners list of 3 reports 2.
                entry.addProperty("other_owner_count", Math.max(0, installation.owners().size() - 1));
                entry.addProperty("member_count", installation.members().size());
                entry.addProperty("device_count", installation.deviceCount());
                // Lockdown is reported as a flag, not an actor.
                entry.addProperty("lockdown_active", installation.lockdown().active());
                entry.addProperty("notify_officers", installation.notifyOfficers());
                owned.add(entry);
            }

            // --- Membership held by the player ---------------------------------
            final AccessLevel level = installation.members().get(subject);
            // A null level means the subject is not a member. Owners are not excluded here.
            if (level != null) {
                final JsonObject entry = new JsonObject();
                entry.addProperty("installation_id", installation.id().toString());
                entry.addProperty("installation_name", installation.name());
                entry.addProperty("level", level.jsonName());
                memberships.add(entry);
            }

            // --- Keycards bound to the player -----------------------------------
            for (final Map.Entry<Long, CardRecord> card : installation.cards().entrySet()) {
                // Calling equals on the subject means a card with no bound owner simply fails to
                // match.
                if (subject.equals(card.getValue().boundOwner())) {
                    final JsonObject entry = new JsonObject();
                    entry.addProperty("installation_id", installation.id().toString());
                    // The serial is the map key, not a field of the record.
                    entry.addProperty("serial", card.getKey());
                    entry.addProperty("level", card.getValue().level().jsonName());
                    entry.addProperty("encrypted", card.getValue().encrypted());
                    entry.addProperty("issued_at", Instant.ofEpochMilli(card.getValue().issuedAt()).toString());
                    cards.add(entry);
                }
            }
        }
        root.add("installations_owned", owned);
        root.add("memberships", memberships);
        root.add("keycards_bound_to_you", cards);

        // --- Audit rows naming the player -----------------------------------------
        final JsonArray rows = new JsonArray();
        // Rows come grouped by installation id, and that key becomes each row's installation_id.
        for (final Map.Entry<UUID, List<AuditEntry>> log : audit.rowsByActor(subject).entrySet()) {
            for (final AuditEntry entry : log.getValue()) {
                final JsonObject row = new JsonObject();
                row.addProperty("installation_id", log.getKey().toString());
                row.addProperty("at", Instant.ofEpochMilli(entry.at()).toString());
                // Locale.ROOT keeps enum names stable under locales with unusual case rules, such
                // as Turkish dotted and dotless i. The same applies to the other lower-cased
                // names.
                row.addProperty("type", entry.type().name().toLowerCase(Locale.ROOT));
                row.addProperty("severity", entry.severity().name().toLowerCase(Locale.ROOT));
                row.add("device", entry.devicePos() == null ? null : pos(entry.devicePos()));
                rows.add(row);
            }
        }
        root.add("audit_rows_naming_you", rows);

        // --- NeroLink alerts ------------------------------------------------------
        // Only alerts raised by this module.
        final JsonObject link = new JsonObject();
        final JsonArray alertRows = new JsonArray();
        int unacked = 0;
        // A null list is treated as empty and null entries are skipped. The module filter runs
        // before the unacked count, so other modules' alerts are never counted.
        for (final LinkAlert alert : alerts == null ? List.<LinkAlert>of() : alerts) {
            if (alert == null || !"nerosecurity".equals(alert.moduleId())) continue;
            if (!alert.acked()) unacked++;
            final JsonObject row = new JsonObject();
            row.addProperty("text", alert.text());
            row.addProperty("severity", alert.severity().name().toLowerCase(Locale.ROOT));
            row.addProperty("raised_at", Instant.ofEpochMilli(alert.createdAt()).toString());
            row.addProperty("acked", alert.acked());
            // A value of 0 or below means not snoozed, and the key is left out rather than written
            // as the epoch.
            if (alert.snoozedUntil() > 0) {
                row.addProperty("snoozed_until", Instant.ofEpochMilli(alert.snoozedUntil()).toString());
            }
            alertRows.add(row);
        }
        link.addProperty("unackedAlerts", unacked);
        link.add("alerts", alertRows);
        root.add("link", link);

        final JsonObject notes = new JsonObject();
        notes.addProperty("audit",
                "Only rows where you are the actor. Rows recorded while you had opted out "
                        + "carry no identity and cannot be linked to you, so they are not here. "
                        + "Opting out is not retroactive: rows recorded before you opted out keep "
                        + "your id, and are here, until they expire or you ask for erasure. "
                        + "A record of you reading a security log always names you.");
        notes.addProperty("others",
                "Co-owners and members of your installations appear as counts only; the "
                        + "owners of installations you belong to are not named. They are other "
                        + "people's data.");
        notes.addProperty("erasure",
                "'/weldedor data eraseme' removes all of this (and this file) from every "
                        + "Weldedor mod on this server. Installations you own alone are kept "
                        + "for their blocks, pass to an anonymous placeholder owner and are "
                        + "marked orphaned for an operator.");
        notes.addProperty("retention",
                "This file is deleted after " + RETENTION_DAYS + " days.");
        root.add("notes", notes);

        return root;
    }

    /**
     * The cross-mod core's view for one player, or {@code null} when there is nothing to
     * tell: the player is not opted out and every data section is empty.
     *
     * <p>It delegates to {@link #build} with no link alerts, then drops the {@code link}
     * section and the retention note from the document.</p>
     */
    public static @Nullable JsonObject buildForCore(final UUID subject,
                                                    final SecurityInstallations installations,
                                                    final SecurityAuditLog audit,
                                                    final boolean optedOut,
                                                    final long now) {
        // The emptiness test ignores the link section because no alerts are passed in. An
        // opted-out player always gets a document so the flag itself is reported. These keys must
        // match the ones written in build, or getAsJsonArray returns null and this throws.
        final JsonObject doc = build(subject, installations, audit, optedOut, List.of(), now);
        final boolean empty = !optedOut
                && doc.getAsJsonArray("installations_owned").isEmpty()
                && doc.getAsJsonArray("memberships").isEmpty()
                && doc.getAsJsonArray("keycards_bound_to_you").isEmpty()
                && doc.getAsJsonArray("audit_rows_naming_you").isEmpty();
        if (empty) return null;

        // This view writes no file, so the link section and the file retention note are dropped.
        doc.remove("link");
        final JsonObject notes = doc.getAsJsonObject("notes");
        // build always adds notes; the null check only guards the remove.
        if (notes != null) notes.remove("retention");
        return doc;
    }

    /**
     * Gathers the stores for the core's view and builds the document, reading the
     * opt-out flag from {@link PrivacyOptOuts}.
     */
    public static @Nullable JsonObject exportForCore(final MinecraftServer server, final UUID subject) {
        return buildForCore(subject,
                SecurityInstallations.get(server),
                SecurityAuditLog.get(server),
                PrivacyOptOuts.get(server).isOptedOut(subject),
                java.lang.System.currentTimeMillis());
    }

    private static JsonObject pos(final DevicePos pos) {
        final JsonObject out = new JsonObject();
        out.addProperty("dimension", pos.dimension().toString());
        out.addProperty("x", pos.pos().getX());
        out.addProperty("y", pos.pos().getY());
        out.addProperty("z", pos.pos().getZ());
        return out;
    }

    /** The export directory of {@code server}'s world. */
    public static Path directory(final MinecraftServer server) {
        return directory(server.getWorldPath(LevelResource.ROOT));
    }

    /**
     * {@code root/nerosecurity/exports}, resolved by joining path segments and then
     * normalised.
     */
    static Path directory(final Path worldRoot) {
        // Normalising collapses "." and ".." segments, so this path compares equal to the root
        // computed in file.
        return worldRoot.resolve("nerosecurity").resolve("exports").normalize();
    }

    /**
     * The export file for {@code subject} inside {@code directory}: the subject is
     * appended as one name component, the result is re-normalised and must still sit
     * directly under {@code directory}, or this throws.
     */
    static Path file(final Path directory, final UUID subject) {
        // The directory is normalised again so a caller's unnormalised path still compares
        // correctly.
        final Path root = directory.normalize();
        final Path output = root.resolve(subject + ".json").normalize();
        // UUID.toString yields only hex digits and hyphens, so the name is one component. The
        // check still requires the result's parent to be exactly the root, not somewhere deeper or
        // outside it.
        if (!output.startsWith(root) || !output.getParent().equals(root)) {
            throw new IllegalStateException("Unsafe export path");
        }
        return output;
    }

    /** The export's path relative to the world root, for the feedback line. */
    public static String relativePath(final UUID subject) {
        // Always uses '/' whatever the host separator. It is used only for the feedback line,
        // never to open the file.
        return RELATIVE_DIR + "/" + subject + ".json";
    }

    /** Builds the export from the live stores and writes it to disk. */
    public static Result export(final MinecraftServer server,
                                final UUID subject,
                                final boolean optedOut,
                                final List<LinkAlert> alerts) throws IOException {
        final SecurityInstallations installations = SecurityInstallations.get(server);
        final SecurityAuditLog audit = SecurityAuditLog.get(server);
        // The time is read once, so exported_at is a single instant.
        final JsonObject doc = build(subject, installations, audit, optedOut, alerts,
                System.currentTimeMillis());

        final Path dir = directory(server);
        final Path target = file(dir, subject);
        write(dir, target, GSON.toJson(doc));

        // The counts are read back from the built document, so they match what the file holds.
        return new Result(relativePath(subject),
                doc.getAsJsonArray("installations_owned").size(),
                doc.getAsJsonArray("memberships").size(),
                doc.getAsJsonArray("keycards_bound_to_you").size(),
                doc.getAsJsonArray("audit_rows_naming_you").size());
    }

    /**
     * Writes the document and tightens permissions where the filesystem supports them.
     * A new file is created with owner-only rights; an existing file is tightened before
     * its contents are replaced. Failing to set the directory's permissions is ignored.
     */
    static void write(final Path dir, final Path target, final String json) throws IOException {
        Files.createDirectories(dir);
        try {
            // This runs on every write, not only on creation, so a directory made earlier with
            // wider rights is narrowed. An IOException here is ignored and the export is still
            // written.
            Files.setPosixFilePermissions(dir, OWNER_DIRECTORY);
        } catch (final UnsupportedOperationException | IOException ignored) {
        }
        try {
            if (Files.exists(target)) {
                // An existing file is tightened before writeString replaces its contents, so new
                // contents never sit under older, wider rights.
                Files.setPosixFilePermissions(target, OWNER_FILE);
            } else {
                // On a filesystem that cannot take the attribute, this throws
                // UnsupportedOperationException and writeString below creates the file instead.
                Files.createFile(target, PosixFilePermissions.asFileAttribute(OWNER_FILE));
            }
        } catch (final UnsupportedOperationException ignored) {
            // Non-POSIX filesystem: the file is written without permission changes.
        }
        // By default writeString creates or truncates, so an earlier export is replaced whole.
        Files.writeString(target, json, StandardCharsets.UTF_8);
    }

    /**
     * Deletes one player's export, if present. Returns {@code true} when a file went.
     *
     * <p>Every failure is caught and logged rather than rethrown. The path is built by
     * {@link #file}, with the subject as a single component, and checked to sit directly
     * under the export directory before {@code deleteIfExists} runs - so a malformed
     * subject degrades to "nothing was deleted".</p>
     */
    public static boolean delete(final @Nullable Path directory, final UUID subject) {
        // A null directory or subject deletes nothing.
        if (directory == null || subject == null) return false;
        try {
            // RuntimeException also covers the IllegalStateException that file throws.
            return Files.deleteIfExists(file(directory, subject));
        } catch (final IOException | RuntimeException failure) {
            NeroSecurityCommon.LOGGER.warn(
                    "[NeroSecurity] an export file could not be deleted ({}).",
                    failure.getClass().getName());
            return false;
        }
    }

    /** Whether {@code subject} has an export on disk. Never throws. */
    public static boolean exists(final @Nullable Path directory, final UUID subject) {
        try {
            // The short-circuit means file never sees a null argument.
            return directory != null && subject != null && Files.exists(file(directory, subject));
        } catch (final RuntimeException failure) {
            return false;
        }
    }

    /**
     * Deletes every {@code .json} export older than {@link #RETENTION_DAYS}. Returns how
     * many were removed; a failure ends the sweep and is logged.
     */
    public static int purgeExpired(final @Nullable Path directory, final long now) {
        // A missing directory means nothing has been exported yet, so the sweep returns zero.
        if (directory == null || !Files.isDirectory(directory)) return 0;
        // With now = 1,000,000,000,000, the cutoff is 999,395,200,000. A file modified exactly at
        // the cutoff counts as expired.
        final long cutoff = now - RETENTION_DAYS * DAY_MS;
        int removed = 0;
        try (Stream<Path> entries = Files.list(directory)) {
            // The listing is collected before any delete, so deletions do not run against the open
            // directory stream.
            for (final Path file : entries.toList()) {
                // Directories and non-.json files are left alone. Only files that deleteIfExists
                // actually removed are counted.
                if (Files.isRegularFile(file) && file.getFileName().toString().endsWith(".json")
                        && Files.getLastModifiedTime(file).toMillis() <= cutoff && Files.deleteIfExists(file)) {
                    removed++;
                }
            }
        } catch (final IOException | RuntimeException failure) {
            NeroSecurityCommon.LOGGER.warn("[NeroSecurity] export retention sweep failed ({}).",
                    failure.getClass().getName());
        }
        return removed;
    }
}

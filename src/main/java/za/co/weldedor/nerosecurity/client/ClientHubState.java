package za.co.weldedor.nerosecurity.client;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerosecurity.menu.HubPayloads;
import za.co.weldedor.nerosecurity.privacy.PrivacyPayloads;

/**
 * Client-side mirror of the latest hub and privacy snapshots pushed by the server. A bare static
 * holder; each snapshot has a version counter that bumps on every change.
 */
public final class ClientHubState {

    @Nullable
    private static HubPayloads.HubSnapshot current;
    /**
     * Starts at 0, so a screen that has seen 0 still notices the first push, which makes it 1.
     */
    private static long version;

    // Privacy mirror — bumps separately so the screens track both payloads.
    @Nullable
    private static PrivacyPayloads.PrivacySnapshot privacy;
    private static long privacyVersion;

    private ClientHubState() {}

    /** Replaces the mirrored snapshot. */
    public static void accept(HubPayloads.HubSnapshot snapshot) {
        current = snapshot;
        // Bumps even when an equal snapshot arrives. Every push counts as fresh.
        version++;
    }

    /** The latest snapshot, or null before the first push has arrived. */
    @Nullable
    public static HubPayloads.HubSnapshot current() {
        return current;
    }

    /** Bumps on every push — screens compare against it to notice fresh data. */
    public static long version() {
        return version;
    }

    /** Replaces the mirrored privacy snapshot. */
    public static void acceptPrivacy(PrivacyPayloads.PrivacySnapshot snapshot) {
        privacy = snapshot;
        privacyVersion++;
    }

    /** The latest privacy snapshot, or null before the first push has arrived. */
    @Nullable
    public static PrivacyPayloads.PrivacySnapshot privacy() {
        return privacy;
    }

    /** Bumps on every privacy push — privacy screens track their own version. */
    public static long privacyVersion() {
        return privacyVersion;
    }

    /** Wipes both mirrors. */
    public static void clear() {
        current = null;
        // Clearing bumps both counters, so screens notice the wipe just as they notice a push.
        version++;
        privacy = null;
        privacyVersion++;
    }
}

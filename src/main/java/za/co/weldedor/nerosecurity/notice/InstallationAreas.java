package za.co.weldedor.nerosecurity.notice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.AABB;

import za.co.weldedor.nerosecurity.config.NeroSecurityConfig;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;

/**
 * The per-installation monitored {@link AABB} cache.
 *
 * <p>An installation's monitored area is the bounding box of its devices' positions on a single
 * dimension, inflated by a margin large enough to cover every sensor's reach (camera view / laser
 * beam), so a player who can see or trip anything in the installation is treated as
 * <em>inside</em> its area. The margin reads the sensor ranges from the live config, so an operator
 * range tweak changes coverage without a restart.
 *
 * <p><b>Invalidation = a dirty-id set with a full rebuild on demand.</b> The cache remembers the
 * margin it was built for; each read compares the current margin against it and, on a change (or
 * after {@link #invalidateAll()}), drops the whole cache and rebuilds it from the installation
 * store. Single-installation changes ({@link #invalidate}) only mark that one installation dirty;
 * the next read re-derives just those. A {@link ConcurrentHashMap} backing plus
 * {@code synchronized} dirty-handling keeps this safe.
 */
public final class InstallationAreas {
    private InstallationAreas() {
    }

    /** One installation's monitored volume on one dimension. */
    public record Area(UUID installationId, Identifier dimension, AABB box) {
    }

    /**
     * Keyed by installation id, each entry holds one Area per dimension in which that installation
     * has a positioned device or hub. An installation with none has no key at all, rather than an
     * empty list.
     */
    private static final Map<UUID, List<Area>> CACHE = new ConcurrentHashMap<>();
    /** Ids whose cached areas are stale and must be re-derived on the next read. */
    private static final Set<UUID> STALE = ConcurrentHashMap.newKeySet();
    /**
     * Starts true so that the first read builds the cache from the store. It is volatile because
     * invalidateAll sets it without taking the lock that refresh holds.
     */
    private static volatile boolean rebuildAll = true;
    /** The margin the current cache was built for; {@code -1} = never built. */
    private static int builtMargin = -1;

    /** Marks one installation stale (its devices or hub changed). Cheap and idempotent. */
    public static void invalidate(UUID installationId) {
        if (installationId != null) STALE.add(installationId);
    }

    /** Drops the whole cache; everything rebuilds lazily on the next read. */
    public static void invalidateAll() {
        rebuildAll = true;
    }

    /**
     * The current monitored areas. NOTE: real applicability is {@link RecordingNotice#records}
     * over the installation's {@code Installation#devices()} — an area says where an installation's
     * bounding box is, not what it monitors. Consumers needing "actually logged here / governed by
     * the recording config" must map {@code Area#installationId()} back to the installation and
     * use {@code RecordingNotice.records}.
     */
    public static List<Area> areas(MinecraftServer server, Identifier currentDimension) {
        // The margin is recomputed from the live config on every read, so a range change is
        // detected here and forces a full rebuild.
        refresh(SecurityInstallations.get(server), margin(
                NeroSecurityConfig.noticeMarginBlocks(),
                NeroSecurityConfig.cameraMaxRange(),
                NeroSecurityConfig.laserMaxRange()));
        List<Area> out = new ArrayList<>();
        for (List<Area> areas : CACHE.values()) {
            for (Area area : areas) {
                if (area.dimension().equals(currentDimension)) out.add(area);
            }
        }
        return out;
    }

    /** The monitored-area inflation margin: the config margin, grown to cover the longest sensor reach. */
    public static int margin(int noticeMarginBlocks, int cameraMaxRange, int laserMaxRange) {
        // The widest of the three wins, clamped at zero. For example, a margin of 4, camera range
        // 16 and laser range 24 give 24; all negative gives 0.
        return Math.max(0, Math.max(noticeMarginBlocks, Math.max(cameraMaxRange, laserMaxRange)));
    }

    private static synchronized void refresh(SecurityInstallations store, int margin) {
        // Every cached box was inflated by the old margin, so a margin change stales the whole
        // cache, not just the dirty ids.
        if (margin != builtMargin) {
            builtMargin = margin;
            rebuildAll = true;
        }
        if (rebuildAll) {
            rebuildAll = false;
            // Pending stale ids are dropped because the full rebuild re-derives every installation
            // anyway.
            STALE.clear();
            CACHE.clear();
            for (Installation installation : store.all()) put(installation, margin);
            return;
        }
        if (STALE.isEmpty()) return;
        // Iterates over a copy and removes ids one at a time. An id that invalidate adds after the
        // copy stays in STALE and is handled on the next read.
        for (UUID id : List.copyOf(STALE)) {
            STALE.remove(id);
            CACHE.remove(id); // drops a deleted installation too
            store.byId(id).ifPresent(installation -> put(installation, margin));
        }
    }

    private static void put(Installation installation, int margin) {
        List<Area> areas = areasFor(installation, margin);
        if (!areas.isEmpty()) CACHE.put(installation.id(), areas);
        // an installation with no positioned devices yields no areas and leaves no entry
    }

    /** The per-dimension bounding boxes of {@code installation}'s devices (and hub), inflated by {@code margin}. */
    public static List<Area> areasFor(Installation installation, int margin) {
        // Insertion order keeps the output's dimension order the same as the order in which
        // positions were first seen.
        Map<Identifier, int[]> bounds = new LinkedHashMap<>(); // dimension -> [minX,minY,minZ,maxX,maxY,maxZ]
        // The hub is part of the installation; including it only ever widens the area.
        List<DevicePos> positions = new ArrayList<>(installation.devices().keySet());
        if (installation.hubPos() != null) positions.add(installation.hubPos());
        for (DevicePos pos : positions) {
            BlockPos b = pos.pos();
            // The sentinels start at the opposite extremes, so the first position sets both min
            // and max for its dimension.
            int[] acc = bounds.computeIfAbsent(pos.dimension(), d -> new int[]{
                    Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                    Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE});
            acc[0] = Math.min(acc[0], b.getX());
            acc[1] = Math.min(acc[1], b.getY());
            acc[2] = Math.min(acc[2], b.getZ());
            acc[3] = Math.max(acc[3], b.getX());
            acc[4] = Math.max(acc[4], b.getY());
            acc[5] = Math.max(acc[5], b.getZ());
        }
        int inflation = Math.max(0, margin);
        List<Area> out = new ArrayList<>(bounds.size());
        // Max corners get +1.0 so the box covers the whole far block. A lone device at (0,0,0)
        // gives 0..1 on each axis, and inflating by 24 gives -24..25.
        bounds.forEach((dimension, acc) -> out.add(new Area(installation.id(), dimension,
                new AABB(acc[0], acc[1], acc[2], acc[3] + 1.0, acc[4] + 1.0, acc[5] + 1.0)
                        .inflate(inflation))));
        return out;
    }

    /** A defensive copy of the raw cache. DO NOT use to decide applicability — see {@link #areas}. */
    static Map<UUID, List<Area>> snapshot() {
        return new HashMap<>(CACHE);
    }
}

package za.co.weldedor.nerosecurity.map;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.weldedor.nerolandcore.map.MapArea;
import za.co.weldedor.nerolandcore.map.MapAreaStyle;
import za.co.weldedor.nerolandcore.map.MapBounds;
import za.co.weldedor.nerolandcore.map.MapLabel;
import za.co.weldedor.nerolandcore.map.MapLayerInfo;
import za.co.weldedor.nerolandcore.map.MapLayerProvider;
import za.co.weldedor.nerolandcore.map.MapLayerRegistry;
import za.co.weldedor.nerolandcore.map.MapLayerSink;
import za.co.weldedor.nerolandcore.map.MapMarker;
import za.co.weldedor.nerolandcore.map.MapScope;
import za.co.weldedor.nerolandcore.map.MapViewer;
import za.co.weldedor.nerosecurity.installation.DevicePos;
import za.co.weldedor.nerosecurity.installation.Installation;

/**
 * The map presentation of the security network, as three {@link MapLayerProvider layers}
 * on {@code nerolandcore}'s shared map.
 *
 * <ul>
 * <li>{@link #INSTALLATIONS}: every visible installation, one labelled pin at its
 * {@link Installation#hubPos() hub}.</li>
 * <li>{@link #DEVICES}: every enrolled device other than the hub, labelled with its
 * block's name, nearest to the viewer first.</li>
 * <li>{@link #FIELDS}: a top-down footprint rectangle per enabled force-field
 * emitter.</li>
 * </ul>
 *
 * <p>All three are {@link MapScope#MEMBERS members-only}; the installations shown are
 * trimmed through {@link SecurityMapAccess}.
 */
public final class SecurityMapLayers implements MapLayerProvider {

    private static final Logger LOG = LoggerFactory.getLogger("NeroSecurity/Map");

    /** Installation pins with a label. */
    public static final Identifier INSTALLATIONS = id("installations");

    /** Device pins: the enrolled device block, classified. */
    public static final Identifier DEVICES = id("installation_devices");

    /** One footprint rectangle per enabled emitter. */
    public static final Identifier FIELDS = id("fields");

    static final Identifier ICON_INSTALLATION = id("installation");

    static final Identifier ICON_FIELD = id("field");

    /** Device id of the force-field emitter. */
    private static final Identifier EMITTER = id("force_field_emitter");

    /** Charset a device translation key must match. */
    private static final String KEY_PATTERN = "[a-z0-9_.-]{1,128}";

    /** The field tint: outline colour and its translucent fill. */
    private static final int SKY = 0xFF56B4E9;

    /**
     * The same RGB as SKY with alpha 0x33, about 20% opaque.
     */
    private static final int SKY_FILL = 0x3356B4E9;

    /**
     * The devices layer reuses the installation icon.
     */
    private static final List<MapLayerInfo> LAYERS = List.of(
            MapLayerInfo.of(INSTALLATIONS, "map.layer.nerosecurity.installations", ICON_INSTALLATION,
                    MapScope.MEMBERS),
            MapLayerInfo.of(DEVICES, "map.layer.nerosecurity.installation_devices", ICON_INSTALLATION,
                    MapScope.MEMBERS).withDefaults(true, false),
            MapLayerInfo.of(FIELDS, "map.layer.nerosecurity.fields", ICON_FIELD, MapScope.MEMBERS));

    /** Resolves the live source for a server. */
    private final Function<MinecraftServer, SecurityMapSource> sources;

    private SecurityMapLayers(Function<MinecraftServer, SecurityMapSource> sources) {
        this.sources = sources;
    }

    /** A provider that resolves its source per server through {@code sources}. */
    public static SecurityMapLayers create(Function<MinecraftServer, SecurityMapSource> sources) {
        return new SecurityMapLayers(sources);
    }

    /**
     * Register the layers, swallowing every failure: the map is a convenience
     * surface and must never stop the security network enabling.
     */
    public static void register() {
        try {
            // SecurityMapSource.of returns null when there is no server, and query then returns
            // early.
            MapLayerRegistry.register(create(SecurityMapSource::of));
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("NeroSecurity map layers not registered ({})", e.getClass().getSimpleName());
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("nerosecurity", path);
    }

    @Override
    public String modId() {
        return "nerosecurity";
    }

    @Override
    public List<MapLayerInfo> layers() {
        return LAYERS;
    }

    @Override
    public void query(MapViewer viewer, ResourceKey<Level> dimension, MapBounds bounds, MapLayerSink sink) {
        // Any null argument emits nothing.
        if (viewer == null || dimension == null || bounds == null || sink == null) {
            return;
        }
        // The source is resolved on every query from the viewer's server, never cached.
        SecurityMapSource source = sources.apply(viewer.server());
        if (source == null) {
            return;
        }
        // Trim to the sites this viewer may see before touching a block.
        List<Installation> visible = SecurityMapAccess.visible(
                source.server(), source.resolver(), source.installations(), viewer.id());
        if (visible.isEmpty()) {
            return;
        }
        Identifier dim = dimension.identifier();
        // Without a viewer position, the bounds centre at Y 64 is used. This origin only affects
        // device sort order.
        BlockPos from = viewer.position().orElse(new BlockPos(bounds.centreX(), 64, bounds.centreZ()));

        // One pass: pin every visible hub in this dimension and collect the
        // devices, so all hubs are emitted before any device.
        List<Device> devices = new java.util.ArrayList<>();
        for (Installation installation : visible) {
            DevicePos hub = installation.hubPos();
            // Once INSTALLATIONS is full, hub pins stop but devices are still collected for the
            // other layers.
            if (hub != null && dim.equals(hub.dimension()) && !sink.isFull(INSTALLATIONS)) {
                sink.marker(MapMarker.builder("hub/" + installation.id(), INSTALLATIONS, dimension, hub.pos())
                        .label(MapLabel.literal(installation.name()))
                        .build());
            }
            for (Map.Entry<DevicePos, Identifier> device : installation.devices().entrySet()) {
                DevicePos at = device.getKey();
                // The hub is already pinned on its own layer; charting its cell a second
                // time as a generic device would just stack a duplicate pin on the
                // labelled one.
                if (dim.equals(at.dimension()) && !at.equals(hub)) {
                    devices.add(new Device(at, device.getValue()));
                }
            }
        }

        // Nearest first, so capped layers keep the devices closest to the viewer.
        devices.sort(Comparator.comparingDouble(d -> d.at().pos().distSqr(from)));

        for (Device device : devices) {
            BlockPos p = device.at().pos();
            // The id comes from coordinates only, so (10, -5, 3) becomes "10_-5_3". One query
            // covers one dimension.
            String key = p.getX() + "_" + p.getY() + "_" + p.getZ();
            if (!sink.isFull(DEVICES)) {
                sink.marker(MapMarker.builder("device/" + key, DEVICES, dimension, p)
                        .label(MapLabel.translatable(deviceKey(device.kind())))
                        .build());
            }
            // Only emitters get a footprint, and the block entity is looked up only while FIELDS
            // still has room.
            if (EMITTER.equals(device.kind()) && !sink.isFull(FIELDS)) {
                Optional<SecurityMapSource.Footprint> field = source.field(dimension, device.at());
                field.ifPresent(f -> sink.area(new MapArea.Rect("field/" + key, FIELDS, dimension,
                        MapAreaStyle.of(SKY_FILL, SKY), f.minX(), f.minZ(), f.maxX(), f.maxZ())));
            }
            if (sink.isFull(DEVICES) && sink.isFull(FIELDS)) {
                return; // Nothing further can be delivered.
            }
        }
    }

    /** An enrolled device in the queried dimension. */
    private record Device(DevicePos at, Identifier kind) {
    }

    /**
     * The translation key of a device's name: its block's own
     * {@code block.<ns>.<path>} entry. A missing or malformed id degrades to
     * a generic key rather than emitting an illegal one.
     */
    static String deviceKey(Identifier kind) {
        // A null kind falls back to the generic key.
        if (kind == null) {
            return "map.nerosecurity.device";
        }
        // nerosecurity:force_field_emitter becomes block.nerosecurity.force_field_emitter, and a
        // path "a/b" becomes ".a.b". Uppercase letters or more than 128 characters fail the
        // pattern and give the generic key.
        String key = "block." + kind.getNamespace() + "." + kind.getPath().replace('/', '.');
        return key.matches(KEY_PATTERN) ? key : "map.nerosecurity.device";
    }
}

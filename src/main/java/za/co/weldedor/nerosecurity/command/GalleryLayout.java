/*
 * Holds the Gallery demo's fixed geometry as origin-relative offsets, so callers resolve every
 * position with Offset.at once a concrete origin is chosen. The Offset and Box records do the
 * arithmetic, and named constants place each fixture. The static builders rackSlots,
 * deniedRackSlots, lanterns, lights, devices and deniedDevices return a new mutable ArrayList on
 * every call, and the floor tests classify single (dx, dz) columns against the same constants.
 * Several constants are derived from others (HUB, ALARM, DENIED_LAMP, the laser partners), so
 * moving a base offset moves its dependants too. The class keeps no state and cannot be
 * instantiated.
 */
package za.co.weldedor.nerosecurity.command;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.block.DeviceAccessSettings;
import za.co.weldedor.nerosecurity.field.FieldSettings;
import za.co.weldedor.nerosecurity.field.FieldShape;

/**
 * The Gallery world's fixtures laid out as immutable <b>origin-relative</b>
 * offsets: a secure interior and an access-denied wing behind it. North is
 * {@code -dz}, east {@code +dx}.
 */
public final class GalleryLayout {

    /* ------------------------------------------------------------------
     * Names and tags
     * ------------------------------------------------------------------ */

    public static final String ENTITY_TAG = "nerosecurity_gallery";
    public static final String INSTALLATION_NAME = "Gallery";
    public static final String DENIED_INSTALLATION_NAME = "Access denied";
    public static final String VISITOR_NAME = "Visitor \u2014 not a member";

    /* ------------------------------------------------------------------
     * Building blocks
     * ------------------------------------------------------------------ */

    /**
     * An integer {@code (dx, dy, dz)} offset from the gallery origin.
     * +X is east, +Y is up, +Z is south.
     */
    public record Offset(int dx, int dy, int dz) {

        /** Resolves this offset against a concrete gallery origin. */
        public BlockPos at(BlockPos origin) {
            // BlockPos.offset returns a new position and leaves origin unchanged; for example,
            // origin (100, 64, 200) with HUB (0, 2, -13) gives (100, 66, 187).
            return origin.offset(dx, dy, dz);
        }

        /**
         * Adds raw deltas componentwise into a new record; HUB, ALARM and DENIED_LAMP are built
         * this way, e.g. PLINTH_CENTRE (0, 1, -13) plus (0, 1, 0) gives HUB (0, 2, -13).
         */
        public Offset plus(int ddx, int ddy, int ddz) {
            return new Offset(dx + ddx, dy + ddy, dz + ddz);
        }

        /** A step from this offset along a direction. */
        public Offset toward(Direction direction, int steps) {
            // Each Direction step is -1, 0 or 1 per axis, so SOUTH with 2 steps from (0, 1, -13)
            // gives (0, 1, -11); negative steps walk the opposite way.
            return new Offset(
                    dx + direction.getStepX() * steps,
                    dy + direction.getStepY() * steps,
                    dz + direction.getStepZ() * steps);
        }
    }

    /** An origin-relative region, bounds inclusive. */
    public record Box(int minDx, int minDy, int minDz, int maxDx, int maxDy, int maxDz) {

        /**
         * Both ends of every bound are inclusive, so a box whose min equals its max still contains
         * that one cell.
         */
        public boolean contains(Offset o) {
            return o.dx() >= minDx && o.dx() <= maxDx
                    && o.dy() >= minDy && o.dy() <= maxDy
                    && o.dz() >= minDz && o.dz() <= maxDz;
        }

        /** Whether {@code other} lies wholly within this box. */
        public boolean contains(Box other) {
            // Compares bounds only; CLEAR_BOX contains FOOTPRINT because they share every bound
            // except maxDy, which rises from 6 to 8.
            return other.minDx >= minDx && other.maxDx <= maxDx
                    && other.minDy >= minDy && other.maxDy <= maxDy
                    && other.minDz >= minDz && other.maxDz <= maxDz;
        }

        /**
         * Counts cells rather than distance, hence the +1: FOOTPRINT spans dx -16..16, which gives
         * 33.
         */
        public int sizeX() {
            return maxDx - minDx + 1;
        }

        /**
         * FOOTPRINT spans dz -52..-3, which gives 50 rows; no Y size is offered.
         */
        public int sizeZ() {
            return maxDz - minDz + 1;
        }
    }

    /* ------------------------------------------------------------------
     * Footprint span
     * ------------------------------------------------------------------ */

    public static final int MIN_DX = -16;
    /**
     * The span reaches 16 blocks east and west, and from 3 to 52 blocks north, so the rows dz
     * -2..0, including the origin's own row, lie outside the footprint.
     */
    public static final int MAX_DX = 16;
    public static final int MIN_DZ = -52;
    public static final int MAX_DZ = -3;

    /**
     * TOP_DY is the footprint's top layer; CLEAR_DY adds two more layers and is used in this file
     * only by CLEAR_BOX.
     */
    public static final int TOP_DY = 6;
    public static final int CLEAR_DY = 8;

    public static final Box FOOTPRINT =
            new Box(MIN_DX, 0, MIN_DZ, MAX_DX, TOP_DY, MAX_DZ);

    /** {@link #FOOTPRINT} extended up to {@link #CLEAR_DY}. */
    public static final Box CLEAR_BOX =
            new Box(MIN_DX, 0, MIN_DZ, MAX_DX, CLEAR_DY, MAX_DZ);

    /* ------------------------------------------------------------------
     * The secure interior
     * ------------------------------------------------------------------ */

    /** The 3x3 plinth's centre. */
    public static final Offset PLINTH_CENTRE = new Offset(0, 1, -13);
    /** The block above the plinth centre. */
    public static final Offset HUB = PLINTH_CENTRE.plus(0, 1, 0);

    /**
     * PROGRAMMER and MONITOR flank the plinth three blocks west and east in its row dz -13, at
     * Chebyshev distance 3, one step beyond the plinth ring.
     */
    public static final Offset PROGRAMMER = new Offset(-3, 1, -13);
    public static final Offset MONITOR = new Offset(3, 1, -13);
    public static final Offset CHEST = new Offset(0, 1, -8);
    /** The alarm post's floor cell; the alarm sits {@link #ALARM_POST_HEIGHT} above. */
    public static final Offset ALARM_POST_BASE = new Offset(0, 1, -17);
    public static final int ALARM_POST_HEIGHT = 3;
    /**
     * This resolves to (0, 4, -17), four blocks north of the plinth centre.
     */
    public static final Offset ALARM = ALARM_POST_BASE.plus(0, ALARM_POST_HEIGHT, 0);

    /**
     * The door wall is two rows thick (front -22, back -23) and spans dx -14..14 up to
     * WALL_TOP_DY; the doors sit in its front row and the lever just south of it on THRESHOLD_DZ
     * -21.
     */
    public static final int DOOR_WALL_FRONT_DZ = -22;
    public static final int DOOR_WALL_BACK_DZ = -23;
    public static final int DOOR_WALL_MIN_DX = -14;
    public static final int DOOR_WALL_MAX_DX = 14;
    public static final int WALL_TOP_DY = 4;

    public static final int THRESHOLD_DZ = -21;

    // --- The door wall -------------------------------------------------------

    public static final Offset SECURITY_DOOR_CLOSED = new Offset(-7, 1, -22);
    /**
     * BLAST_DOOR at dx -1 lies within the three-column spine that onSpine accepts, and that spine
     * runs through both door-wall rows.
     */
    public static final Offset BLAST_DOOR = new Offset(-1, 1, -22);
    public static final Offset SECURITY_DOOR_OPEN = new Offset(6, 1, -22);
    /**
     * The lever is one block west, one block south and one block higher than SECURITY_DOOR_OPEN,
     * on the threshold row.
     */
    public static final Offset DOOR_LEVER = new Offset(5, 2, -21);

    public static final Offset PLAZA_CAMERA = new Offset(10, 3, -21);

    // --- The demo pavilions --------------------------------------------------

    public static final int PAVILION_BACK_DZ = -36;
    public static final int PAVILION_FRONT_DZ = -26;
    public static final int PAVILION_TOP_DY = 5;
    public static final int WEST_PAVILION_MIN_DX = -14;
    public static final int WEST_PAVILION_MAX_DX = -4;
    public static final int EAST_PAVILION_MIN_DX = 4;
    public static final int EAST_PAVILION_MAX_DX = 14;

    /**
     * The wall emitter sits at dx -9, centred in the west pavilion, and two rows in from its back
     * wall (-34 against -36), facing south into it.
     */
    public static final Offset FIELD_WALL_EMITTER = new Offset(-9, 3, -34);
    public static final Direction FIELD_WALL_FACING = Direction.SOUTH;
    public static final FieldSettings FIELD_WALL_SETTINGS = FieldSettings.DEFAULT;

    public static final Offset FIELD_BOX_EMITTER = new Offset(-9, 1, -28);
    public static final Direction FIELD_BOX_FACING = Direction.UP;
    /**
     * Unlike the cell and wall emitters, which face south, this emitter faces UP and uses the BOX
     * shape.
     */
    public static final FieldSettings FIELD_BOX_SETTINGS =
            new FieldSettings(FieldShape.BOX, 2, 3, 3, 3, DeviceAccessSettings.DEFAULT, true);

    // --- The pavilion lasers -------------------------------------------------

    public static final int LASER_WEST_DX = 6;
    public static final int LASER_EAST_DX = 12;
    public static final int LASER_SPAN = LASER_EAST_DX - LASER_WEST_DX; // 6
    /** The west nodes; each east partner sits {@link #LASER_SPAN} further east. */
    public static final List<Offset> LASER_WEST_NODES =
            List.of(new Offset(LASER_WEST_DX, 1, -28), new Offset(LASER_WEST_DX, 3, -28), new Offset(LASER_WEST_DX, 2, -32));

    /**
     * Shifts only dx, so each partner keeps its node's height and row; (6, 3, -28) pairs with (12,
     * 3, -28), landing exactly on LASER_EAST_DX.
     */
    public static Offset laserPartner(Offset westNode) {
        return westNode.plus(LASER_SPAN, 0, 0);
    }

    /**
     * At dx 9 the camera sits midway between the laser columns 6 and 12, at dz -34 inside the east
     * pavilion.
     */
    public static final Offset CORRIDOR_CAMERA = new Offset(9, 4, -34);

    // --- The racks -----------------------------------------------------------

    public static final int RACK_MIN_DZ = -16;
    /**
     * Racks run along dz -16..-4 and mirror each other across dx 0: cards at dx 9, items at dx -9.
     */
    public static final int RACK_MAX_DZ = -4;
    public static final int RACK_TOP_DY = 3;
    public static final int RACK_FRAME_DY = 2;

    public static final int CARD_RACK_DX = 9;
    public static final int ITEM_RACK_DX = -9;

    public static final int RACK_SLOTS = 6;

    /** The rack's slot cells, one block off the wall toward {@code frameFacing}, every second dz. */
    public static List<Offset> rackSlots(int wallDx, Direction frameFacing) {
        // Presized to RACK_SLOTS because exactly that many slots are added.
        List<Offset> out = new ArrayList<>(RACK_SLOTS);
        // frameFacing's X step picks the side of the wall: a WEST-facing frame on CARD_RACK_DX 9
        // gives dx 8, and an EAST-facing one on ITEM_RACK_DX -9 gives -8; a facing with no X step
        // leaves the frame in the wall column.
        int frameDx = wallDx + frameFacing.getStepX();
        for (int i = 0; i < RACK_SLOTS; i++) {
            out.add(new Offset(frameDx, RACK_FRAME_DY, RACK_MIN_DZ + 1 + 2 * i));   // -15,-13,-11,-9,-7,-5
        }
        return out;
    }

    /**
     * List.of gives an unmodifiable list with a fixed order, from PUBLIC through OWNER.
     */
    public static final List<AccessLevel> CARD_LEVELS = List.of(
            AccessLevel.PUBLIC, AccessLevel.MEMBER, AccessLevel.OFFICER, AccessLevel.OWNER);

    /* ------------------------------------------------------------------
     * The access-denied wing
     * ------------------------------------------------------------------ */

    public static final int DENIED_BACK_DZ = -52;
    /**
     * The denied wing spans dz -52..-39, sharing the footprint's north edge MIN_DZ, and dx
     * -12..12; its threshold row -38 lies just south of its front.
     */
    public static final int DENIED_FRONT_DZ = -39;
    public static final int DENIED_MIN_DX = -12;
    public static final int DENIED_MAX_DX = 12;
    public static final int DENIED_THRESHOLD_DZ = -38;

    /**
     * DENIED_TITLE sits on the denied threshold row itself.
     */
    public static final Offset DENIED_TITLE = new Offset(0, 4, -38);
    public static final Offset DENIED_NOTE = new Offset(0, 3, -41);

    /** The denied wing's plinth centre. */
    public static final Offset DENIED_PLINTH_CENTRE = new Offset(0, 1, -48);
    /** The block above the denied plinth centre. */
    public static final Offset DENIED_HUB = DENIED_PLINTH_CENTRE.plus(0, 1, 0);

    /**
     * The monitor keeps the secure interior's placement, three east of its plinth centre, while
     * the alarm post moves three west and one north and is one block shorter.
     */
    public static final Offset DENIED_MONITOR = new Offset(3, 1, -48);
    public static final Offset DENIED_ALARM_POST_BASE = new Offset(-3, 1, -49);
    public static final int DENIED_ALARM_POST_HEIGHT = 2;
    /**
     * (-3, 1, -49) raised by 2 gives (-3, 3, -49), so DENIED_LAMP is (-3, 4, -49).
     */
    public static final Offset DENIED_ALARM = DENIED_ALARM_POST_BASE.plus(0, DENIED_ALARM_POST_HEIGHT, 0);
    /** The block above the denied alarm. */
    public static final Offset DENIED_LAMP = DENIED_ALARM.plus(0, 1, 0);
    public static final Offset DENIED_CHEST = new Offset(0, 1, -43);

    // --- The visitor cell ----------------------------------------------------

    public static final int CELL_MIN_DX = -10;
    /**
     * The cell covers the 5x5 columns dx -10..-6 and dz -50..-46, the same bounds inVisitorCell
     * tests; the partition at dx -5..-4 lies just east of it.
     */
    public static final int CELL_MAX_DX = -6;
    public static final int CELL_MIN_DZ = -50;
    public static final int CELL_MAX_DZ = -46;

    public static final int CELL_PARTITION_MIN_DX = -5;
    public static final int CELL_PARTITION_MAX_DX = -4;

    /**
     * The row just south of the cell's south edge, -46.
     */
    public static final int CELL_FIELD_DZ = -45;

    /**
     * The visitor stands in the cell's south row, centred at dx -8.
     */
    public static final Offset VISITOR = new Offset(-8, 1, -46);

    /**
     * Emitter and camera share the cell's centre column dx -8 on its north edge dz -50, with the
     * camera one block above.
     */
    public static final Offset CELL_FIELD_EMITTER = new Offset(-8, 3, -50);
    public static final Direction CELL_FIELD_FACING = Direction.SOUTH;
    public static final FieldSettings CELL_FIELD_SETTINGS =
            new FieldSettings(FieldShape.PLANE, 5, 5, 5, 1, DeviceAccessSettings.DEFAULT, true);

    public static final Offset CELL_CAMERA = new Offset(-8, 4, -50);
    public static final int CELL_CAMERA_FOV = 60;

    public static final int CELL_LASER_WEST_DX = -10;
    /**
     * A span of 4 from dx -10 puts each partner at dx -6, so every beam crosses the whole cell
     * width.
     */
    public static final int CELL_LASER_SPAN = 4;
    /** The cell's west laser nodes, in the visitor's row; each partner sits {@link #CELL_LASER_SPAN} east. */
    public static final List<Offset> CELL_LASER_WEST_NODES = List.of(
            new Offset(CELL_LASER_WEST_DX, 1, VISITOR.dz()),
            new Offset(CELL_LASER_WEST_DX, 2, VISITOR.dz()));

    // --- The locked room -----------------------------------------------------

    public static final int ROOM_MIN_DX = 6;
    /**
     * The locked room mirrors the cell across dx 0: dx 6..10 with a partition at 4..5, and
     * DENIED_DOOR sits at its centre column dx 8 in the front row dz -45.
     */
    public static final int ROOM_MAX_DX = 10;
    public static final int ROOM_PARTITION_MIN_DX = 4;
    public static final int ROOM_PARTITION_MAX_DX = 5;
    public static final int ROOM_FRONT_DZ = -45;
    public static final Offset DENIED_DOOR = new Offset(8, 1, -45);
    public static final Offset ROOM_LABEL = new Offset(8, 3, -48);

    public static final int DENIED_RACK_DX = 11;
    public static final int DENIED_RACK_SLOTS = 3;
    public static final int DENIED_RACK_MIN_DZ = -44;

    /** The denied rack's slot cells, one block west of its wall, every second dz. */
    public static List<Offset> deniedRackSlots() {
        // Slots land at dx 10 and dz -44, -42, -40; unlike rackSlots, the side is fixed to west
        // and the first slot starts on the minimum row itself.
        List<Offset> out = new ArrayList<>(DENIED_RACK_SLOTS);
        for (int i = 0; i < DENIED_RACK_SLOTS; i++) {
            out.add(new Offset(DENIED_RACK_DX - 1, RACK_FRAME_DY, DENIED_RACK_MIN_DZ + 2 * i));
        }
        return out;
    }

    /**
     * The same shift as laserPartner but by CELL_LASER_SPAN, so (-10, 2, -46) pairs with (-6, 2,
     * -46).
     */
    public static Offset cellLaserPartner(Offset westNode) {
        return westNode.plus(CELL_LASER_SPAN, 0, 0);
    }

    /* ------------------------------------------------------------------
     * Floor tests
     * ------------------------------------------------------------------ */

    public static boolean inVisitorCell(int dx, int dz) {
        // All four edges are inclusive, so the visitor's own column (-8, -46) passes.
        return dx >= CELL_MIN_DX && dx <= CELL_MAX_DX && dz >= CELL_MIN_DZ && dz <= CELL_MAX_DZ;
    }

    public static boolean onDeniedThreshold(int dx, int dz) {
        // The strict bounds give dx -10..10 on row -38, two columns narrower on each side than the
        // wing's -12..12.
        return dz == DENIED_THRESHOLD_DZ && dx > -11 && dx < 11;
    }

    /** Whether the column lies on the ring just outside the 3x3 plinth. */
    public static boolean onPlinthRing(int dx, int dz) {
        // Uses Chebyshev distance from the plinth centre and ignores dy: (2, -11) is at distance 2
        // and on the ring, while (1, -12) is at distance 1 and belongs to onPlinth.
        return Math.max(Math.abs(dx - PLINTH_CENTRE.dx()), Math.abs(dz - PLINTH_CENTRE.dz())) == 2;
    }

    /** Whether the column lies on the 3x3 plinth. */
    public static boolean onPlinth(int dx, int dz) {
        return Math.max(Math.abs(dx - PLINTH_CENTRE.dx()), Math.abs(dz - PLINTH_CENTRE.dz())) <= 1;
    }

    public static boolean onSpine(int dx, int dz) {
        // Three columns wide, running from the door wall's back row -23 to dz -4, one row inside
        // the footprint's south edge -3.
        return Math.abs(dx) <= 1 && dz <= -4 && dz >= DOOR_WALL_BACK_DZ;
    }

    public static boolean onThreshold(int dx, int dz) {
        // Inclusive dx -13..13 on row -21, one column inside the door wall's -14..14 on each side.
        return dz == THRESHOLD_DZ && dx >= -13 && dx <= 13;
    }

    public static boolean onBorder(int dx, int dz) {
        // Tests equality against the footprint edges, so it is true on the outermost ring of
        // footprint columns.
        return dx == MIN_DX || dx == MAX_DX || dz == MIN_DZ || dz == MAX_DZ;
    }

    /** Checkerboard: every other column is yellow. */
    public static boolean hazardYellow(int dx, int dz) {
        // Uses the parity of dx + dz: (1, -13) sums to -12 and is yellow, while (0, -13) sums to
        // -13 and is not.
        return Math.floorMod(dx + dz, 2) == 0;
    }

    /* ------------------------------------------------------------------
     * Lighting
     * ------------------------------------------------------------------ */

    public static List<Offset> lanterns() {
        // Builds 30 offsets: 6 along the door wall at dy 5, 6 over the rack columns dx ±9, 12 on
        // the pavilion side walls at TOP_DY, and 6 on the denied wing's sides dx ±12 at dy 6.
        List<Offset> out = new ArrayList<>();
        for (int dx : new int[]{-13, -10, -3, 3, 10, 13}) {
            out.add(new Offset(dx, 5, -22));
        }
        for (int dz : new int[]{-16, -10, -4}) {
            out.add(new Offset(9, 4, dz));
            out.add(new Offset(-9, 4, dz));
        }
        for (int dz : new int[]{-35, -31, -27}) {
            out.add(new Offset(-14, TOP_DY, dz));
            out.add(new Offset(-4, TOP_DY, dz));
            out.add(new Offset(4, TOP_DY, dz));
            out.add(new Offset(14, TOP_DY, dz));
        }
        for (int dz : new int[]{-50, -45, -40}) {
            out.add(new Offset(-12, 6, dz));
            out.add(new Offset(12, 6, dz));
        }
        return out;
    }

    /**
     * Builds 15 offsets, all at TOP_DY: a 3x3 grid over the interior (dx -6, 0, 6 by dz -19, -13,
     * -7), then one over each pavilion, one in the row between the door wall and the pavilions,
     * and three in the denied wing.
     */
    public static List<Offset> lights() {
        List<Offset> out = new ArrayList<>();
        for (int dx : new int[]{-6, 0, 6}) {
            for (int dz : new int[]{-19, -13, -7}) {
                out.add(new Offset(dx, TOP_DY, dz));
            }
        }
        out.add(new Offset(-9, TOP_DY, -30));
        out.add(new Offset(9, TOP_DY, -30));
        out.add(new Offset(0, TOP_DY, -25));
        out.add(new Offset(0, TOP_DY, -45));
        out.add(new Offset(-8, TOP_DY, -43));
        out.add(new Offset(8, TOP_DY, -43));
        return out;
    }

    /* ------------------------------------------------------------------
     * Device lists
     * ------------------------------------------------------------------ */

    public static List<Offset> devices() {
        // Collects 17 positions: 11 named fixtures, then each of the 3 laser nodes directly
        // followed by its partner, so each pair stays adjacent.
        List<Offset> out = new ArrayList<>();
        out.add(PROGRAMMER);
        out.add(MONITOR);
        out.add(CHEST);
        out.add(ALARM);
        out.add(SECURITY_DOOR_CLOSED);
        out.add(BLAST_DOOR);
        out.add(SECURITY_DOOR_OPEN);
        out.add(PLAZA_CAMERA);
        out.add(CORRIDOR_CAMERA);
        out.add(FIELD_WALL_EMITTER);
        out.add(FIELD_BOX_EMITTER);
        for (Offset node : LASER_WEST_NODES) {
            out.add(node);
            out.add(laserPartner(node));
        }
        return out;
    }

    public static List<Offset> deniedDevices() {
        // Follows the same pattern for the denied wing: 6 named fixtures plus 2 cell laser pairs,
        // 10 entries in all.
        List<Offset> out = new ArrayList<>();
        out.add(DENIED_MONITOR);
        out.add(DENIED_ALARM);
        out.add(DENIED_CHEST);
        out.add(DENIED_DOOR);
        out.add(CELL_FIELD_EMITTER);
        out.add(CELL_CAMERA);
        for (Offset node : CELL_LASER_WEST_NODES) {
            out.add(node);
            out.add(cellLaserPartner(node));
        }
        return out;
    }

    /**
     * For example, MONITOR (3, 1, -13) is 3 + 1 + 0 = 4 from HUB (0, 2, -13), and ALARM (0, 4,
     * -17) is 0 + 2 + 4 = 6.
     */
    public static int manhattanFromHub(Offset o) {
        return manhattan(HUB, o);
    }

    /**
     * For example, DENIED_MONITOR (3, 1, -48) is 3 + 1 + 0 = 4 from DENIED_HUB (0, 2, -48).
     */
    public static int manhattanFromDeniedHub(Offset o) {
        return manhattan(DENIED_HUB, o);
    }

    /**
     * Sums the absolute per-axis differences, so the result is the same whichever offset comes
     * first.
     */
    private static int manhattan(Offset a, Offset b) {
        return Math.abs(b.dx() - a.dx()) + Math.abs(b.dy() - a.dy()) + Math.abs(b.dz() - a.dz());
    }

    /**
     * The private constructor prevents instantiation, leaving only the static members.
     */
    private GalleryLayout() {
    }
}

/*
 * Checks what the shared map shows for a security installation, and the rectangle a force field
 * covers on it. The first test has Alice build and link a hub, a door and an emitter with TestHost
 * commands, then makes Mel a member. It asks the map for Mel and for Stan, and reduces Mel's lines
 * with brief before comparing them. The second test calls SecurityMapSource.footprint directly
 * with fixed field settings and compares the rectangles it returns.
 */
package za.co.weldedor.nerosecurity.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;
import za.co.weldedor.nerosecurity.access.AccessLevel;
import za.co.weldedor.nerosecurity.field.FieldSettings;
import za.co.weldedor.nerosecurity.field.FieldShape;
import za.co.weldedor.nerosecurity.installation.Installation;
import za.co.weldedor.nerosecurity.installation.SecurityInstallations;

/** The shared map shows an installation, its devices and its field footprints to members only. */
class SecurityMapLayersTest {

    @Test
    void aMemberSeesTheHubDevicesAndFieldFootprintAndAStrangerSeesNothing() {
        TestHost host = new TestHost();
        host.join("Alice");
        var mel = host.join("Mel");
        host.join("Stan");
        // The sneaking use of the linking tool on the hub comes first, then the door and the
        // emitter are used. The expected lines below list both of those blocks on the
        // installation_devices layer.
        host.run("as Alice", "tp 2 64 2", "give security_hub", "place 0 64 0", "give security_door", "place 3 64 0",
                "give force_field_emitter", "place 6 64 0", "give linking_tool", "use 0 64 0 sneak", "use 3 64 0", "use 6 64 0");
        Installation installation = SecurityInstallations.get(host.server).all().get(0);
        SecurityInstallations.get(host.server).setMember(installation.id(), mel.getUUID(), AccessLevel.MEMBER, 16);

        // Each returned line is a record's toString. The expected area for the emitter at x=6, z=0
        // runs from x 4 to 8 and from z -2 to 2, and the last line counts three markers and one
        // area.
        List<String> seen = host.run("map Mel 0 0");
        assertEquals(List.of(
                "marker hub/" + installation.id() + " nerosecurity:installations 0 64 0 " + installation.name(),
                "marker device/3_64_0 nerosecurity:installation_devices 3 64 0 block.nerosecurity.security_door",
                "marker device/6_64_0 nerosecurity:installation_devices 6 64 0 block.nerosecurity.force_field_emitter",
                "area field/6_64_0 nerosecurity:fields 4 -2 8 2",
                "3 markers, 1 areas"), seen.stream().map(SecurityMapLayersTest::brief).toList());
        // The reply is compared without brief, because the only line is the count summary.
        assertEquals(List.of("0 markers, 0 areas"), host.run("map Stan 0 0"));
    }

    /** A map line cut to id, layer, position (or corners) and label. */
    private static String brief(String line) {
        // Two regex passes run in turn. The first rewrites a MapMarker into id, layer, x, y, z and
        // label text; the second rewrites a Rect into id, layer, minX, minZ, maxX, maxZ. The
        // dimension, style and translatable fields are dropped, and a line that matches neither
        // pattern, such as the summary, passes through unchanged.
        return line.replaceAll("MapMarker\\[id=([^,]+), layer=([^,]+), dimension=[^\\]]+\\], pos=BlockPos\\{x=(-?\\d+), y=(-?\\d+), z=(-?\\d+)\\}, label=MapLabel\\[text=([^,]+), translatable=\\w+\\]\\]",
                        "$1 $2 $3 $4 $5 $6")
                .replaceAll("Rect\\[id=([^,]+), layer=([^,]+), dimension=[^\\]]+\\], style=[^\\]]+\\], minX=(-?\\d+), minZ=(-?\\d+), maxX=(-?\\d+), maxZ=(-?\\d+)\\]",
                        "$1 $2 $3 $4 $5 $6");
    }

    @Test
    void theFootprintSpansWidthAcrossTheFacingAndDepthAlongItForBoxesOnly() {
        FieldSettings plane = new FieldSettings(FieldShape.PLANE, 2, 5, 3, 7, null, true);
        // With the fourth argument set to 1, this plane covers x 8 to 12 around x=10 and z -1 to
        // 1.
        assertEquals(new SecurityMapSource.Footprint(8, -1, 12, 1), SecurityMapSource.footprint(10, 0, 0, 1, 0, plane));
        // With the third argument set to 1 instead, the same plane shrinks to the single column
        // x=10, two blocks from x=8, and spans z -2 to 2.
        assertEquals(new SecurityMapSource.Footprint(10, -2, 10, 2), SecurityMapSource.footprint(8, 0, 1, 0, 0, plane));
        FieldSettings box = plane.withShape(FieldShape.BOX);
        // The same call as a BOX also reaches along that axis, from x 7 to 13, which a plane never
        // does here.
        assertEquals(new SecurityMapSource.Footprint(7, -2, 13, 2), SecurityMapSource.footprint(8, 0, 1, 0, 0, box));
        // A negative fourth argument with a box gives x -2 to 2 and z -1 to 1, centred on the
        // origin.
        assertEquals(new SecurityMapSource.Footprint(-2, -1, 2, 1), SecurityMapSource.footprint(0, 0, 0, -1, 0, box));
        // withSize(4, 1, 1) changes the extent. With the last argument at -1 and a start at z=-1,
        // the result is the one row z=-3, from x -1 to 1.
        assertEquals(new SecurityMapSource.Footprint(-1, -3, 1, -3), SecurityMapSource.footprint(0, -1, 0, 0, -1, plane.withSize(4, 1, 1)));
    }
}

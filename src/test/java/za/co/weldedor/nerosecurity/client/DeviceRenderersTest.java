/*
 * Checks that the client's block-entity renderers draw each device's states, using the host's
 * "render" command, whose last output line names the render types and their vertex counts. Setup
 * places and links every device type around Alice's hub without power. Tests then power devices,
 * trigger actions and compare vertex counts or colours before and after. The /nsber statistics are
 * checked for counting frames by tick and averaging renders and vertices per frame until reset.
 */
package za.co.weldedor.nerosecurity.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.nerosecurity.TestHost;

/** The block-entity renderers of the Fabric client start drawing each device's states. */
class DeviceRenderersTest {
    private final TestHost host = new TestHost();

    /** Alice's hub at 0 64 0 and her linked devices, all unpowered, her hands empty. */
    @BeforeEach
    void placeLinkedDevices() {
        host.join("Alice");
        // Each "place" is followed later by a "use" on the same spot while the linking tool is
        // held after the hub's sneak-use, which links that device to the hub.
        host.run("tp 2 64 2", "give security_hub", "place 0 64 0", "give security_door", "place 4 64 0",
                "give blast_door", "place 10 64 4", "give secure_chest", "place 6 64 0", "give security_camera",
                "place 8 64 0", "give alarm", "place 0 64 6", "give force_field_emitter", "place 4 64 8 south",
                "give laser_grid_node 2", "place 0 65 3 east", "place 5 65 3 west", "give linking_tool",
                "use 0 64 0 sneak", "use 4 64 0", "use 10 64 4", "use 6 64 0", "use 8 64 0", "use 0 64 6",
                "use 4 64 8", "use 0 65 3", "use 5 65 3", "give security_hub 0");
    }

    /** One frame of the renderer at {@code pos}, as the host prints it. */
    private String render(String pos) {
        List<String> out = host.run("render " + pos);
        // Only the last line is returned; vertices reads the second space-separated token of it as
        // an integer.
        return out.get(out.size() - 1);
    }

    private static int vertices(String rendered) {
        return Integer.parseInt(rendered.split(" ")[1]);
    }

    @Test
    void doorsDrawTheirPanelsOnlyWhileTheyMove() {
        String closed = render("4 64 0");
        assertFalse(closed.contains("security_door_panel"), closed);
        assertFalse(render("10 64 4").contains("blast_door_panel"));
        host.run("energy 4 64 0 20000", "energy 10 64 4 20000", "use 4 64 0", "use 10 64 4", "tick 3");
        String opening = render("4 64 0");
        // Three ticks into opening, the panel appears and the frame has more vertices than the
        // closed door.
        assertTrue(opening.contains("security_door_panel") && vertices(opening) > vertices(closed), opening);
        assertTrue(render("10 64 4").contains("blast_door_panel"));
    }

    @Test
    void poweredSensorsDrawTheBeamTheLedAndTheLitCore() {
        // The unpowered laser node draws nothing.
        assertEquals(0, vertices(render("0 65 3")));
        int camera = vertices(render("8 64 0"));
        String core = render("4 64 8");
        // 21 ticks give the powered sensors time to come up before rendering.
        host.run("energy 0 65 3 1000", "energy 5 65 3 1000", "energy 8 64 0 4000", "energy 4 64 8 4000", "tick 21");
        // The beam between the two nodes renders as 32 vertices with the laser_beam texture.
        assertTrue(render("0 65 3").contains("laser_beam.png): 32 vertices"));
        assertTrue(vertices(render("8 64 0")) > camera);
        String lit = render("4 64 8");
        // Lighting the emitter core keeps the geometry, so the vertex count matches and only the
        // text after "colours" differs.
        assertEquals(vertices(core), vertices(lit));
        assertFalse(lit.substring(lit.indexOf("colours")).equals(core.substring(core.indexOf("colours"))), lit);
    }

    @Test
    void anAlarmFiresTheHubLocksDownAndTheChestLidRises() {
        // An idle alarm draws nothing; Bob's use of the door is what sets it off.
        assertEquals(0, vertices(render("0 64 6")));
        int hub = vertices(render("0 64 0"));
        float lid = lidTop();
        host.join("Bob");
        host.run("tp 2 64 2", "use 4 64 0", "tick");
        assertTrue(vertices(render("0 64 6")) > 0, "an active alarm lights up");

        // Through the hub screen as Alice: open, start a lockdown, confirm it, close.
        host.run("as Alice", "use 0 64 0", "tick", "click Start lockdown", "click Lock down", "close", "tick");
        assertTrue(vertices(render("0 64 0")) > hub, "the lockdown strip");
        // The renderer sees the lid start to swing in the frame after the chest opens.
        host.run("use 6 64 0", "render 6 64 0", "tick 10");
        // The lid's highest point must rise by more than 0.2 of a block once the chest has been
        // open for 10 ticks.
        assertTrue(lidTop() > lid + 0.2F);
    }

    /** The highest lid vertex of the chest at 6 64 0, seen from above it. */
    private static float lidTop() {
        // Renders the chest at partial tick 0 with the camera above it, takes the first render
        // type whose name contains chest_lid, and returns the largest vertex y; orElseThrow fails
        // the test if no lid is drawn.
        SubmitNodeCollector drawn = BlockEntityRenderDispatcher.render(
                Minecraft.getInstance().level.getBlockEntity(new BlockPos(6, 64, 0)), 0F, new Vec3(6.5, 66, 0.5));
        RenderType lid = drawn.renderTypes().stream().filter(t -> t.toString().contains("chest_lid")).findFirst().orElseThrow();
        return (float) drawn.vertices(lid).stream().mapToDouble(SubmitNodeCollector.Vertex::y).max().orElseThrow();
    }

    @Test
    void nsberAveragesTheRenderedFramesUntilReset() {
        host.run("client /nsber reset", "energy 4 64 0 20000", "use 4 64 0");
        for (int i = 0; i < 3; i++) {
            // Each of the 3 iterations renders two block entities and then ticks, so the stats
            // should show 3 frames and 2.0 renders per frame.
            host.run("render 4 64 0", "render 6 64 0", "tick");
        }
        String stats = String.join("\n", host.run("client /nsber"));
        assertTrue(stats.contains("over 3 frames") && stats.contains("BERs submitted/frame: 2.0"), stats);
        // The average vertex count must not be zero, since the opening door draws its panel.
        assertFalse(stats.contains("vertices/frame:       0 "), stats);
        assertTrue(host.run("client /nsber reset").contains("client chat: NeroSecurity BER stats reset."));
        assertTrue(String.join("\n", host.run("client /nsber")).contains("over 0 frames"));
    }

    @Test
    void nsberCountsTheNewestFrameWithItsVertices() {
        host.run("client /nsber reset");
        // Two renders before the tick form one frame and the render after it a second, so the
        // expected vertices per frame is the summed count divided by 2, formatted with no
        // decimals.
        int drawn = vertices(render("4 64 0")) + vertices(render("0 64 0"));
        host.run("tick");
        drawn += vertices(render("6 64 0"));
        String stats = String.join("\n", host.run("client /nsber"));
        assertTrue(stats.contains("over 2 frames") && stats.contains(String.format(Locale.ROOT, "vertices/frame:       %.0f ", drawn / 2.0)), stats);
    }
}

/*
 * Registers renderers for security doors, blast doors, secure chests and the hub, and supplies
 * facing-aware pixel geometry. quarterTurns converts a horizontal facing into a rotation count,
 * turn rotates a block-local pixel point about the block centre, and box and plate emit rotated
 * boxes and vertical quads through SecurityGeometry using those turns.
 */
package za.co.weldedor.nerosecurity.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

import za.co.weldedor.nerosecurity.client.SecurityGeometry;
import za.co.weldedor.nerosecurity.client.render.chest.SecureChestRenderer;
import za.co.weldedor.nerosecurity.client.render.door.SecurityDoorRenderer;
import za.co.weldedor.nerosecurity.client.render.hub.SecurityHubRenderer;
import za.co.weldedor.nerosecurity.registry.ChestRegistrations;
import za.co.weldedor.nerosecurity.registry.DoorRegistrations;
import za.co.weldedor.nerosecurity.registry.NeroSecurityBlockEntities;

public final class DoorChestHubRenderers {
    public static final Identifier LED_TEXTURE =
            SecurityGeometry.blockTexture("security_led");

    private DoorChestHubRenderers() {}

    public static void register(ClientBlockEntityRenderers.Sink sink) {
        // Both door types share one renderer class; true is passed only for the blast door.
        sink.register(DoorRegistrations.SECURITY_DOOR_ENTITY.get(),
                ctx -> new SecurityDoorRenderer(false));
        sink.register(DoorRegistrations.BLAST_DOOR_ENTITY.get(),
                ctx -> new SecurityDoorRenderer(true));
        sink.register(ChestRegistrations.SECURE_CHEST_BLOCK_ENTITY.get(),
                ctx -> new SecureChestRenderer());
        sink.register(NeroSecurityBlockEntities.SECURITY_HUB.get(),
                ctx -> new SecurityHubRenderer());
    }

    public static int quarterTurns(Direction facing) {
        if (facing == null) {
            return 0;
        }
        // NORTH, and also UP and DOWN, give zero turns, so north is the unrotated reference; each
        // further step clockwise adds one turn.
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    // Rotates an (x, z) pixel coordinate by q quarter turns within a 16px block.
    public static float[] turn(float x, float z, int q) {
        // floorMod wraps negative or large counts into 0 to 3; point (4, 2) with q = 1 becomes
        // (14, 4).
        return switch (Math.floorMod(q, 4)) {
            case 1 -> new float[] {16f - z, x};
            case 2 -> new float[] {16f - x, 16f - z};
            case 3 -> new float[] {z, 16f - x};
            default -> new float[] {x, z};
        };
    }

    public static int box(VertexConsumer c, PoseStack.Pose pose, int q,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float u0, float v0, float u1, float v1, int argb, int light) {
        // Rotating both corners can swap which one is smaller, so min and max re-sort them; x from
        // 2 to 5 under q = 2 becomes 14 to 11 and is reordered to 11 to 14.
        float[] a = turn(x0, z0, q);
        float[] b = turn(x1, z1, q);
        return SecurityGeometry.boxPx(c, pose,
                Math.min(a[0], b[0]), y0, Math.min(a[1], b[1]),
                Math.max(a[0], b[0]), y1, Math.max(a[1], b[1]),
                u0, v0, u1, v1, argb, light);
    }

    public static int plate(VertexConsumer c, PoseStack.Pose pose, int q,
            float x0, float y0, float x1, float y1, float z,
            float u0, float v0, float u1, float v1, int argb, int light) {
        // Both edges sit at the same depth z; vertices go top at x1, top at x0, bottom at x0,
        // bottom at x1, then pixels are divided by 16 into block units.
        float[] a = turn(x1, z, q);
        float[] b = turn(x0, z, q);
        final float px = 1f / 16f;
        return SecurityGeometry.quad(c, pose,
                a[0] * px, y1 * px, a[1] * px,
                b[0] * px, y1 * px, b[1] * px,
                b[0] * px, y0 * px, b[1] * px,
                a[0] * px, y0 * px, a[1] * px,
                u0, v0, u1, v1, argb, light);
    }

    public static int plate(VertexConsumer c, PoseStack.Pose pose, int q,
            float x0, float y0, float x1, float y1, float z, int argb, int light) {
        // Uses the whole texture, u and v from 0 to 1.
        return plate(c, pose, q, x0, y0, x1, y1, z, 0f, 0f, 1f, 1f, argb, light);
    }
}

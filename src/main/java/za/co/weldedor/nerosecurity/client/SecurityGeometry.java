package za.co.weldedor.nerosecurity.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import za.co.weldedor.nerosecurity.NeroSecurityCommon;

/**
 * The quad emitters behind every device renderer. Positions are in block units of the pose
 * (0..1 spans one block) unless a name ends in {@code Px} (1/16 block).
 *
 * <p>Every quad is emitted twice, once per side with the winding and normal reversed, so thin
 * parts (blades, beams, LED plates) show from both sides whatever the render type culls: one
 * {@link #quad} is 8 vertices, a box 48. The renderers' fixed vertex counts rest on this.</p>
 *
 * <p>A quad's corners are given as its top-left, top-right, bottom-right, bottom-left seen from
 * its front; they take the UVs {@code (u0,v0) (u1,v0) (u1,v1) (u0,v1)} in that order.</p>
 */
public final class SecurityGeometry {

    /** Corner indices ({@code x*4 + y*2 + z}, 0 = min, 1 = max) of the six faces, front-seen order. */
    private static final int[][] BOX_FACES = {
            {6, 2, 0, 4}, // north (-Z)
            {3, 7, 5, 1}, // south (+Z)
            {2, 3, 1, 0}, // west (-X)
            {7, 6, 4, 5}, // east (+X)
            {2, 6, 7, 3}, // up (+Y)
            {1, 5, 4, 0}  // down (-Y)
    };

    private SecurityGeometry() {}

    /** The mod's block texture {@code name}: {@code nerosecurity:textures/block/<name>.png}. */
    public static Identifier blockTexture(String name) {
        return Identifier.fromNamespaceAndPath(NeroSecurityCommon.MOD_ID, "textures/block/" + name + ".png");
    }

    /** Solid parts lit by the world (texture alpha cut out). */
    public static RenderType cutout(Identifier texture) {
        return RenderType.entityCutout(texture);
    }

    /** Glowing parts: translucent (the colour's alpha counts) and not darkened by the world. */
    public static RenderType emissive(Identifier texture) {
        return RenderType.entityTranslucentEmissive(texture);
    }

    /**
     * A quad through four corners, its front normal taken from the corner order; returns the
     * vertices emitted (8).
     */
    public static int quad(VertexConsumer c, PoseStack.Pose pose,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3,
            float u0, float v0, float u1, float v1, int argb, int light) {
        // Front normal = (p3 - p0) x (p1 - p0): down the left edge, then along the top edge.
        float ax = x3 - x0, ay = y3 - y0, az = z3 - z0;
        float bx = x1 - x0, by = y1 - y0, bz = z1 - z0;
        float nx = ay * bz - az * by;
        float ny = az * bx - ax * bz;
        float nz = ax * by - ay * bx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len < 1.0e-7F) {
            // A degenerate (zero-area) quad still emits; "up" is as good a normal as any.
            nx = 0.0F;
            ny = 1.0F;
            nz = 0.0F;
        } else {
            nx /= len;
            ny /= len;
            nz /= len;
        }
        return face(c, pose, nx, ny, nz, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3,
                u0, v0, u1, v1, argb, light);
    }

    /**
     * A quad with the caller's front normal {@code (nx, ny, nz)}; the back side gets its
     * negation. Returns the vertices emitted (8).
     */
    public static int face(VertexConsumer c, PoseStack.Pose pose, float nx, float ny, float nz,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3,
            float u0, float v0, float u1, float v1, int argb, int light) {
        // Front: the given order.
        vertex(c, pose, x0, y0, z0, u0, v0, argb, light, nx, ny, nz);
        vertex(c, pose, x1, y1, z1, u1, v0, argb, light, nx, ny, nz);
        vertex(c, pose, x2, y2, z2, u1, v1, argb, light, nx, ny, nz);
        vertex(c, pose, x3, y3, z3, u0, v1, argb, light, nx, ny, nz);
        // Back: the same corners (and UVs) reversed, facing the other way.
        vertex(c, pose, x3, y3, z3, u0, v1, argb, light, -nx, -ny, -nz);
        vertex(c, pose, x2, y2, z2, u1, v1, argb, light, -nx, -ny, -nz);
        vertex(c, pose, x1, y1, z1, u1, v0, argb, light, -nx, -ny, -nz);
        vertex(c, pose, x0, y0, z0, u0, v0, argb, light, -nx, -ny, -nz);
        return 8;
    }

    /**
     * An axis-aligned box between two corners in pixels (0..16 per block), every face showing
     * the UV rectangle {@code u0..u1 x v0..v1} in texture pixels (16 per texture side). Returns
     * the vertices emitted (48).
     */
    public static int boxPx(VertexConsumer c, PoseStack.Pose pose,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float u0, float v0, float u1, float v1, int argb, int light) {
        final float px = 1.0F / 16.0F;
        float[][] k = new float[8][];
        for (int i = 0; i < 8; i++) {
            k[i] = new float[] {
                    ((i & 4) == 0 ? Math.min(x0, x1) : Math.max(x0, x1)) * px,
                    ((i & 2) == 0 ? Math.min(y0, y1) : Math.max(y0, y1)) * px,
                    ((i & 1) == 0 ? Math.min(z0, z1) : Math.max(z0, z1)) * px};
        }
        return box(c, pose, k, u0 * px, v0 * px, u1 * px, v1 * px, argb, light);
    }

    /**
     * A box of half-extents {@code (hx, hy, hz)} about its centre {@code (cx, cy, cz)}, turned
     * about that centre as {@link #rotate} does; every face shows the whole texture. Returns the
     * vertices emitted (48).
     */
    public static int cubeRotated(VertexConsumer c, PoseStack.Pose pose,
            float cx, float cy, float cz, float hx, float hy, float hz,
            float xDeg, float yDeg, float zDeg, int argb, int light) {
        float[][] k = new float[8][];
        for (int i = 0; i < 8; i++) {
            float[] r = rotate((i & 4) == 0 ? -hx : hx, (i & 2) == 0 ? -hy : hy, (i & 1) == 0 ? -hz : hz,
                    xDeg, yDeg, zDeg);
            k[i] = new float[] {cx + r[0], cy + r[1], cz + r[2]};
        }
        return box(c, pose, k, 0.0F, 0.0F, 1.0F, 1.0F, argb, light);
    }

    /**
     * A beam of half-width {@code halfWidth} from {@code a} to {@code b}: two crossed quads
     * along the segment. {@code u} runs from {@code u0} at {@code a} to {@code u0 + uSpan} at
     * {@code b} (so moving {@code u0} scrolls the texture along the beam), {@code v} 0..1 across.
     * Returns the vertices emitted (16), or 0 for a zero-length segment.
     */
    public static int quadBetween(VertexConsumer c, PoseStack.Pose pose,
            float ax, float ay, float az, float bx, float by, float bz,
            float halfWidth, float u0, float uSpan, int argb, int light) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1.0e-6F) {
            return 0;
        }
        dx /= len;
        dy /= len;
        dz /= len;
        // First side vector: beam x up, or beam x east when the beam is (nearly) vertical.
        // With the helper axis (ux, uy, 0) the cross product loses its z terms.
        boolean vertical = Math.abs(dy) > 0.999F;
        float ux = vertical ? 1.0F : 0.0F, uy = vertical ? 0.0F : 1.0F;
        float px = -dz * uy;
        float py = dz * ux;
        float pz = dx * uy - dy * ux;
        float plen = (float) Math.sqrt(px * px + py * py + pz * pz);
        px /= plen;
        py /= plen;
        pz /= plen;
        // Second side vector: beam x first side, perpendicular to both (unit length already).
        float qx = dy * pz - dz * py;
        float qy = dz * px - dx * pz;
        float qz = dx * py - dy * px;
        float u1 = u0 + uSpan;
        int n = strip(c, pose, ax, ay, az, bx, by, bz, px * halfWidth, py * halfWidth, pz * halfWidth,
                u0, u1, argb, light);
        n += strip(c, pose, ax, ay, az, bx, by, bz, qx * halfWidth, qy * halfWidth, qz * halfWidth,
                u0, u1, argb, light);
        return n;
    }

    /**
     * {@code (x, y, z)} turned by right-handed rotations in degrees: about X first, then Y, then
     * Z. For example, {@code (0, 0, -1)} with {@code rxDeg} 90 points up, {@code (1, 0, 0)} with
     * {@code ryDeg} 90 points to -Z.
     */
    public static float[] rotate(float x, float y, float z, float rxDeg, float ryDeg, float rzDeg) {
        double px = x, py = y, pz = z;
        if (rxDeg != 0.0F) {
            double a = Math.toRadians(rxDeg), cos = Math.cos(a), sin = Math.sin(a);
            double ny = py * cos - pz * sin;
            pz = py * sin + pz * cos;
            py = ny;
        }
        if (ryDeg != 0.0F) {
            double a = Math.toRadians(ryDeg), cos = Math.cos(a), sin = Math.sin(a);
            double nx = px * cos + pz * sin;
            pz = -px * sin + pz * cos;
            px = nx;
        }
        if (rzDeg != 0.0F) {
            double a = Math.toRadians(rzDeg), cos = Math.cos(a), sin = Math.sin(a);
            double nx = px * cos - py * sin;
            py = px * sin + py * cos;
            px = nx;
        }
        return new float[] {(float) px, (float) py, (float) pz};
    }

    /** The six faces of a box given by its eight corners ({@link #BOX_FACES} order). */
    private static int box(VertexConsumer c, PoseStack.Pose pose, float[][] k,
            float u0, float v0, float u1, float v1, int argb, int light) {
        int n = 0;
        for (int[] f : BOX_FACES) {
            float[] p0 = k[f[0]], p1 = k[f[1]], p2 = k[f[2]], p3 = k[f[3]];
            n += quad(c, pose, p0[0], p0[1], p0[2], p1[0], p1[1], p1[2],
                    p2[0], p2[1], p2[2], p3[0], p3[1], p3[2], u0, v0, u1, v1, argb, light);
        }
        return n;
    }

    /** One flat strip from a to b, widened by {@code ±(sx, sy, sz)}. */
    private static int strip(VertexConsumer c, PoseStack.Pose pose,
            float ax, float ay, float az, float bx, float by, float bz,
            float sx, float sy, float sz, float u0, float u1, int argb, int light) {
        return quad(c, pose,
                ax + sx, ay + sy, az + sz,
                bx + sx, by + sy, bz + sz,
                bx - sx, by - sy, bz - sz,
                ax - sx, ay - sy, az - sz,
                u0, 0.0F, u1, 1.0F, argb, light);
    }

    private static void vertex(VertexConsumer c, PoseStack.Pose pose, float x, float y, float z,
            float u, float v, int argb, int light, float nx, float ny, float nz) {
        c.addVertex(pose, x, y, z)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}

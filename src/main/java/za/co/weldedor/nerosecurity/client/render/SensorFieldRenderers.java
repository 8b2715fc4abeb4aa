/*
 * Registers renderers for laser grid nodes, cameras, alarms and field emitters, and provides Frame
 * for placing model geometry written in a north-facing pixel frame into a block facing any of six
 * directions. A point is taken relative to a pivot, scaled, rotated by SecurityGeometry.rotate,
 * shifted back, divided by 16, then turned about the block centre by toBlock. box and quadZ emit
 * the placed corners as quads.
 */
package za.co.weldedor.nerosecurity.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.Direction;

import za.co.weldedor.nerosecurity.client.SecurityGeometry;
import za.co.weldedor.nerosecurity.client.render.alarm.AlarmBeaconRenderer;
import za.co.weldedor.nerosecurity.client.render.camera.SecurityCameraRenderer;
import za.co.weldedor.nerosecurity.client.render.field.ForceFieldEmitterRenderer;
import za.co.weldedor.nerosecurity.client.render.laser.LaserBeamRenderer;
import za.co.weldedor.nerosecurity.registry.AlarmRegistrations;
import za.co.weldedor.nerosecurity.registry.CameraRegistrations;
import za.co.weldedor.nerosecurity.registry.FieldRegistrations;
import za.co.weldedor.nerosecurity.registry.LaserRegistrations;

public final class SensorFieldRenderers {
    private SensorFieldRenderers() {}

    public static void register(ClientBlockEntityRenderers.Sink sink) {
        // A null sink registers nothing.
        if (sink == null) {
            return;
        }

        sink.register(LaserRegistrations.LASER_GRID_NODE_ENTITY.get(), ctx -> new LaserBeamRenderer());
        sink.register(CameraRegistrations.SECURITY_CAMERA_ENTITY.get(), ctx -> new SecurityCameraRenderer());
        sink.register(AlarmRegistrations.ALARM_BLOCK_ENTITY.get(), ctx -> new AlarmBeaconRenderer());
        sink.register(FieldRegistrations.EMITTER_BE.get(), ctx -> new ForceFieldEmitterRenderer());
    }

    public static final class Frame {

        private Frame() {}

        /**
         * Rotates a local vector into block space for the facing; NORTH and null leave it
         * unchanged, and EAST sends (1, 0, 0) to (0, 0, 1).
         */
        public static float[] dirToBlock(Direction facing, float x, float y, float z) {
            return switch (facing == null ? Direction.NORTH : facing) {
                case NORTH -> new float[] {x, y, z};
                case SOUTH -> new float[] {-x, y, -z};
                case EAST -> new float[] {-z, y, x};
                case WEST -> new float[] {z, y, -x};
                case UP -> new float[] {x, -z, y};
                case DOWN -> new float[] {x, z, -y};
            };
        }

        /**
         * Undoes dirToBlock for the same facing; EAST sends (0, 0, 1) back to (1, 0, 0), and each
         * of the six cases checks out as an exact inverse.
         */
        public static float[] dirToLocal(Direction facing, float x, float y, float z) {
            return switch (facing == null ? Direction.NORTH : facing) {
                case NORTH -> new float[] {x, y, z};
                case SOUTH -> new float[] {-x, y, -z};
                case EAST -> new float[] {z, y, -x};
                case WEST -> new float[] {-z, y, x};
                case UP -> new float[] {x, z, -y};
                case DOWN -> new float[] {x, -z, y};
            };
        }

        public static float[] toBlock(Direction facing, float lx, float ly, float lz) {
            // Shifting by 0.5 first makes the rotation pivot on the block centre; EAST local (0.5,
            // 0.5, 0) lands at (1, 0.5, 0.5).
            float[] v = dirToBlock(facing, lx - 0.5f, ly - 0.5f, lz - 0.5f);
            return new float[] {v[0] + 0.5f, v[1] + 0.5f, v[2] + 0.5f};
        }

        public static float[] placePx(Direction facing,
                float px, float py, float pz,
                float[] pivot, float rx, float ry, float rz, float s) {
            // Scale s and the rotation both act about the pivot in pixel units, so the pivot point
            // itself stays put before facing is applied.
            float[] a = SecurityGeometry.rotate((px - pivot[0]) * s, (py - pivot[1]) * s, (pz - pivot[2]) * s, rx, ry, rz);
            return toBlock(facing, (a[0] + pivot[0]) / 16f, (a[1] + pivot[1]) / 16f, (a[2] + pivot[2]) / 16f);
        }

        // Corner indices (bit order x, y, z) for each of the six box faces.
        private static final int[][] FACES = {
                {2, 3, 7, 6}, {0, 4, 5, 1}, {6, 4, 0, 2},
                {3, 1, 5, 7}, {2, 0, 1, 3}, {7, 5, 4, 6}
        };

        public static int box(VertexConsumer c, PoseStack.Pose pose, Direction facing,
                float ax, float ay, float az, float bx, float by, float bz,
                float[] pivot, float rx, float ry, float rz, float s,
                float u0, float v0, float u1, float v1, int argb, int light) {
            // Corner index is 4·xc + 2·yc + zc, x being the high bit, which is the numbering the
            // FACES table expects.
            float[][] k = new float[8][];
            int i = 0;
            for (int xc = 0; xc <= 1; xc++) {
                for (int yc = 0; yc <= 1; yc++) {
                    for (int zc = 0; zc <= 1; zc++) {
                        k[i++] = placePx(facing,
                                xc == 0 ? ax : bx, yc == 0 ? ay : by, zc == 0 ? az : bz,
                                pivot, rx, ry, rz, s);
                    }
                }
            }
            int n = 0;
            // Every face gets the same full UV rectangle; n totals what quad returns over all six
            // faces.
            for (int[] fv : FACES) {
                float[] p0 = k[fv[0]], p1 = k[fv[1]], p2 = k[fv[2]], p3 = k[fv[3]];
                n += SecurityGeometry.quad(c, pose,
                        p0[0], p0[1], p0[2], p1[0], p1[1], p1[2],
                        p2[0], p2[1], p2[2], p3[0], p3[1], p3[2],
                        u0, v0, u1, v1, argb, light);
            }
            return n;
        }

        public static int quadZ(VertexConsumer c, PoseStack.Pose pose, Direction facing,
                float x0, float y0, float x1, float y1, float z,
                float[] pivot, float rx, float ry, float rz,
                float u0, float v0, float u1, float v1, int argb, int light) {
            // A flat rectangle at fixed depth z with scale 1, corners ordered top-left, top-right,
            // bottom-right, bottom-left in local x and y.
            float[] n0 = placePx(facing, x0, y1, z, pivot, rx, ry, rz, 1f);
            float[] n1 = placePx(facing, x1, y1, z, pivot, rx, ry, rz, 1f);
            float[] n2 = placePx(facing, x1, y0, z, pivot, rx, ry, rz, 1f);
            float[] n3 = placePx(facing, x0, y0, z, pivot, rx, ry, rz, 1f);
            return SecurityGeometry.quad(c, pose,
                    n0[0], n0[1], n0[2], n1[0], n1[1], n1[2],
                    n2[0], n2[1], n2[2], n3[0], n3[1], n3[2],
                    u0, v0, u1, v1, argb, light);
        }
    }
}

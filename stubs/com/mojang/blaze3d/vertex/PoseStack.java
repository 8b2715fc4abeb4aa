// Stand-in for Mojang's PoseStack: the pose renderers hand to vertex consumers; only the members this mod and the stand-in client call.
package com.mojang.blaze3d.vertex;

/**
 * The current pose a renderer draws with. The stand-in client only moves it ({@link #translate});
 * nothing it runs turns or scales the pose, so a pose is an offset.
 */
public class PoseStack {
    private final Pose pose = new Pose();

    /** The current pose. */
    public Pose last() {
        return pose;
    }

    /** Moves the origin of the current pose by (x, y, z). */
    public void translate(double x, double y, double z) {
        pose.x += (float) x;
        pose.y += (float) y;
        pose.z += (float) z;
    }

    /** One pose: where the model origin lies in the frame's coordinates. */
    public static final class Pose {
        private float x;
        private float y;
        private float z;

        /** A copy that later changes to this pose do not affect. */
        public Pose copy() {
            Pose copy = new Pose();
            copy.x = x;
            copy.y = y;
            copy.z = z;
            return copy;
        }

        /** The model point (x, y, z) in the frame's coordinates. */
        public float[] transformPosition(float x, float y, float z) {
            return new float[] {x + this.x, y + this.y, z + this.z};
        }

        /** The model direction (x, y, z) in the frame's coordinates, at unit length (zero stays zero). */
        public float[] transformNormal(float x, float y, float z) {
            float len = (float) Math.sqrt(x * x + y * y + z * z);
            return len > 0f ? new float[] {x / len, y / len, z / len} : new float[] {0f, 0f, 0f};
        }
    }
}

// Stand-in for Mojang's VertexConsumer: the sink a renderer writes vertices into, one attribute at a time.
package com.mojang.blaze3d.vertex;

/**
 * A vertex sink. {@link #addVertex} starts a vertex at a position; the setters that follow fill that
 * vertex's colour, texture coordinates, light and normal. Every method returns this sink so calls chain.
 */
public interface VertexConsumer {

    /** Starts a new vertex at (x, y, z) in the frame's coordinates. */
    VertexConsumer addVertex(float x, float y, float z);

    /** The current vertex's colour as packed ARGB (alpha in the top byte). */
    VertexConsumer setColor(int argb);

    /** The current vertex's texture coordinates. */
    VertexConsumer setUv(float u, float v);

    /** The current vertex's packed light (block light in the low 16 bits, sky light in the high 16). */
    VertexConsumer setLight(int packedLight);

    /** The current vertex's packed overlay coordinates. */
    VertexConsumer setOverlay(int packedOverlay);

    /** The current vertex's normal in the frame's coordinates. */
    VertexConsumer setNormal(float x, float y, float z);

    /** Starts a new vertex at the model point (x, y, z) placed by {@code pose}. */
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        float[] p = pose.transformPosition(x, y, z);
        return addVertex(p[0], p[1], p[2]);
    }

    /** The current vertex's normal: the model direction (x, y, z) turned by {@code pose}. */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        float[] d = pose.transformNormal(x, y, z);
        return setNormal(d[0], d[1], d[2]);
    }
}

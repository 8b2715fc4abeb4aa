// Stand-in for Minecraft's CameraRenderState: the camera data handed to submit.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

/** Where the camera is this frame. */
public class CameraRenderState {
    /** The camera position in world coordinates. */
    public Vec3 pos = new Vec3(0, 0, 0);
}

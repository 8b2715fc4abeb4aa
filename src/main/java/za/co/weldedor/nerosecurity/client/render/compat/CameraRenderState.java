/*
 * Mutable camera holder whose position stays at the origin until renderLegacy sets it.
 */
package za.co.weldedor.nerosecurity.client.render.compat;

import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
}

/*
 * Gives outside callers a security camera's energy through InputOnlyEnergy.externalView for the
 * requested side, or null when there is no camera or it has been removed.
 */
package za.co.weldedor.nerosecurity.block.camera;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.energy.NeroEnergyStorage;
import za.co.weldedor.nerosecurity.energy.InputOnlyEnergy;

public final class CameraEnergyAccess {

    private CameraEnergyAccess() {
    }

    public static @Nullable NeroEnergyStorage of(
            @Nullable SecurityCameraBlockEntity camera, @Nullable Direction side) {
        if (camera == null || camera.isRemoved()) {
            return null;
        }
        return InputOnlyEnergy.externalView(camera.getEnergy(), side);
    }
}

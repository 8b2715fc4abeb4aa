/*
 * Contract a sensor block entity fulfils so the settings menu and payload handlers can reach its
 * block entity and module slots, and ask whether it is paired.
 */
package za.co.weldedor.nerosecurity.menu.sensor;

import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;

import za.co.weldedor.nerosecurity.sensor.SensorHost;
import za.co.weldedor.nerosecurity.upgrade.SecurityModuleSlots;

public interface SensorMenuHost extends SensorHost, MenuProvider {

    BlockEntity sensorBlockEntity();

    SecurityModuleSlots modules();

    /** Whether this sensor is paired; defaults to true. */
    default boolean paired() {
        return true;
    }

}

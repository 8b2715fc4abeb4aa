// Stand-in for Forge's FMLJavaModLoadingContext: what the loader hands a @Mod class's constructor.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.bus.BusGroup;

/** The loading context of one mod: its own bus group, which carries its loading events. */
public final class FMLJavaModLoadingContext {
    private final String modId;
    private final BusGroup modBusGroup;

    /** Loader: the context of {@code modId}, whose loading events go through {@code modBusGroup}. */
    public FMLJavaModLoadingContext(String modId, BusGroup modBusGroup) {
        this.modId = modId;
        this.modBusGroup = modBusGroup;
    }

    public String getModId() {
        return modId;
    }

    public BusGroup getModBusGroup() {
        return modBusGroup;
    }
}

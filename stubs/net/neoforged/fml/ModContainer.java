// Stand-in for FML's ModContainer: one loaded mod, its mods.toml entry and its own event bus.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforgespi.language.IModInfo;

import org.jetbrains.annotations.Nullable;

/** A loaded mod. Only mods with code (an {@code @Mod} class) have an event bus. */
public class ModContainer {
    private final IModInfo info;
    private final @Nullable IEventBus eventBus;

    public ModContainer(IModInfo info, @Nullable IEventBus eventBus) {
        this.info = info;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return info.getModId();
    }

    public IModInfo getModInfo() {
        return info;
    }

    public @Nullable IEventBus getEventBus() {
        return eventBus;
    }
}

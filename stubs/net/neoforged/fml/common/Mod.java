// Stand-in for FML's @Mod: marks the class the loader constructs to start a mod.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The loader finds this annotation by scanning the mod file's classes, and constructs the class whose
 * {@link #value()} is the mod id of the mods.toml. Its constructor may take the mod's event bus
 * ({@code IEventBus}), its {@code ModContainer} and the {@code Dist}, in any order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id, as in the mods.toml. */
    String value();
}

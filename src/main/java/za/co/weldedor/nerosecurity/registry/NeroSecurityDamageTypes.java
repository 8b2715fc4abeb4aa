/*
 * Names the mod's laser damage type by its registry key only; the key is a lookup handle into the
 * damage type registry, and this class registers nothing.
 */
package za.co.weldedor.nerosecurity.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

/**
 * Resource keys of the mod's {@link DamageType}s.
 */
public final class NeroSecurityDamageTypes {

    /** Laser damage. */
    public static final ResourceKey<DamageType> LASER = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath("nerosecurity", "laser"));

    private NeroSecurityDamageTypes() {}
}

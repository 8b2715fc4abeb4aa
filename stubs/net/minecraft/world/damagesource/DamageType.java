// Stand-in for Minecraft's DamageType: only the type, which the mod names in a ResourceKey.
package net.minecraft.world.damagesource;

/** A kind of damage, registered under a ResourceKey. */
public final class DamageType {
}

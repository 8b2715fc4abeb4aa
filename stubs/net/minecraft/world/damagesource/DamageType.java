// Stand-in for Minecraft's DamageType: a kind of damage (its message id and the hunger it costs), registered under a ResourceKey.
package net.minecraft.world.damagesource;

/** A kind of damage, as a damage-type data file defines it ({@code message_id}, {@code exhaustion}). */
public record DamageType(String msgId, float exhaustion) {
}

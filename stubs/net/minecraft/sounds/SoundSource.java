// Stand-in for Minecraft's SoundSource: only the constant this mod uses.
package net.minecraft.sounds;

/** The volume category a sound plays in. */
public enum SoundSource {
    BLOCKS
}

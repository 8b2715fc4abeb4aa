// Stand-in for Minecraft's SoundManager: the client's sound output, which here keeps what was played.
package net.minecraft.client.sounds;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.sounds.SoundEvent;

/** Plays GUI sounds; with no speakers here, each sound played is kept for the host to show. */
public class SoundManager {
    /** One sound played, and its pitch. */
    public record Played(SoundEvent sound, float pitch) {
    }

    private final List<Played> played = new CopyOnWriteArrayList<>();

    public void play(SoundEvent sound, float pitch) {
        played.add(new Played(sound, pitch));
    }

    /** Every sound played so far, oldest first. */
    public List<Played> played() {
        return Collections.unmodifiableList(played);
    }
}

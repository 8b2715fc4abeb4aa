// Stand-in for Minecraft's RandomSource: the type the mod's randomTick takes, backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers; levels hold one for random ticks. */
public interface RandomSource {

    /** A source seeded from the clock. */
    static RandomSource create() {
        return create(new Random().nextLong());
    }

    /** A source with a fixed seed, for repeatable runs. */
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }
        };
    }

    /** A value from 0 (inclusive) to {@code bound} (exclusive). */
    int nextInt(int bound);

    /** A value from 0 (inclusive) to 1 (exclusive). */
    float nextFloat();
}

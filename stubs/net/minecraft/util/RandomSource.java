// Stand-in for Minecraft's net.minecraft.util.RandomSource (the real game is not available here).
package net.minecraft.util;

import java.util.Random;

/**
 * Only nextFloat and nextInt exist, unlike the game's larger interface.
 */
public interface RandomSource {
    float nextFloat();

    int nextInt(int bound);

    static RandomSource create() { return create(new Random().nextLong()); }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override public float nextFloat() { return random.nextFloat(); }
            @Override public int nextInt(int bound) { return random.nextInt(bound); }
        };
    }
}

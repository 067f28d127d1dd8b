/*
 * Turns ids into repeatable 64-bit seeds without any randomness source. A mission hashes only its
 * id text, so its seed is the same in every world. An automaton combines the world seed with both
 * halves of its UUID. Every result passes through mix, so inputs that differ slightly still land
 * far apart across the long range.
 */
package telretra.content.exec;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import telretra.content.ContentId;

/**
 * The random seeds programs start from. A mission's seed depends on its id alone, so every run of
 * a mission (and its headless test) draws the same numbers; an automaton's depends on its world
 * and its own id.
 */
public final class VmSeeds {

    private VmSeeds() {}

    /** The seed of every program run in {@code mission}. */
    public static long mission(ContentId mission) {
        // FNV-1a over the id's UTF-8 text, then mixed.
        long hash = 0xcbf29ce484222325L;
        for (byte b : mission.toString().getBytes(StandardCharsets.UTF_8)) {
            // Masking with 0xff stops sign extension, so the non-ASCII bytes hash as 128 to 255;
            // the multiply wraps modulo 2^64.
            hash = (hash ^ (b & 0xff)) * 0x100000001b3L;
        }
        return mix(hash);
    }

    /** The seed of the automaton {@code automaton} built in a world of seed {@code worldSeed}. */
    public static long automaton(long worldSeed, UUID automaton) {
        // Mixing between the two UUID halves means that swapping the halves gives a different
        // seed.
        return mix(mix(worldSeed ^ automaton.getMostSignificantBits()) ^ automaton.getLeastSignificantBits());
    }

    /** The SplitMix64 finaliser. */
    private static long mix(long value) {
        long z = value + 0x9e3779b97f4a7c15L;
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }
}

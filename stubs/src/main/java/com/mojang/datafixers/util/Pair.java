// Stand-in for DataFixerUpper's Pair, written from the mod's calls alone.
package com.mojang.datafixers.util;

/**
 * Two values carried together.
 *
 * @param <F> Type of the first value.
 * @param <S> Type of the second value.
 */
public final class Pair<F, S> {
    private final F first;
    private final S second;

    /**
     * Lacks DataFixerUpper's equals and hashCode, so pairs compare by identity.
     */
    private Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }
}

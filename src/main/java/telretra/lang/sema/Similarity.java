/*
 * Collects candidate names and picks the nearest by optimal string alignment distance, within a
 * limit scaled to the longer name's length.
 */
package telretra.lang.sema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/// Suggests the known name a misspelt one most likely meant: the candidate at the smallest edit
/// distance (insertions, deletions, substitutions and swaps of neighbouring characters), if that
/// distance is at most a third of the longer name, rounded up. Ties go to the earliest candidate.
final class Similarity {
    private Similarity() {
    }

    /// The closest ordinary identifier visible from `scope`, innermost scope first; labels are not
    /// offered.
    static @Nullable String closest(final String name, final Scope scope) {
        final List<String> names = new ArrayList<>();
        final Set<String> seen = new HashSet<>();
        // Walks outward through parents until a scope has none, so inner names come first among
        // the candidates and win ties.
        for (Optional<Scope> current = Optional.of(scope); current.isPresent(); current = current.get().parent()) {
            for (final Symbol symbol : current.get().symbols()) {
                // The seen set keeps only the innermost occurrence of a shadowed name. Empty names
                // are never offered.
                if (!(symbol instanceof LabelSymbol) && !symbol.name().isEmpty() && seen.add(symbol.name())) {
                    names.add(symbol.name());
                }
            }
        }
        return closest(name, names);
    }

    /// The closest of `candidates`, or `null` when none is close enough.
    static @Nullable String closest(final String name, final Collection<String> candidates) {
        String best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (final String candidate : candidates) {
            // An exact match is never suggested as a correction of itself.
            if (candidate.equals(name)) continue;
            // The limit is a third rounded up. For "count" and "coutn" the longer length is 5, so
            // the limit is (5 + 2) / 3 = 2; the swap costs 1, so the candidate qualifies.
            final int limit = (Math.max(name.length(), candidate.length()) + 2) / 3;
            final int distance = distance(name, candidate);
            // The strict less-than keeps the earlier candidate when two are equally distant.
            if (distance <= limit && distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /// Optimal string alignment distance between `a` and `b`.
    static int distance(final String a, final String b) {
        // Cell [i][j] holds the distance between the first i characters of a and the first j
        // characters of b.
        final int[][] d = new int[a.length() + 1][b.length() + 1];
        // Reducing a prefix to the empty string costs one deletion per character; the first row
        // likewise counts insertions.
        for (int i = 0; i <= a.length(); i++) d[i][0] = i;
        for (int j = 0; j <= b.length(); j++) d[0][j] = j;
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                final int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
                // A swap of adjacent characters costs 1, so "ab" to "ba" scores 1 instead of the 2
                // that plain substitutions would give.
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
                    d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
                }
            }
        }
        return d[a.length()][b.length()];
    }
}

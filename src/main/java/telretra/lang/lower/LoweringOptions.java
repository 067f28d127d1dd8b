/*
 * Holds the per-program settings the lowering consults: host-call costs, source paths and the set
 * of externally defined functions, each kept in a collection of the record's own.
 */
package telretra.lang.lower;

import java.util.List;
import java.util.Map;
import java.util.Set;

import telretra.compat.RuntimeCompat;

/**
 * What the lowering needs beyond the semantic model.
 *
 * @param syscallCosts      the cycle cost of each host function, by name
 * @param sourcePaths       the paths of the request's sources, in source-id order
 * @param definedExternals  the external functions some unit of the program defines; empty for a
 *                          single unit
 */
public record LoweringOptions(Map<String, Integer> syscallCosts, List<String> sourcePaths,
        Set<String> definedExternals) {

    /** The cost charged when the table names no cost for a host function. */
    static final int DEFAULT_COST = 1;

    /** Copies the collections. */
    public LoweringOptions {
        // Map.copyOf and Set.copyOf return unmodifiable copies and reject null keys, values and
        // elements.
        syscallCosts = Map.copyOf(syscallCosts);
        sourcePaths = RuntimeCompat.listCopyOf(sourcePaths);
        definedExternals = Set.copyOf(definedExternals);
    }

    /** The cost of the host function {@code name}. */
    public int costOf(String name) {
        // A name missing from the table costs DEFAULT_COST, which is 1. A name listed with cost 0
        // keeps its 0.
        return syscallCosts.getOrDefault(name, DEFAULT_COST);
    }

    /** Whether another unit of the program defines the external function {@code name}. */
    public boolean isDefinedExternally(String name) {
        return definedExternals.contains(name);
    }
}

/*
 * A strategy for granting each automaton its cycles in a tick, which may depend on how busy the
 * previous tick was.
 */
package telretra.content.runtime;

/** Decides how many cycles an automaton may run in one tick. */
@FunctionalInterface
public interface BudgetPolicy {

    /**
     * The cycles granted this tick.
     *
     * @param nominalBudget the automaton's own cycles per tick
     * @param previousTickCycles the cycles every automaton used together in the previous tick
     */
    long effectiveBudget(long nominalBudget, long previousTickCycles);

    /** Every automaton gets its nominal budget. */
    static BudgetPolicy unlimited() {
        // Ignores previousTickCycles entirely, so load never lowers a budget.
        return (nominalBudget, previousTickCycles) -> nominalBudget;
    }
}

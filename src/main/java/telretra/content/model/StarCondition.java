/*
 * Models the star condition as an immutable expression tree: four leaf tests combined by And, Or
 * and Not. Each node formats itself, and the combining nodes use the shared precedence ranking to
 * decide whether a child needs parentheses. That way the printed text parses back to the same
 * tree.
 */
package telretra.content.model;

/**
 * The condition that earns a star, as {@link StarConditionParser} reads it from a mission's
 * {@code cond}. {@link #format()} writes it back in the same grammar.
 */
public sealed interface StarCondition permits StarCondition.CyclesAtMost, StarCondition.SourceLinesAtMost,
        StarCondition.UsesFeature, StarCondition.ObjectivesComplete, StarCondition.And, StarCondition.Or,
        StarCondition.Not {

    /** The condition in the grammar it was parsed from, with only the parentheses it needs. */
    String format();

    /** Binding strength: {@code ||} is the loosest, then {@code &&}, then everything else. */
    private static int precedence(StarCondition condition) {
        // Any node that is not Or or And counts as an atom (2), so leaves and Not never need
        // parentheses.
        return switch (condition) {
            case Or _ -> 0;
            case And _ -> 1;
            default -> 2;
        };
    }

    /** {@code cycles <= limit}: the run takes at most this many VM cycles. */
    record CyclesAtMost(long limit) implements StarCondition {
        @Override
        public String format() {
            return "cycles <= " + limit;
        }
    }

    /** {@code source_lines <= limit}: the program has at most this many source lines. */
    record SourceLinesAtMost(int limit) implements StarCondition {
        @Override
        public String format() {
            return "source_lines <= " + limit;
        }
    }

    /** {@code uses:<feature>}: the program uses a construct; {@code calls:f} is stored as its feature id. */
    record UsesFeature(String feature) implements StarCondition {
        /**
         * For example, feature "loops" prints as "uses:loops", while a stored "calls:f" prints
         * unchanged.
         */
        @Override
        public String format() {
            // A calls: id already carries its own prefix.
            return feature.startsWith("calls:") ? feature : "uses:" + feature;
        }
    }

    /** {@code objectives_complete}: every objective of the run is satisfied. */
    record ObjectivesComplete() implements StarCondition {
        @Override
        public String format() {
            return "objectives_complete";
        }
    }

    /**
     * Conjunction of two conditions. For example, And(Or(a,b), c) prints "(a || b) && c" because
     * the left side ranks 0, and And(a, And(b,c)) prints "a && (b && c)".
     */
    record And(StarCondition left, StarCondition right) implements StarCondition {
        @Override
        public String format() {
            // Both sides group to the left, so an equal-strength right side keeps its parentheses.
            return StarConditionText.parenthesise(left, precedence(left) < 1) + " && "
                    + StarConditionText.parenthesise(right, precedence(right) <= 1);
        }
    }

    /**
     * Disjunction of two conditions. Nothing binds looser than ||, so the left side never needs
     * parentheses; a nested Or on the right is wrapped to keep its grouping.
     */
    record Or(StarCondition left, StarCondition right) implements StarCondition {
        @Override
        public String format() {
            return StarConditionText.parenthesise(left, false) + " || "
                    + StarConditionText.parenthesise(right, precedence(right) <= 0);
        }
    }

    /**
     * Negation of one condition.
     */
    record Not(StarCondition operand) implements StarCondition {
        @Override
        public String format() {
            // Only atoms go bare, so Not(Not(x)) prints "!!x" while Not(And(a,b)) prints "!(a &&
            // b)".
            return "!" + StarConditionText.parenthesise(operand, precedence(operand) < 2);
        }
    }
}

/*
 * Assigns C binding levels to expression blocks so that callers can decide whether an operand
 * needs parentheses. level reads a block's kind, and for a binary block the spelling of its
 * operator field. operand gives the lowest level a left or right operand may have under a binary
 * owner. Binary levels run from 4 to 13, between CONDITIONAL and UNARY.
 */
package telretra.lang.blocks;

import java.util.Map;
import java.util.OptionalInt;

/**
 * How tightly C expressions bind, as levels: a higher level binds tighter. An operand needs
 * parentheses when its level is below {@link #operand} of its owner.
 */
final class Precedence {

    /** The comma operator. */
    static final int COMMA = 1;
    /** Assignment, simple or compound. */
    static final int ASSIGNMENT = 2;
    /** The conditional operator. */
    static final int CONDITIONAL = 3;
    /** Unary operators, casts, sizeof and alignof. */
    static final int UNARY = 14;
    /** Calls, subscripts, member access and postfix increments. */
    static final int POSTFIX = 15;
    /** Names, literals and anything that needs no parentheses. */
    static final int PRIMARY = 16;

    /**
     * A spelling missing from this table, such as a compound assignment, has no binary level.
     */
    private static final Map<String, Integer> BINARY = Map.ofEntries(
            Map.entry("||", 4), Map.entry("&&", 5), Map.entry("|", 6), Map.entry("^", 7), Map.entry("&", 8),
            Map.entry("==", 9), Map.entry("!=", 9),
            Map.entry("<", 10), Map.entry(">", 10), Map.entry("<=", 10), Map.entry(">=", 10),
            Map.entry("<<", 11), Map.entry(">>", 11),
            Map.entry("+", 12), Map.entry("-", 12),
            Map.entry("*", 13), Map.entry("/", 13), Map.entry("%", 13));

    private Precedence() {
    }

    /** The level of a binary operator's spelling, or empty when it is none. */
    static OptionalInt binary(String operator) {
        Integer level = BINARY.get(operator);
        return level == null ? OptionalInt.empty() : OptionalInt.of(level);
    }

    /** The level of an expression block. */
    static int level(Block block) {
        return switch (block.kind()) {
            // A binary block with no operator field, or with a spelling missing from the table,
            // counts as PRIMARY and so never needs parentheses by this rule.
            case BINARY -> block.field(FieldRole.OPERATOR)
                    .map(operator -> binary(operator.text()).orElse(PRIMARY))
                    .orElse(PRIMARY);
            case COMMA -> COMMA;
            case ASSIGN -> ASSIGNMENT;
            case CONDITIONAL -> CONDITIONAL;
            case UNARY, ADDRESS_OF, DEREFERENCE, CAST, SIZEOF, ALIGNOF -> UNARY;
            // A prefix increment is a unary operator, a postfix one binds as tightly as a call.
            case INCREMENT -> block.field(FieldRole.OPERATOR)
                    .filter(operator -> operator.start() == block.start())
                    .map(operator -> UNARY)
                    .orElse(POSTFIX);
            case CALL, SUBSCRIPT, MEMBER_ACCESS, COMPOUND_LITERAL -> POSTFIX;
            // Any kind not named above, such as a name or a literal, counts as PRIMARY.
            default -> PRIMARY;
        };
    }

    /**
     * The lowest level an operand in the slot of the given role may have, under a binary owner of
     * the given level, to stand without parentheses: C's binary operators group from the left, so
     * the right operand must bind tighter than the owner.
     */
    static int operand(int level, SlotRole role) {
        return switch (role) {
            // Example: under a + at level 12, a left operand of level 12 such as a - b stands
            // bare. A right operand needs level 13, so a + (b - c) keeps its parentheses.
            case LEFT -> level;
            case RIGHT -> level + 1;
            // Roles other than LEFT and RIGHT get 0, which every level meets, so an operand in
            // such a slot never needs parentheses from this check.
            default -> 0;
        };
    }
}

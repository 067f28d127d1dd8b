package telretra.lang.ast;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.lang.lex.Punctuator;

/// `=` or a compound assignment operator, which applies its binary operator before storing.
public enum AssignmentOperator {
    ASSIGN(Punctuator.ASSIGN, null),
    MULTIPLY_ASSIGN(Punctuator.STAR_ASSIGN, BinaryOperator.MULTIPLY),
    DIVIDE_ASSIGN(Punctuator.SLASH_ASSIGN, BinaryOperator.DIVIDE),
    REMAINDER_ASSIGN(Punctuator.PERCENT_ASSIGN, BinaryOperator.REMAINDER),
    ADD_ASSIGN(Punctuator.PLUS_ASSIGN, BinaryOperator.ADD),
    SUBTRACT_ASSIGN(Punctuator.MINUS_ASSIGN, BinaryOperator.SUBTRACT),
    SHIFT_LEFT_ASSIGN(Punctuator.SHIFT_LEFT_ASSIGN, BinaryOperator.SHIFT_LEFT),
    SHIFT_RIGHT_ASSIGN(Punctuator.SHIFT_RIGHT_ASSIGN, BinaryOperator.SHIFT_RIGHT),
    BITWISE_AND_ASSIGN(Punctuator.AMPERSAND_ASSIGN, BinaryOperator.BITWISE_AND),
    BITWISE_XOR_ASSIGN(Punctuator.CARET_ASSIGN, BinaryOperator.BITWISE_XOR),
    BITWISE_OR_ASSIGN(Punctuator.PIPE_ASSIGN, BinaryOperator.BITWISE_OR);

    private final Punctuator punctuator;
    private final @Nullable BinaryOperator binaryOperator;

    AssignmentOperator(Punctuator punctuator, @Nullable BinaryOperator binaryOperator) {
        this.punctuator = punctuator;
        this.binaryOperator = binaryOperator;
    }

    /// The punctuator that spells this operator.
    public Punctuator punctuator() {
        return punctuator;
    }

    /// Whether this is a compound assignment such as `+=`.
    public boolean isCompound() {
        return binaryOperator != null;
    }

    /// The binary operator a compound assignment applies; empty for `=`.
    public Optional<BinaryOperator> binaryOperator() {
        return Optional.ofNullable(binaryOperator);
    }
}

package telretra.lang.ast;

/// A constant written in the source (string literals are not constants).
public sealed interface Constant extends Expression
        permits CharacterConstant, FloatingConstant, IntegerConstant, PredefinedConstant {
}

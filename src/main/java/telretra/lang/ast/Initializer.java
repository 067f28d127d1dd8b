package telretra.lang.ast;

/// The initializer part of an init-declarator.
public sealed interface Initializer extends AstNode permits BracedInitializer, ExpressionInitializer {}

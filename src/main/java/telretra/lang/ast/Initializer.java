package telretra.lang.ast;

/// The initializer part of an init-declarator.
public interface Initializer extends AstNode {}

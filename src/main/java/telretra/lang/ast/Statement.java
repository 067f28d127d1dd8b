package telretra.lang.ast;

/** A statement node. */
public interface Statement extends AstNode {}

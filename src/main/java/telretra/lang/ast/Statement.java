package telretra.lang.ast;

/** A statement node. */
public sealed interface Statement extends AstNode permits LabeledStatement, UnlabeledStatement {}

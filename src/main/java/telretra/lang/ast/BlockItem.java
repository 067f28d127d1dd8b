package telretra.lang.ast;

/// An item of a compound statement: a declaration, a label or an unlabeled statement.
public sealed interface BlockItem extends AstNode permits Declaration, Label, UnlabeledStatement {
}

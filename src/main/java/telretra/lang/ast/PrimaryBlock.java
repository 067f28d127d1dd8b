package telretra.lang.ast;

/// A compound, selection or iteration statement.
public sealed interface PrimaryBlock extends UnlabeledStatement
        permits CompoundStatement, IterationStatement, SelectionStatement {
}

package telretra.lang.ast;

/// An `if` or `switch` statement.
public sealed interface SelectionStatement extends PrimaryBlock permits IfStatement, SwitchStatement {
}

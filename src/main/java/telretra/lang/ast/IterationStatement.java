/*
 * Groups the do, for and while statement nodes as iteration statements.
 */
package telretra.lang.ast;

public sealed interface IterationStatement extends PrimaryBlock permits DoStatement, ForStatement, WhileStatement {}

/*
 * Groups break, continue, goto and return nodes as unlabeled jump statements.
 */
package telretra.lang.ast;

public sealed interface JumpStatement extends UnlabeledStatement
        permits BreakStatement, ContinueStatement, GotoStatement, ReturnStatement {}

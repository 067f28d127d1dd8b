package telretra.lang.ast;

/**
 * Groups jump statements as unlabeled statements; it adds no members.
 */
public interface JumpStatement extends UnlabeledStatement {}

package telretra.lang.ast;

/**
 * Groups iteration statements under PrimaryBlock; it adds no members.
 */
public interface IterationStatement extends PrimaryBlock {}

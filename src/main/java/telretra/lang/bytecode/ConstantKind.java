package telretra.lang.bytecode;

/** What a {@link ConstantEntry}'s bytes hold. */
public enum ConstantKind {
    /** A NUL-terminated UTF-8 string literal. */
    STRING,
    /** Any other read-only bytes. */
    DATA
}

package telretra.lang.sema;

/** The value category of an analysed expression. */
public enum ValueCategory {
    /** Designates an object (6.3.2.1). */
    LVALUE,
    /** A plain value that designates no object. */
    RVALUE,
    /** Designates a function (6.3.2.1p4). */
    FUNCTION_DESIGNATOR
}

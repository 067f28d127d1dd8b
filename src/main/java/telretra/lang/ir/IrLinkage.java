package telretra.lang.ir;

/** The linkage of a function or global, mirroring the semantic linkage by name. */
public enum IrLinkage {
    /** Not visible by name outside its own definition: generated functions, block-scope objects. */
    NONE,
    /** Visible within its translation unit only ({@code static}). */
    INTERNAL,
    /** Visible to every translation unit of the program. */
    EXTERNAL
}

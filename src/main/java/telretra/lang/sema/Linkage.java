package telretra.lang.sema;

/** C23 6.2.2: the linkage of an identifier. */
public enum Linkage {
    /** Each declaration denotes a unique entity: block-scope objects, parameters. */
    NONE,
    /** Declarations within one translation unit denote the same entity ({@code static}). */
    INTERNAL,
    /** Declarations across the whole program denote the same entity. */
    EXTERNAL
}

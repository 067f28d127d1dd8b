package telretra.lang.bytecode;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;

import telretra.lang.source.Span;

/**
 * The description of one global: its demangled name, its size and alignment,
 * the optional initial value, and its source declaration.
 */
public final class GlobalInfo {
    private final String name;
    private final int size;
    private final int alignment;
    private final byte[] initialBytes;
    private final String typeSpelling;
    private final boolean isConst;
    private final Span declaration;

    /**
     * Constructs a global description.
     *
     * <p>The alignment must be a power of two between 1 and 16, and a
     * non-empty initialiser must fill the global exactly (an empty
     * initialiser means zero-initialised). The initial bytes are copied.</p>
     *
     * @param name          the global's demangled source name
     * @param size          its size in bytes
     * @param alignment     its required alignment, a power of two
     * @param initialBytes  the initial value, or empty for a zeroed global
     * @param typeSpelling  the global's source-level type, for diagnostics
     * @param isConst       {@code true} for a {@code const} global
     * @param declaration   the source span of the declaration
     * @throws IllegalArgumentException if the size is negative, the alignment
     *                                  is not a power of two in the supported
     *                                  range, or a non-empty initialiser does
     *                                  not match the size
     */
    public GlobalInfo(String name, int size, int alignment, byte[] initialBytes, String typeSpelling, boolean isConst, Span declaration){
        if (size < 0) {
            throw new IllegalArgumentException(
                    name + ": global size " + size + " is negative");
        }
        if (alignment < 1
                || alignment > 16
                || Integer.bitCount(alignment) != 1) {
            throw new IllegalArgumentException(
                    name + ": global alignment " + alignment
                            + " needs to be a power of two no greater than 16");
        }
        if (initialBytes.length != 0 && initialBytes.length != size) {
            throw new IllegalArgumentException(
                    name + ": " + initialBytes.length
                            + " initial bytes were supplied for a global of "
                            + size + " bytes");
        }
        this.name = name;
        this.size = size;
        this.alignment = alignment;
        this.initialBytes = initialBytes.clone();
        this.typeSpelling = typeSpelling;
        this.isConst = isConst;
        this.declaration = declaration;
    }

    /**
     * Constructs a zero-initialised, non-const global with no initial bytes
     * and no source declaration.
     */
    public static GlobalInfo zeroed(String name, int size, int alignment, String typeSpelling){
        return new GlobalInfo(name, size, alignment, new byte[0], typeSpelling, false, Span.NONE);
    }

    public String name() {
        return name;
    }

    public int size() {
        return size;
    }

    public int alignment() {
        return alignment;
    }

    /** Returns an independent copy of the initial bytes. */
    public byte[] initialBytes() {
        return initialBytes.clone();
    }

    /** Whether the global carries an initial value. */
    public boolean isInitialised() {
        return initialBytes.length != 0;
    }

    /**
     * Copies the initial bytes into an array at the given offset without
     * allocating a copy.
     *
     * @param staging     the array to write into
     * @param globalBase  the offset within the array
     */
    public void copyInitialBytesTo(byte[] staging, int globalBase){
        System.arraycopy(initialBytes, 0, staging, globalBase, initialBytes.length);
    }

    public String typeSpelling() {
        return typeSpelling;
    }

    public boolean isConst() {
        return isConst;
    }

    public Span declaration() {
        return declaration;
    }

    /** Content-aware equals: the initial-bytes array compares by contents. */
    @Override
    public boolean equals(@Nullable Object other){
        return other instanceof GlobalInfo global
                && name.equals(global.name)
                && size == global.size
                && alignment == global.alignment
                && Arrays.equals(initialBytes, global.initialBytes)
                && typeSpelling.equals(global.typeSpelling)
                && isConst == global.isConst
                && declaration.equals(global.declaration);
    }

    /** Content-aware hash consistent with {@link #equals(Object)}. */
    @Override
    public int hashCode(){
        int result = name.hashCode();
        result = 31 * result + size;
        result = 31 * result + alignment;
        result = 31 * result + Arrays.hashCode(initialBytes);
        result = 31 * result + typeSpelling.hashCode();
        result = 31 * result + Boolean.hashCode(isConst);
        return 31 * result + declaration.hashCode();
    }

    @Override
    public String toString() {
        return "global "
                + name
                + ": "
                + typeSpelling
                + " ("
                + size
                + " bytes)";
    }
}

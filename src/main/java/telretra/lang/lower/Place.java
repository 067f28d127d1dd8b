package telretra.lang.lower;

import telretra.lang.types.CType;

/** The storage an lvalue designates: a register, or memory at an address register plus a byte offset. */
sealed interface Place {

    /** The C type of the designated object. */
    CType type();

    /** A register-resident object; it has no address. */
    record InRegister(int register, CType type) implements Place {
    }

    /** An object in memory at the address in {@code address} plus {@code offset} bytes. */
    record InMemory(int address, int offset, CType type) implements Place {
    }
}

package telretra.lang.lower;

import telretra.lang.types.CType;

/** Where a variable lives for the whole function: a register, a frame local or a global. */
sealed interface Home {

    /** The C type of the variable. */
    CType type();

    /** A scalar never addressed, held in its own register. */
    record InRegister(int register, CType type) implements Home {
    }

    /** An automatic object in frame local {@code local}. */
    record InFrame(int local, CType type) implements Home {
    }

    /** An object of static storage duration, global {@code global}. */
    record InGlobal(int global, CType type) implements Home {
    }
}

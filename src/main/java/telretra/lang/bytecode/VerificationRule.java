package telretra.lang.bytecode;

/** The rule a {@link VerificationProblem} breaks; the load refuses a program that breaks any. */
public enum VerificationRule {
    /** A function's code ends without a jump, switch, return or trap. */
    MISSING_TERMINATOR,
    /** A word that is no opcode where an instruction starts. */
    UNKNOWN_OPCODE,
    /** An instruction runs past the end of its function. */
    TRUNCATED_INSTRUCTION,
    /** A switch case count or a copy/fill length is negative. */
    NEGATIVE_COUNT,
    /** A register operand outside the function's register window. */
    REGISTER_OUT_OF_RANGE,
    /** A jump target outside the function or inside an instruction. */
    INVALID_JUMP_TARGET,
    /** A function index outside the function table. */
    FUNCTION_OUT_OF_RANGE,
    /** A constant index outside the constant table. */
    CONSTANT_OUT_OF_RANGE,
    /** A global index outside the global table. */
    GLOBAL_OUT_OF_RANGE,
    /** A syscall index outside the syscall imports. */
    SYSCALL_OUT_OF_RANGE,
    /** A call's argument window does not fit the caller's registers. */
    CALL_WINDOW,
    /** A syscall's argument window does not fit the caller's registers. */
    SYSCALL_WINDOW,
    /** A frame size that is not a multiple of 8. */
    FRAME_ALIGNMENT,
    /** A named frame region reaching past the frame. */
    REGION_OUTSIDE_FRAME,
    /** Two named frame regions overlapping. */
    REGIONS_OVERLAP,
    /** Constants and globals that do not fit in the configured memory. */
    STATIC_DATA_TOO_LARGE,
    /** A syscall import that the syscall table does not bind. */
    UNRESOLVED_SYSCALL,
    /** A syscall import whose argument count differs from the bound syscall's. */
    SYSCALL_SIGNATURE_MISMATCH
}

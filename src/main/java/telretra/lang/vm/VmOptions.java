package telretra.lang.vm;

/**
 * Sizing and policy controls for the Telretra VM.
 *
 * @param memoryBytes total size of the linear memory
 * @param stackBytes size of the stack segment
 * @param pedagogicalMode whether pedagogical mode is enabled
 * @param consoleLimitBytes console output limit in bytes
 * @param maxCallDepth maximum call depth
 * @param quarantineBlocks length of the heap quarantine in blocks
 * @param registerFileBytes the bytes reserved for the register file (at least 32 KiB, a multiple of 8)
 * @param seed the generator seed
 */
public record VmOptions(
        int memoryBytes,
        int stackBytes,
        boolean pedagogicalMode,
        int consoleLimitBytes,
        int maxCallDepth,
        int quarantineBlocks,
        int registerFileBytes,
        long seed) {
    public static final int MIN_MEMORY_BYTES = 5 * 4096;
    /**
     * The smallest tier yields exactly MIN_MEMORY_BYTES: 16384 rounded to pages plus one page is
     * 20480, with a 4096-byte stack.
     */
    public static final long MIN_TIER_BYTES = 16384L;
    public static final int MAX_MEMORY_BYTES = 4096 * 4096;
    public static final int DEFAULT_MEMORY_BYTES = 1024 * 1024;
    public static final int DEFAULT_STACK_BYTES = 256 * 1024;
    public static final int DEFAULT_CONSOLE_LIMIT_BYTES = 64 * 1024;
    public static final int DEFAULT_MAX_CALL_DEPTH = 4096;
    public static final int DEFAULT_QUARANTINE_BLOCKS = 256;
    public static final int MIN_REGISTER_FILE_BYTES = 32 * 1024;
    public static final int DEFAULT_REGISTER_FILE_BYTES = 8 * 1024 * 1024;

    /**
     * Creates VM sizing and policy options.
     */
    public VmOptions {
        // Checked first so the stack bound below is never under 4096: the smallest memory, 20480,
        // leaves exactly 4096 bytes for the stack.
        if (memoryBytes < MIN_MEMORY_BYTES || memoryBytes > MAX_MEMORY_BYTES) {
            throw new IllegalArgumentException("Memory size " + memoryBytes + " outside " + MIN_MEMORY_BYTES + ".." + MAX_MEMORY_BYTES);
        }
        // the stack must be at least 4 KiB and leave 16 KiB for the other segments
        if (stackBytes < 4096 || stackBytes > memoryBytes - 16384) {
            throw new IllegalArgumentException("Stack size " + stackBytes + " must leave room for the other segments");
        }
        if (stackBytes % 16 != 0) {
            throw new IllegalArgumentException("Stack size must be a multiple of 16: " + stackBytes);
        }
        // Zero is accepted.
        if (consoleLimitBytes < 0) {
            throw new IllegalArgumentException("Negative console limit " + consoleLimitBytes);
        }
        if (maxCallDepth < 1) {
            // Zero would leave no frame for the entry call.
            throw new IllegalArgumentException("Call depth must allow the entry frame");
        }
        // Zero is accepted.
        if (quarantineBlocks < 0) {
            throw new IllegalArgumentException("Negative quarantine length " + quarantineBlocks);
        }
        // Checked only against its own minimum and alignment, not against memoryBytes. The default
        // of 8 MiB is larger than the smallest memories.
        if (registerFileBytes < MIN_REGISTER_FILE_BYTES || registerFileBytes % 8 != 0) {
            throw new IllegalArgumentException("Register file of " + registerFileBytes + " bytes must be a multiple of 8 of at least " + MIN_REGISTER_FILE_BYTES);
        }
    }

    /**
     * Creates VM options with the default register-file size.
     */
    public VmOptions(int memoryBytes, int stackBytes, boolean pedagogicalMode, int consoleLimitBytes,
            int maxCallDepth, int quarantineBlocks, long seed) {
        // Delegating to the canonical constructor applies the same validation.
        this(memoryBytes, stackBytes, pedagogicalMode, consoleLimitBytes, maxCallDepth, quarantineBlocks,
                DEFAULT_REGISTER_FILE_BYTES, seed);
    }

    /**
     * Creates the default VM options: 1 MiB memory, 256 KiB stack, pedagogical mode enabled.
     */
    public static VmOptions defaults() {
        // A 256 KiB stack leaves far more than 16 KiB of the 1 MiB memory. The seed is 0.
        return new VmOptions(DEFAULT_MEMORY_BYTES, DEFAULT_STACK_BYTES, true,
                DEFAULT_CONSOLE_LIMIT_BYTES, DEFAULT_MAX_CALL_DEPTH, DEFAULT_QUARANTINE_BLOCKS,
                DEFAULT_REGISTER_FILE_BYTES, 0L);
    }

    /**
     * Creates VM options for a machine slot whose RAM tier is {@code ramTierBytes} and whose
     * static data segment is {@code staticBytes}. The linear memory is the tier rounded up to
     * whole 4 KiB pages plus one page, capped at {@link #MAX_MEMORY_BYTES}; the stack takes a
     * quarter of the tier, at least 4 KiB. Throws when the static data leaves no room for the
     * fixed segments.
     *
     * @param ramTierBytes the RAM tier in bytes of the machine slot
     * @param staticBytes the size of the program's static data segment
     * @return the VM options sizing a stack segment and the linear memory for the slot
     */
    public static VmOptions forTier(long ramTierBytes, long staticBytes) {
        if (ramTierBytes < MIN_TIER_BYTES) {
            throw new IllegalArgumentException("RAM tier of " + ramTierBytes + " bytes is below " + MIN_TIER_BYTES);
        }
        if (staticBytes < 0) {
            throw new IllegalArgumentException("Negative static size " + staticBytes);
        }
        // Rounds up to whole pages, with at least one page even for empty static data: 0 and 4096
        // give 4096, and 5000 gives 8192.
        long staticPages = ((Math.max(staticBytes, 4096L)
                + 4096L - 1) / 4096L) * 4096L;
        // Rounding down to a multiple of 16 meets the constructor's stack alignment, so 16400 / 4
        // = 4100 becomes 4096.
        long stackBytes = Math.max(4096L,
                ramTierBytes / 4 - (ramTierBytes / 4) % 16);
        // A 1 MiB tier gives 1052672 bytes of memory and a 262144-byte stack.
        long memoryBytes = Math.min((long) MAX_MEMORY_BYTES,
                ((ramTierBytes + 4096L - 1) / 4096L)
                        * 4096L + 4096L);
        // Two extra pages stay free for the fixed segments beside static data and stack. Passing
        // this bounds both stack and memory by the 16 MiB cap, so the int casts below keep their
        // values. Once a quarter of the tier plus 12 KiB exceeds that cap, this throws whatever
        // staticBytes is.
        if (staticPages + 8192L + stackBytes > memoryBytes) {
            throw new IllegalArgumentException("Static data of " + staticBytes
                    + " bytes leaves no room in a tier of " + ramTierBytes);
        }
        return new VmOptions((int) memoryBytes, (int) stackBytes, true, DEFAULT_CONSOLE_LIMIT_BYTES,
                DEFAULT_MAX_CALL_DEPTH, DEFAULT_QUARANTINE_BLOCKS, DEFAULT_REGISTER_FILE_BYTES, 0L);
    }

    /**
     * Returns these options with replaced linear memory size.
     *
     * @param newMemoryBytes replacement linear memory size
     * @return replacement options
     */
    public VmOptions withMemoryBytes(int newMemoryBytes) {
        // Goes through the canonical constructor, so the whole record is revalidated. Shrinking
        // memory throws if the current stack no longer leaves 16 KiB.
        return new VmOptions(newMemoryBytes, stackBytes, pedagogicalMode,
                consoleLimitBytes, maxCallDepth, quarantineBlocks, registerFileBytes, seed);
    }

    /**
     * Returns these options with replaced stack segment size.
     *
     * @param newStackBytes replacement stack segment size
     * @return replacement options
     */
    public VmOptions withStackBytes(int newStackBytes) {
        return new VmOptions(memoryBytes, newStackBytes, pedagogicalMode,
                consoleLimitBytes, maxCallDepth, quarantineBlocks, registerFileBytes, seed);
    }

    /**
     * Returns these options with replaced pedagogical policy.
     *
     * @param newPedagogicalMode replacement pedagogical policy
     * @return replacement options
     */
    public VmOptions withPedagogicalMode(boolean newPedagogicalMode) {
        return new VmOptions(memoryBytes, stackBytes, newPedagogicalMode,
                consoleLimitBytes, maxCallDepth, quarantineBlocks, registerFileBytes, seed);
    }

    /**
     * Returns these options with replaced console retention limit.
     *
     * @param newConsoleLimitBytes replacement console retention limit
     * @return replacement options
     */
    public VmOptions withConsoleLimitBytes(int newConsoleLimitBytes) {
        return new VmOptions(memoryBytes, stackBytes, pedagogicalMode,
                newConsoleLimitBytes, maxCallDepth, quarantineBlocks, registerFileBytes, seed);
    }

    /**
     * Returns these options with replaced maximum call depth.
     *
     * @param newMaxCallDepth replacement maximum call depth
     * @return replacement options
     */
    public VmOptions withMaxCallDepth(int newMaxCallDepth) {
        return new VmOptions(memoryBytes, stackBytes, pedagogicalMode,
                consoleLimitBytes, newMaxCallDepth, quarantineBlocks, registerFileBytes, seed);
    }

    /**
     * Returns these options with replaced heap quarantine length.
     *
     * @param newQuarantineBlocks replacement heap quarantine length
     * @return replacement options
     */
    public VmOptions withQuarantineBlocks(int newQuarantineBlocks) {
        return new VmOptions(memoryBytes, stackBytes, pedagogicalMode,
                consoleLimitBytes, maxCallDepth, newQuarantineBlocks, registerFileBytes, seed);
    }

    /**
     * Returns these options with a replaced register-file size.
     *
     * @param newRegisterFileBytes replacement register-file size in bytes
     * @return replacement options
     */
    public VmOptions withRegisterFileBytes(int newRegisterFileBytes) {
        return new VmOptions(memoryBytes, stackBytes, pedagogicalMode,
                consoleLimitBytes, maxCallDepth, quarantineBlocks, newRegisterFileBytes, seed);
    }

    /**
     * Returns these options with a replaced generator seed.
     *
     * @param newSeed the new generator seed
     * @return replacement options
     */
    public VmOptions withSeed(long newSeed) {
        return new VmOptions(memoryBytes, stackBytes, pedagogicalMode,
                consoleLimitBytes, maxCallDepth, quarantineBlocks, registerFileBytes, newSeed);
    }
}

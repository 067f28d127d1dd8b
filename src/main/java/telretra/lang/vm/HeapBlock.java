/*
 * Tracks one heap allocation. Its number, position, size, allocation site and ownership never
 * change; the freed flag and free site change only through markFreed.
 */
package telretra.lang.vm;

import telretra.lang.source.Span;

/** One heap allocation, live or freed, as {@link VmMemory} tracks it. */
public final class HeapBlock {
    private final int id;
    private final int address;
    private final int size;
    private final Span allocationSite;
    private final boolean runtimeOwned;
    /**
     * Starts false; nothing here clears it once it is set.
     */
    private boolean freed;
    /**
     * Span.NONE marks the absence of a free site until markFreed replaces it.
     */
    private Span freeSite = Span.NONE;

    /**
     * @param id             the block's number, counting from 1 in allocation order
     * @param address        the first payload byte
     * @param size           the payload size in bytes
     * @param allocationSite where the program allocated it
     * @param runtimeOwned   whether the runtime owns it, so the program may not free it
     */
    public HeapBlock(int id, int address, int size, Span allocationSite, boolean runtimeOwned) {
        this.id = id;
        this.address = address;
        this.size = size;
        this.allocationSite = allocationSite;
        this.runtimeOwned = runtimeOwned;
    }

    public int id() {
        return id;
    }

    public int address() {
        return address;
    }

    public int size() {
        return size;
    }

    /** The address one past the last payload byte. */
    public int end() {
        // A block at address 4096 with size 16 ends at 4112.
        return address + size;
    }

    public Span allocationSite() {
        return allocationSite;
    }

    public boolean isRuntimeOwned() {
        return runtimeOwned;
    }

    public boolean isFreed() {
        return freed;
    }

    /** Where the block was freed, or {@link Span#NONE} while it is live. */
    public Span freeSite() {
        return freeSite;
    }

    /** Marks the block freed at {@code site}. */
    public void markFreed(Span site) {
        // Both fields change together; a second call overwrites the earlier site.
        this.freed = true;
        this.freeSite = site;
    }
}

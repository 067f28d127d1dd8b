/*
 * Maps a raw VM address to a PointerTarget that says what it points into: nothing, a function, a
 * constant literal, a global, a heap block or a stack local. The factory takes a snapshot of the
 * call stack as a list of declared locals, sorted by absolute start address. Resolution tests
 * these kinds in a fixed order, then tries address minus one so that one-past-the-end pointers
 * still name their object. One binary search serves both the constant table and the locals.
 */
package telretra.lang.vm.debug;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntToLongFunction;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.FrameRegion;
import telretra.lang.bytecode.FunctionAddress;
import telretra.lang.vm.FrameView;
import telretra.lang.vm.HeapBlock;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmMemory;

/**
 * A point-in-time resolver for raw addresses, built from the VM's constants, globals, frame
 * regions and heap.
 */
public final class PointerTargets {

    /**
     * Shared result for addresses outside every known region, with an empty name and function and
     * a zero index and offset.
     */
    private static final PointerTarget INVALID =
            new PointerTarget(PointerTarget.Kind.INVALID, "", "", 0, 0);

    private final BytecodeProgram program;
    private final VmMemory memory;
    /**
     * Sorted ascending by start so that floor can search it, and fixed for the life of this
     * resolver.
     */
    private final List<Local> locals;

    /**
     * The start is absolute, the frame pointer plus the region offset, and the depth counts the
     * non-internal frames that follow this one in the frame list.
     */
    @RecordInfo({"start", "size", "name", "function", "depth"})
    private record Local(long start, int size, String name, String function, int depth) {}

    private PointerTargets(BytecodeProgram program, VmMemory memory, List<Local> locals) {
        this.program = program;
        this.memory = memory;
        this.locals = locals;
    }

    /** Builds a resolver from the VM's current call stack. */
    public static PointerTargets of(VirtualMachine vm) {
        BytecodeProgram program = vm.program();
        List<FrameView> frames = vm.frames();
        List<Local> locals = new ArrayList<>();
        int depth = 0;
        // Frames are walked from last to first, so the last non-internal frame gets depth 0 and
        // each earlier one gets one more.
        for (int i = frames.size() - 1; i >= 0; i--) {
            FrameView frame = frames.get(i);
            // Internal frames are skipped and do not count towards the depth.
            if (frame.name().startsWith("__telretra_")) {
                continue;
            }
            for (FrameRegion region : program.function(frame.function()).frameRegions()) {
                // Regions without a declaration are left out, so addresses inside them do not
                // resolve as locals.
                if (!region.declaration().isNone()) {
                    locals.add(new Local(frame.framePointer() + region.offset(), region.size(),
                            region.name(), frame.name(), depth));
                }
            }
            depth += 1;
        }
        locals.sort(Comparator.comparingLong(Local::start));
        return new PointerTargets(program, vm.memory(), RuntimeCompat.listCopyOf(locals));
    }

    /** Resolves the address. */
    public PointerTarget resolve(long address) {
        if (address == 0) {
            return PointerTarget.NONE;
        }
        // A non-negative index means the address encodes a function, and this check runs before
        // the memory bounds check.
        int function = FunctionAddress.indexOf(address, program.functions().size());
        if (function >= 0) {
            return new PointerTarget(PointerTarget.Kind.FUNCTION,
                    playerName(program.function(function).name()), "", 0, 0);
        }
        // An address equal to memory.size() passes this check, so it can still resolve as one past
        // the end of the last object.
        if (address < VmMemory.PAGE_SIZE || address > memory.size()) {
            return INVALID;
        }
        PointerTarget heap = heap(address);
        if (heap != null) {
            return heap;
        }
        PointerTarget inside = inside(address);
        if (inside != null) {
            return inside;
        }
        // An address one past the end of an object still resolves to that object.
        PointerTarget past = inside(address - 1);
        return past == null ? INVALID
                : new PointerTarget(past.kind(), past.name(), past.function(), past.index(),
                past.offset() + 1);
    }

    private static String playerName(String name) {
        return name.startsWith("__telretra_trampoline.")
                ? name.substring("__telretra_trampoline.".length()) : name;
    }

    private @Nullable PointerTarget heap(long address) {
        if (address < memory.heapStart() || address >= memory.heapEnd()) {
            return null;
        }
        // The block returned may not contain the address, so its bounds are checked again here,
        // and block.end() itself is accepted.
        HeapBlock block = memory.blockNear((int) address);
        if (block == null || address < block.address() || address > block.end()) {
            return null;
        }
        // Runtime-owned blocks report LIBRARY even when freed, and the index field carries the
        // block id.
        PointerTarget.Kind kind = block.isRuntimeOwned()
                ? PointerTarget.Kind.LIBRARY
                : block.isFreed() ? PointerTarget.Kind.FREED : PointerTarget.Kind.HEAP;
        return new PointerTarget(kind, "", "", block.id(), (int) (address - block.address()));
    }

    private @Nullable PointerTarget inside(long address) {
        // Constants lie below dataStart. For example, a constant at 100 of size 8 yields offset 7
        // for address 107 and null for 108.
        if (address < memory.dataStart()) {
            int index = floor(program.constants().size(), memory::constantAddress, address);
            long offset = index < 0 ? -1 : address - memory.constantAddress(index);
            return offset < 0 || offset >= program.constants().get(index).size()
                    ? null
                    : new PointerTarget(PointerTarget.Kind.LITERAL, "", "", 0, (int) offset);
        }
        if (address < memory.heapStart()) {
            // Globals lie between dataStart and heapStart, and an offset at or past the global's
            // size is rejected.
            VmMemory.GlobalOffset global = memory.globalAt(address);
            return global == null || global.offset() >= global.global().size()
                    ? null
                    : new PointerTarget(PointerTarget.Kind.GLOBAL, global.global().name(), "",
                    0, (int) global.offset());
        }
        // Everything else is searched among the locals, and the index field of the result carries
        // the frame depth.
        int index = floor(locals.size(), i -> locals.get(i).start(), address);
        if (index < 0 || address - locals.get(index).start() >= locals.get(index).size()) {
            return null;
        }
        Local local = locals.get(index);
        return new PointerTarget(PointerTarget.Kind.LOCAL, local.name(), local.function(),
                local.depth(), (int) (address - local.start()));
    }

    /** Index of the last start not above the address, or -1. */
    private static int floor(int size, IntToLongFunction starts, long address) {
        // For example, with starts 10, 20 and 30, address 25 returns 1 and address 5 returns -1.
        // The starts must be sorted ascending.
        int low = 0;
        int high = size - 1;
        int result = -1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even if low + high exceeds the int
            // range.
            int middle = (low + high) >>> 1;
            if (starts.applyAsLong(middle) <= address) {
                result = middle;
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        return result;
    }
}

/*
 * Models a single flat byte array as the VM's address space. The layout is a null page, read-only
 * literals, globals from dataStart, a heap up to heapEnd, one guard page, then the stack from
 * stackStart to size. In pedagogical mode a parallel shadow array records per-byte state, and
 * every checkLoad, checkStore and copy check reads it. A failed check stores fault fields that
 * faultDiagnostic later turns into a diagnostic, using heap blocks, live frames and returned
 * frames to name the object. Heap blocks come from a first-fit free list, sit between red zones
 * and pass through a bounded quarantine before their bytes are reused. writeState and readState
 * serialise all of this, and applyState installs a fully validated RestoredState.
 */
package telretra.lang.vm;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;

import telretra.compat.ByteView;
import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.ConstantEntry;
import telretra.lang.bytecode.FrameRegion;
import telretra.lang.bytecode.FunctionInfo;
import telretra.lang.bytecode.GlobalInfo;
import telretra.lang.diag.Diagnostic;
import telretra.lang.diag.DiagnosticCode;
import telretra.lang.diag.DiagnosticNote;
import telretra.lang.source.Span;

/** The VM's byte-addressable memory, with shadow bytes enabled in pedagogical mode. */
public final class VmMemory {
	public static final int PAGE_SIZE = 4096;
	public static final int RED_ZONE_BYTES = 16;

	/**
	 * Little-endian views that read and write 2, 4 or 8 bytes at any byte offset of a byte array.
	 */
	private static final ByteView INT16 = RuntimeCompat.byteArrayViewVarHandle(short[].class, ByteOrder.LITTLE_ENDIAN);
	private static final ByteView INT32 = RuntimeCompat.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
	private static final ByteView INT64 = RuntimeCompat.byteArrayViewVarHandle(long[].class, ByteOrder.LITTLE_ENDIAN);
	/**
	 * The shadow views reuse the same accessors on the shadow array, so one wide read covers the
	 * shadow bytes of a whole access.
	 */
	private static final ByteView SHADOW16 = INT16;
	private static final ByteView SHADOW32 = INT32;
	private static final ByteView SHADOW64 = INT64;

	/**
	 * Each constant repeats one byte pattern in every lane. checkLoad compares a whole shadow word
	 * against the ALL_INITIALISED pattern, and checkStore masks it with the NOT_WRITABLE pattern.
	 */
	private static final short ALL_INITIALISED_16 = (short) 0x0101;
	private static final int ALL_INITIALISED_32 = 0x01010101;
	private static final long ALL_INITIALISED_64 = 0x0101010101010101L;
	private static final short NOT_WRITABLE_16 = (short) 0xFEFE;
	private static final int NOT_WRITABLE_32 = 0xFEFEFEFE;
	private static final long NOT_WRITABLE_64 = 0xFEFEFEFEFEFEFEFEL;

	private static final byte UNINITIALISED = ShadowState.UNINITIALISED.code();
	private static final byte INITIALISED = ShadowState.INITIALISED.code();
	private static final byte RED_ZONE = ShadowState.RED_ZONE.code();
	private static final byte QUARANTINED = ShadowState.QUARANTINED.code();
	private static final byte UNMAPPED = ShadowState.UNMAPPED.code();

	/**
	 * Raw memory contents; index equals VM address.
	 */
	private final byte[] bytes;
	/**
	 * One state byte per memory byte. It is only maintained when pedagogical is true, and
	 * otherwise stays as initialise left it.
	 */
	private final byte[] shadow;
	private final int size, quarantineLimit;
	private final boolean pedagogical;
	private final List<FunctionInfo> functions;
	/**
	 * Start addresses in program order. Both arrays ascend because the constructor's cursor only
	 * moves forward, which globalAt's binary search relies on.
	 */
	private final int[] constantAddresses, globalAddresses;
	private final List<GlobalInfo> globals;
	private final int dataStart, heapStart, heapEnd, stackStart;

	/**
	 * Heap blocks keyed by user address, the first byte after the leading red zone. Freed blocks
	 * stay here until release removes them.
	 */
	private final TreeMap<Integer, HeapBlock> blocks = new TreeMap<>();
	/**
	 * Freed blocks in free order, capped at quarantineLimit entries so their bytes keep the
	 * QUARANTINED state for a while.
	 */
	private final ArrayDeque<HeapBlock> quarantine = new ArrayDeque<>();
	/**
	 * Free heap ranges mapping base to length. They never overlap, and release merges touching
	 * neighbours.
	 */
	private final TreeMap<Integer, Integer> freeRanges = new TreeMap<>();
	private int nextBlockId = 1;
	private long liveHeapBytes;
	private long peakHeapBytes;
	/**
	 * Flat triples of frame base, frame size and function index for entered frames, with room for
	 * 16 frames at first.
	 */
	private int[] liveFrames = new int[16 * 3];
	private int liveFrameCount;
	/**
	 * Frames that have returned, keyed by base, so describeStack can name the function whose dead
	 * frame was touched.
	 */
	private final TreeMap<Integer, ReturnedFrame> returnedFrames = new TreeMap<>();

	/**
	 * Details of the most recent failed check, read back by faultCode and faultDiagnostic.
	 */
	private DiagnosticCode faultCode = DiagnosticCode.INVALID_ADDRESS;
	private long faultAddress;
	private int faultSize, faultByte;

	/** End of the static image: the null page, then literals and globals with their alignment padding. */
	public static long staticBytes(BytecodeProgram program) {
		// The same walk as the constructor: each constant is aligned then appended, the global
		// area starts on a 16-byte boundary and the end is aligned to 16. For example, one 5-byte
		// constant gives 4101, rounded to 4112; then one 12-byte global with alignment 8 ends at
		// 4124, rounded to 4128.
		long end = PAGE_SIZE;
		for (ConstantEntry constant : program.constants()) end = align(end, constant.alignment()) + constant.size();
		end = align(end, 16);
		for (var global : program.globals()) end = align(end, global.alignment()) + global.size();
		return align(end, 16);
	}

	/** Stack bytes a frame takes: its size rounded up to 16 plus one red zone. Empty frames take none. */
	public static int frameFootprint(int frameBytes) {
		// For example, 20 bytes rounds to 32, plus the 16-byte red zone gives 48.
		return frameBytes == 0 ? 0 : (((frameBytes + 15) & ~15) + RED_ZONE_BYTES);
	}

	/**
	 * Builds and initialises memory for a program, rejecting layouts whose static image runs past
	 * the heap end.
	 */
	public static VmMemory create(BytecodeProgram program, VmOptions options) {
		long staticEnd = staticBytes(program);
		// The heap must end one page below the stack, which leaves an unmapped guard page between
		// them.
		long heapEnd = options.memoryBytes() - options.stackBytes() - PAGE_SIZE;
		if (staticEnd > heapEnd) throw new IllegalArgumentException(
			"Static data of " + staticEnd + " bytes does not fit in " + options.memoryBytes());
		VmMemory memory = new VmMemory(program, options);
		memory.initialise(program);
		return memory;
	}

	private VmMemory(BytecodeProgram program, VmOptions options) {
		size = options.memoryBytes();
		pedagogical = options.pedagogicalMode();
		quarantineLimit = options.quarantineBlocks();
		functions = program.functions();
		bytes = new byte[size];
		shadow = new byte[size];
		List<ConstantEntry> constants = program.constants();
		globals = program.globals();
		constantAddresses = new int[constants.size()];
		globalAddresses = new int[globals.size()];
		long cursor = PAGE_SIZE;
		for (int i = 0; i < constants.size(); i++) {
			ConstantEntry constant = constants.get(i);
			cursor = align(cursor, constant.alignment());
			// Addresses are clamped to Integer.MAX_VALUE so the cast cannot wrap; create has
			// already rejected images that do not fit.
			constantAddresses[i] = (int) Math.min(cursor, Integer.MAX_VALUE);
			cursor += constant.size();
		}
		cursor = align(cursor, 16);
		dataStart = (int) Math.min(cursor, Integer.MAX_VALUE);
		for (int i = 0; i < globals.size(); i++) {
			GlobalInfo global = globals.get(i);
			cursor = align(cursor, global.alignment());
			globalAddresses[i] = (int) Math.min(cursor, Integer.MAX_VALUE);
			cursor += global.size();
		}
		cursor = align(cursor, 16);
		heapStart = (int) Math.min(cursor, Integer.MAX_VALUE);
		stackStart = size - options.stackBytes();
		// The page between heapEnd and stackStart belongs to neither heap nor stack.
		heapEnd = stackStart - PAGE_SIZE;
	}

	private void initialise(BytecodeProgram program) {
		// Everything starts unmapped. Only the static image is marked initialised, and heap and
		// stack bytes gain states when allocate or enterFrame runs.
		Arrays.fill(shadow, UNMAPPED);
		Arrays.fill(shadow, PAGE_SIZE, heapStart, INITIALISED);
		List<ConstantEntry> constants = program.constants();
		for (int i = 0; i < constants.size(); i++)
			constants.get(i).copyTo(bytes, constantAddresses[i]);
		for (int i = 0; i < globals.size(); i++)
			globals.get(i).copyInitialBytesTo(bytes, globalAddresses[i]);
		// The whole heap starts as one free range; an empty or inverted heap leaves the free list
		// empty, so every allocation fails.
		if (heapEnd > heapStart) freeRanges.put(heapStart, heapEnd - heapStart);
	}

	private static long align(long value, int alignment) {
		// Rounds up to a power-of-two alignment by adding alignment minus one and clearing the low
		// bits: align(4101, 16) is 4116 with the low four bits cleared, giving 4112.
		return (value + alignment - 1L) & -(long) alignment;
	}

	public int size() {
		return size;
	}

	public boolean isPedagogical() {
		return pedagogical;
	}

	public int dataStart() {
		return dataStart;
	}

	public int heapStart() {
		return heapStart;
	}

	public int heapEnd() {
		return heapEnd;
	}

	public int stackStart() {
		return stackStart;
	}

	public int constantAddress(int index) {
		return constantAddresses[index];
	}

	public int globalAddress(int index) {
		return globalAddresses[index];
	}

	/**
	 * A global found by globalAt, its index, and the distance of the checked address from its
	 * start.
	 */
	@RecordInfo({"index", "global", "offset"})
	public record GlobalOffset(int index, GlobalInfo global, long offset) {}

	/** Find the static object whose start has the greatest address not after the checked address. */
	public @Nullable GlobalOffset globalAt(long address) {
		if (address < dataStart) return null;
		int found = -1;
		for (int low = 0, high = globalAddresses.length - 1; low <= high; ) {
			int middle = (low + high) >>> 1;
			if (globalAddresses[middle] <= address) {
				found = middle;
				low = middle + 1;
			} else high = middle - 1;
		}
		return found < 0 ? null : new GlobalOffset(found, globals.get(found), address - globalAddresses[found]);
	}

	public byte getByte(int address) {
		return bytes[address];
	}

	public short getShort(int address) {
		return INT16.getS(bytes, address);
	}

	public int getInt(int address) {
		return INT32.getI(bytes, address);
	}

	public long getLong(int address) {
		return INT64.getJ(bytes, address);
	}

	public void putByte(int address, byte value) {
		bytes[address] = value;
	}

	public void putShort(int address, short value) {
		INT16.setS(bytes, address, value);
	}

	public void putInt(int address, int value) {
		INT32.setI(bytes, address, value);
	}

	public void putLong(int address, long value) {
		INT64.setJ(bytes, address, value);
	}

	public byte[] copyOut(int address, int length) {
		return Arrays.copyOfRange(bytes, address, address + length);
	}

	public void copyIn(int address, byte[] source, int sourceOffset, int length) {
		System.arraycopy(source, sourceOffset, bytes, address, length);
	}

	public ShadowState shadowAt(int address) {
		return ShadowState.fromCode(shadow[address]);
	}

	/**
	 * Returns false and records a fault instead of throwing. Bounds are tested with long
	 * arithmetic so that negative or huge addresses are also caught. Outside pedagogical mode only
	 * the range is checked.
	 */
	public boolean checkLoad(long address, int width) {
		if (address < PAGE_SIZE || address > size - width) return failOutside(address, width);
		if (!pedagogical) return true;
		// The mask test treats width as a power of two, so it is zero only when the address is a
		// multiple of width.
		if ((address & (width - 1)) != 0) return fail(DiagnosticCode.MISALIGNED_ACCESS, address, width, (int) address);
		int offset = (int) address;
		// Any width other than 1, 2 or 4 is checked as 8 bytes. The fast path needs every shadow
		// byte to be initialised, and the slow path finds and reports the first one that is not.
		boolean clean = switch (width) {
			case 1 -> shadow[offset] == INITIALISED;
			case 2 -> SHADOW16.getS(shadow, offset) == ALL_INITIALISED_16;
			case 4 -> SHADOW32.getI(shadow, offset) == ALL_INITIALISED_32;
			default -> SHADOW64.getJ(shadow, offset) == ALL_INITIALISED_64;
		};
		return clean || classifyFirst(address, width, true);
	}

	/**
	 * Validates a store and, in pedagogical mode, marks the stored bytes initialised, so the check
	 * must run only right before the write it guards.
	 */
	public boolean checkStore(long address, int width) {
		if (address < PAGE_SIZE || address > size - width) return failOutside(address, width);
		// The literal area below dataStart is read-only even outside pedagogical mode, and writes
		// there are reported as heap out of bounds.
		if (address < dataStart) return fail(DiagnosticCode.HEAP_OUT_OF_BOUNDS, address, width, (int) address);
		if (!pedagogical) return true;
		if ((address & (width - 1)) != 0) return fail(DiagnosticCode.MISALIGNED_ACCESS, address, width, (int) address);
		int offset = (int) address;
		switch (width) {
			case 1 -> {
				// A store may overwrite uninitialised bytes as well as initialised ones. Any state
				// ordered above INITIALISED, such as red zone, quarantine or unmapped, rejects it.
				if (shadow[offset] > INITIALISED) return classifyFirst(address, width, false);
				shadow[offset] = INITIALISED;
			}
			case 2 -> {
				if ((SHADOW16.getS(shadow, offset) & NOT_WRITABLE_16) != 0)
					return classifyFirst(address, width, false);
				SHADOW16.setS(shadow, offset, ALL_INITIALISED_16);
			}
			case 4 -> {
				if ((SHADOW32.getI(shadow, offset) & NOT_WRITABLE_32) != 0)
					return classifyFirst(address, width, false);
				SHADOW32.setI(shadow, offset, ALL_INITIALISED_32);
			}
			default -> {
				if ((SHADOW64.getJ(shadow, offset) & NOT_WRITABLE_64) != 0)
					return classifyFirst(address, width, false);
				SHADOW64.setJ(shadow, offset, ALL_INITIALISED_64);
			}
		}
		return true;
	}

	/** After a word-wide shadow check failed, classify the first offending byte. */
	private boolean classifyFirst(long address, int width, boolean load) {
		int offset = (int) address;
		for (int i = 0; i < width; i++) {
			byte bits = shadow[offset + i];
			if (load ? bits != INITIALISED : bits > INITIALISED) return classify(address, width, offset + i);
		}
		throw new IllegalStateException("Word check rejected clean shadow bytes at " + address);
	}

	/**
	 * A zero-length copy passes before any bounds test, even at address 0. The source rule allows
	 * uninitialised bytes, because copyWithin carries their shadow state to the target.
	 */
	public boolean checkCopySource(long address, int length) {
		if (length == 0) return true;
		if (length < 0 || address < PAGE_SIZE || address > size - length)
			return failOutside(address, length);
		if (!pedagogical) return true;
		int offset = (int) address;
		for (int i = 0; i < length; i++)
			if (shadow[offset + i] > INITIALISED) return classify(address, length, offset + i);
		return true;
	}

	/**
	 * The target rule mirrors checkStore, but the shadow is not marked here; copyWithin copies the
	 * source's shadow bytes over the target.
	 */
	public boolean checkCopyTarget(long address, int length) {
		if (length == 0) return true;
		if (length < 0 || address < PAGE_SIZE || address > size - length)
			return failOutside(address, length);
		if (address < dataStart) return fail(DiagnosticCode.HEAP_OUT_OF_BOUNDS, address, length, (int) address);
		if (!pedagogical) return true;
		int offset = (int) address;
		for (int i = 0; i < length; i++)
			if (shadow[offset + i] > INITIALISED) return classify(address, length, offset + i);
		return true;
	}

	public void copyWithin(int target, int source, int length) {
		System.arraycopy(bytes, source, bytes, target, length);
		// Copying the shadow keeps initialisation state with the data, so an uninitialised source
		// byte stays uninitialised at the target.
		if (pedagogical) System.arraycopy(shadow, source, shadow, target, length);
	}

	public void fill(int address, int length, byte value) {
		Arrays.fill(bytes, address, address + length, value);
		markInitialised(address, length);
	}

	public void markInitialised(int address, int length) {
		if (pedagogical) Arrays.fill(shadow, address, address + length, INITIALISED);
	}

	/**
	 * Addresses inside the null page count as null dereferences; negative addresses or those past
	 * the end are invalid. Neither case records a faulting byte.
	 */
	private boolean failOutside(long address, int width) {
		return address >= 0 && address < PAGE_SIZE
			? fail(DiagnosticCode.NULL_DEREFERENCE, address, width, 0)
			: fail(DiagnosticCode.INVALID_ADDRESS, address, width, 0);
	}

	private boolean fail(DiagnosticCode code, long address, int width, int byteAddress) {
		faultCode = code;
		faultAddress = address;
		faultSize = width;
		faultByte = byteAddress;
		return false;
	}

	/**
	 * Maps the offending byte's shadow state to a code. Quarantine means use after free, either a
	 * freed block or a returned frame. Other unwritable bytes at or above heapEnd, including the
	 * guard page, count as stack overflow of bounds, and lower ones as heap.
	 */
	private boolean classify(long address, int width, int byteAddress) {
		byte state = shadow[byteAddress];
		DiagnosticCode code;
		if (state == QUARANTINED) code = DiagnosticCode.USE_AFTER_FREE;
		else if (state == UNINITIALISED) code = DiagnosticCode.UNINITIALIZED_READ;
		else if (byteAddress >= heapEnd) code = DiagnosticCode.STACK_OUT_OF_BOUNDS;
		else code = DiagnosticCode.HEAP_OUT_OF_BOUNDS;
		return fail(code, address, width, byteAddress);
	}

	public DiagnosticCode faultCode() {
		return faultCode;
	}

	/**
	 * Builds the diagnostic from the recorded fault, adding the object and notes by the segment
	 * that holds the faulting byte.
	 */
	public Diagnostic faultDiagnostic(Span span) {
		Diagnostic diagnostic = Diagnostic.of(faultCode, span,
			"address", faultAddress, "size", faultSize);
		if (faultCode == DiagnosticCode.USE_AFTER_FREE)
			diagnostic = diagnostic.withArgument("kind", faultByte < heapEnd ? "freed" : "returned");
		if (faultCode == DiagnosticCode.NULL_DEREFERENCE || faultCode == DiagnosticCode.INVALID_ADDRESS
			|| faultCode == DiagnosticCode.MISALIGNED_ACCESS) return diagnostic;
		if (faultByte < dataStart)
			return diagnostic.withArgument("object", "rodata").withArgument("segment", "rodata");
		if (faultByte < heapStart) return diagnostic;
		if (faultByte < heapEnd) {
			HeapBlock block = blockNear(faultByte);
			if (faultCode != DiagnosticCode.HEAP_OUT_OF_BOUNDS) return describeHeap(diagnostic, block);
			// Global lookup is only attempted while no heap block has ever been allocated.
			GlobalOffset global = nextBlockId == 1 ? globalAt(faultByte) : null;
			return global == null
				? describeHeap(diagnostic.withArgument("segment", "heap"), block)
				: describeGlobal(diagnostic.withArgument("segment", "static"), global);
		}
		return describeStack(diagnostic, faultByte);
	}

	private Diagnostic describeGlobal(Diagnostic diagnostic, GlobalOffset global) {
		String name = declaredName(global.global().name());
		if (name == null) return diagnostic;
		// start is the global's first byte, so the note's offset is measured from the accessed
		// address rather than the faulting byte.
		long start = faultByte - global.offset();
		return diagnostic.withArgument("object", name).withArgument("offset", global.offset())
			.withNote(new DiagnosticNote("declared_here", global.global().declaration(),
				Notes.arguments("name", name, "type", global.global().typeSpelling(),
					"width", faultSize, "offset", faultAddress - start)));
	}

	/**
	 * Takes the last dot-separated part that is not empty and does not start with a digit: "a.b.2"
	 * gives "b". A part spelled "literal", or no such part, yields null and suppresses the object
	 * name.
	 */
	private static @Nullable String declaredName(String mangled) {
		String[] parts = mangled.split("\\.", -1);
		for (int i = parts.length - 1; i >= 0; i--)
			if (!parts[i].isEmpty() && !Character.isDigit(parts[i].charAt(0)))
				return parts[i].equals("literal") ? null : parts[i];
		return null;
	}

	private Diagnostic describeHeap(Diagnostic diagnostic, @Nullable HeapBlock block) {
		if (block == null) return diagnostic;
		// The object offset uses the faulting byte, while the note's offset uses the access start;
		// they differ when the access begins before the offending byte.
		Diagnostic described = diagnostic.withArgument("object", "block #" + block.id())
			.withArgument("blockSize", block.size())
			.withArgument("offset", (long) faultByte - block.address())
			.withNote(new DiagnosticNote("allocated_here", block.allocationSite(),
				Notes.arguments("size", block.size(), "width", faultSize,
					"offset", faultAddress - block.address())));
		if (block.isFreed()) described = described.withNote(
			DiagnosticNote.of("freed_here", block.freeSite()));
		return described;
	}

	private Diagnostic describeStack(Diagnostic diagnostic, int address) {
		// Newest live frames are searched first, and the first frame containing the address is
		// described.
		for (int i = liveFrameCount - 1; i >= 0; i--) {
			int frameBase = liveFrames[3 * i], frameSize = liveFrames[3 * i + 1];
			if (address < frameBase || address >= frameBase + frameSize) continue;
			FunctionInfo function = functions.get(liveFrames[3 * i + 2]);
			Diagnostic described = diagnostic.withArgument("function", function.name());
			FrameRegion region = nearestRegion(function, address - frameBase);
			if (region == null) return described;
			return described.withArgument("object", region.name())
				.withArgument("offset", (long) address - frameBase - region.offset())
				.withNote(new DiagnosticNote("declared_here", region.declaration(),
					Notes.arguments("name", region.name(), "type", region.typeSpelling(),
						"width", faultSize,
						"offset", faultAddress - frameBase - region.offset())));
		}
		// Only the returned frame starting at or below the address is tested, which works because
		// enterFrame trims or drops returned frames that a new frame overlaps, keeping them
		// disjoint.
		Map.Entry<Integer, ReturnedFrame> entry = returnedFrames.floorEntry(address);
		if (entry != null && address < entry.getKey() + entry.getValue().frameSize()) {
			ReturnedFrame frame = entry.getValue();
			String name = functions.get(frame.function()).name();
			return diagnostic.withArgument("function", name).withNote(new DiagnosticNote(
				"returned_here", frame.returnSite(), Notes.arguments("name", name)));
		}
		return diagnostic;
	}

	/**
	 * Returns the region containing the offset, or else the closest one; ties keep the earlier
	 * region. With regions [8,16) and [24,32) and offset 20, the distances are 5 and 4, so the
	 * second region wins.
	 */
	private static @Nullable FrameRegion nearestRegion(FunctionInfo function, int offset) {
		FrameRegion best = null;
		int bestDistance = Integer.MAX_VALUE;
		for (FrameRegion region : function.frameRegions()) {
			int distance;
			if (offset < region.offset()) distance = region.offset() - offset;
			else if (offset < region.end()) return region;
			else distance = offset - region.end() + 1;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = region;
			}
		}
		return best;
	}

	public long allocate(int size, Span site) {
		return allocate(size, site, false);
	}

	/**
	 * Runtime-owned cells cannot be freed, reallocated or sized by the program, and liveBlocks
	 * hides them.
	 */
	public long allocateRuntimeCell(int size) {
		return allocate(size, Span.NONE, true);
	}

	/**
	 * Returns 0 on failure, as C allocators return null. For size 10 the request is 32 red-zone
	 * bytes plus 16, so 48; the result is base plus 16.
	 */
	private long allocate(int size, Span site, boolean runtimeOwned) {
		if (size < 0) return 0;
		long requested = 2L * RED_ZONE_BYTES + align(size, 16);
		if (requested > Integer.MAX_VALUE) return 0;
		int result = takeFreeRange((int) requested);
		if (result < 0) return 0;
		int address = result + RED_ZONE_BYTES;
		HeapBlock block = new HeapBlock(nextBlockId++, address, size, site, runtimeOwned);
		blocks.put(address, block);
		liveHeapBytes += requested;
		peakHeapBytes = Math.max(peakHeapBytes, liveHeapBytes);
		if (pedagogical) {
			// The whole span becomes red zone first, then only the requested bytes become
			// uninitialised, so the padding after a 10-byte block (bytes 10 to 15) stays red zone
			// and catches small overruns.
			Arrays.fill(shadow, result, result + (int) requested, RED_ZONE);
			Arrays.fill(shadow, address, address + size, UNINITIALISED);
		}
		return address;
	}

	/**
	 * Outcome of free: FREED also covers freeing address 0.
	 */
	public enum FreeResult { FREED, DOUBLE_FREE, INVALID }

	public FreeResult free(long address, Span site) {
		if (address == 0L) return FreeResult.FREED;
		if (address < heapStart || address >= heapEnd) return FreeResult.INVALID;
		HeapBlock block = blocks.get((int) address);
		if (block == null || block.isRuntimeOwned()) return FreeResult.INVALID;
		if (block.isFreed()) return FreeResult.DOUBLE_FREE;
		block.markFreed(site);
		// Only the rounded body is quarantined; the red zones keep their state, so accesses just
		// outside a freed block still read as out of bounds.
		if (pedagogical) Arrays.fill(shadow, block.address(),
			block.address() + (int) align(block.size(), 16), QUARANTINED);
		quarantine.addLast(block);
		while (quarantine.size() > quarantineLimit) release(quarantine.removeFirst());
		return FreeResult.FREED;
	}

	/** Allocate before releasing the old block, following C's null-on-failure realloc contract. */
	public long reallocate(long address, int newSize, Span site) {
		// Returns -1 for a pointer that names no live program block, 0 when the new allocation
		// fails (the old block stays intact), and otherwise the new address.
		if (address == 0L) return allocate(newSize, site);
		HeapBlock block = address < heapStart || address >= heapEnd
			? null : blocks.get((int) address);
		if (block == null || block.isFreed() || block.isRuntimeOwned()) return -1L;
		long target = allocate(newSize, site);
		if (target == 0L) return 0L;
		int copySize = Math.min(block.size(), newSize);
		// The new block is a separate range, so the copy cannot overlap the old data, and it
		// carries the old shadow along.
		copyWithin((int) target, block.address(), copySize);
		free(address, site);
		return target;
	}

	public int blockSize(long address) {
		HeapBlock block = address < heapStart || address >= heapEnd
			? null : blocks.get((int) address);
		return block == null || block.isFreed() || block.isRuntimeOwned() ? -1 : block.size();
	}

	public List<HeapBlock> liveBlocks() {
		List<HeapBlock> live = new ArrayList<>();
		for (HeapBlock block : blocks.values())
			if (!block.isFreed() && !block.isRuntimeOwned()) live.add(block);
		return Collections.unmodifiableList(live);
	}

	public long peakHeapBytes() {
		return peakHeapBytes;
	}

	void restorePeakHeapBytes(long peak) {
		peakHeapBytes = peak;
	}

	/**
	 * Finds the block whose red-zone-padded span contains the address. The floor block is checked
	 * up to its trailing red zone, and the ceiling block from its leading red zone, so a byte just
	 * before a block still maps to it.
	 */
	public @Nullable HeapBlock blockNear(int address) {
		Map.Entry<Integer, HeapBlock> floor = blocks.floorEntry(address);
		if (floor != null) {
			HeapBlock block = floor.getValue();
			if (address < block.address() + align(block.size(), 16) + RED_ZONE_BYTES) return block;
		}
		Map.Entry<Integer, HeapBlock> ceiling = blocks.ceilingEntry(address);
		return ceiling != null && address >= ceiling.getValue().address() - RED_ZONE_BYTES
			? ceiling.getValue() : null;
	}

	/**
	 * First fit in ascending address order; the unused tail goes back to the free list as a new
	 * range.
	 */
	private int takeFreeRange(int requested) {
		int base = -1, size = 0;
		for (Map.Entry<Integer, Integer> range : freeRanges.entrySet())
			if (range.getValue() >= requested) {
				base = range.getKey();
				size = range.getValue();
				break;
			}
		if (base < 0) return -1;
		freeRanges.remove(base);
		if (size > requested) freeRanges.put(base + requested, size - requested);
		return base;
	}

	/**
	 * Returns a block's full red-zone-to-red-zone span to the free list, unmapping its shadow and
	 * merging with touching ranges. Freeing [4160,4208) between free ranges [4096,4160) and
	 * [4208,4400) leaves one range at 4096 of length 304.
	 */
	private void release(HeapBlock block) {
		int base = block.address() - RED_ZONE_BYTES;
		int total = 2 * RED_ZONE_BYTES + (int) align(block.size(), 16);
		blocks.remove(block.address());
		liveHeapBytes -= total;
		if (pedagogical) Arrays.fill(shadow, base, base + total, UNMAPPED);
		int end = base + total;
		Map.Entry<Integer, Integer> before = freeRanges.floorEntry(base);
		if (before != null && before.getKey() + before.getValue() == base) {
			base = before.getKey();
			freeRanges.remove(base);
		}
		Integer after = freeRanges.get(end);
		if (after != null) {
			freeRanges.remove(end);
			end += after;
		}
		freeRanges.put(base, end - base);
	}

	public void enterFrame(int base, int size, int function) {
		// Frame tracking happens only in pedagogical mode. Empty frames are never pushed, and
		// leaveFrame skips them the same way.
		if (!pedagogical || size == 0) return;
		// The whole frame starts as red zone, and each declared region is then uninitialised, so
		// gaps between locals trap.
		Arrays.fill(shadow, base, base + size, RED_ZONE);
		for (FrameRegion region : functions.get(function).frameRegions()) {
			int offset = base + region.offset();
			Arrays.fill(shadow, offset, offset + region.size(), UNINITIALISED);
		}
		// A returned frame that began below base but runs into the new frame is trimmed to end at
		// base. A returned frame at 1000 of size 64 becomes size 32 when a frame enters at 1032.
		Map.Entry<Integer, ReturnedFrame> below = returnedFrames.lowerEntry(base);
		if (below != null && below.getKey() + below.getValue().frameSize() > base) {
			ReturnedFrame dead = below.getValue();
			returnedFrames.put(below.getKey(), new ReturnedFrame(below.getKey(),
				base - below.getKey(), dead.function(), dead.returnSite()));
		}
		// Returned frames starting inside the new frame are forgotten, since their bytes are live
		// again.
		returnedFrames.subMap(base, true, base + size, false).clear();
		pushLiveFrame(base, size, function);
	}

	/**
	 * Pops the newest live frame record without comparing it to base, so frames must leave in the
	 * reverse order of entry.
	 */
	public void leaveFrame(int base, int size, int function, int returnPc) {
		if (!pedagogical || size == 0) return;
		Arrays.fill(shadow, base, base + size, QUARANTINED);
		returnedFrames.put(base, new ReturnedFrame(base, size, function,
			functions.get(function).spanAt(returnPc)));
		liveFrameCount--;
	}

	private void pushLiveFrame(int base, int size, int function) {
		int offset = 3 * liveFrameCount;
		// Grows by doubling when full, which needs a non-zero capacity.
		if (offset == liveFrames.length) liveFrames = Arrays.copyOf(liveFrames, liveFrames.length * 2);
		liveFrames[offset] = base;
		liveFrames[offset + 1] = size;
		liveFrames[offset + 2] = function;
		liveFrameCount++;
	}

	/** Writes memory, shadow, heap bookkeeping and frame records to a snapshot. */
	void writeState(DataOutput out) throws IOException {
		RunLength.write(bytes, out);
		RunLength.write(shadow, out);
		out.writeInt(nextBlockId);
		out.writeInt(blocks.size());
		for (HeapBlock block : blocks.values()) {
			out.writeInt(block.id());
			out.writeInt(block.address());
			out.writeInt(block.size());
			SnapshotCodec.writeSpan(block.allocationSite(), out);
			out.writeBoolean(block.isFreed());
			SnapshotCodec.writeSpan(block.freeSite(), out);
			out.writeBoolean(block.isRuntimeOwned());
		}
		out.writeInt(quarantine.size());
		for (HeapBlock block : quarantine) out.writeInt(block.address());
		out.writeInt(freeRanges.size());
		for (Map.Entry<Integer, Integer> range : freeRanges.entrySet()) {
			out.writeInt(range.getKey());
			out.writeInt(range.getValue());
		}
		out.writeInt(liveFrameCount);
		for (int i = 0; i < 3 * liveFrameCount; i++) out.writeInt(liveFrames[i]);
		out.writeInt(returnedFrames.size());
		for (ReturnedFrame frame : returnedFrames.values()) {
			out.writeInt(frame.framePointer());
			out.writeInt(frame.frameSize());
			out.writeInt(frame.function());
			SnapshotCodec.writeSpan(frame.returnSite(), out);
		}
	}

	@RecordInfo({"framePointer", "frameSize", "function", "returnSite"})
	record ReturnedFrame(int framePointer, int frameSize, int function, Span returnSite) {}

	/** Snapshot state decoded by readState, to be installed by applyState. */
	static final class RestoredState {
		/**
		 * Every field is a freshly built copy that no live VmMemory shares until applyState copies
		 * or installs it.
		 */
		final byte[] bytes, shadow;
		final int nextBlockId;
		final Map<Integer, HeapBlock> blocks;
		final ArrayDeque<HeapBlock> quarantine;
		final Map<Integer, Integer> freeRanges;
		final int[] liveFrames;
		final int liveFrameCount;
		final Map<Integer, ReturnedFrame> returnedFrames;

		RestoredState(byte[] bytes, byte[] shadow, int nextBlockId,
			Map<Integer, HeapBlock> blocks, ArrayDeque<HeapBlock> quarantine,
			Map<Integer, Integer> freeRanges, int[] liveFrames, int liveFrameCount,
			Map<Integer, ReturnedFrame> returnedFrames) {
			this.bytes = bytes;
			this.shadow = shadow;
			this.nextBlockId = nextBlockId;
			this.blocks = blocks;
			this.quarantine = quarantine;
			this.freeRanges = freeRanges;
			this.liveFrames = liveFrames;
			this.liveFrameCount = liveFrameCount;
			this.returnedFrames = returnedFrames;
		}
	}

	/**
	 * Decodes into new structures only, so a corrupt snapshot throws an IOException before any
	 * live state changes. Every block must fit with both red zones inside the heap, and no address
	 * may repeat.
	 */
	RestoredState readState(DataInput in) throws IOException {
		byte[] newBytes = new byte[size];
		byte[] newShadow = new byte[size];
		RunLength.readInto(newBytes, in);
		RunLength.readInto(newShadow, in, UNINITIALISED, UNMAPPED);
		int nextId = in.readInt();
		TreeMap<Integer, HeapBlock> newBlocks = new TreeMap<>();
		int blockCount = SnapshotCodec.count(in, size);
		for (int i = 0; i < blockCount; i++) {
			int id = in.readInt(), address = in.readInt(), blockSize = in.readInt();
			Span allocation = SnapshotCodec.readSpan(in);
			boolean freed = in.readBoolean();
			Span freeSite = SnapshotCodec.readSpan(in);
			boolean runtime = in.readBoolean();
			if (blockSize < 0 || address - RED_ZONE_BYTES < heapStart
				|| address + align(blockSize, 16) + RED_ZONE_BYTES > heapEnd)
				throw new IOException("Corrupt heap block at " + address);
			HeapBlock block = new HeapBlock(id, address, blockSize, allocation, runtime);
			if (freed) block.markFreed(freeSite);
			if (newBlocks.put(address, block) != null)
				throw new IOException("Duplicate heap block at " + address);
		}
		ArrayDeque<HeapBlock> newQuarantine = new ArrayDeque<>();
		TreeSet<Integer> seenQuarantine = new TreeSet<>();
		int quarantineCount = SnapshotCodec.count(in, blockCount);
		for (int i = 0; i < quarantineCount; i++) {
			int address = in.readInt();
			HeapBlock block = newBlocks.get(address);
			// A quarantine entry must name a decoded, freed block, and no block may appear twice.
			if (block == null || !block.isFreed() || !seenQuarantine.add(address))
				throw new IOException("Corrupt quarantine entry at " + address);
			newQuarantine.addLast(block);
		}
		TreeMap<Integer, Integer> newFreeRanges = new TreeMap<>();
		int rangeCount = SnapshotCodec.count(in, size);
		for (int i = 0; i < rangeCount; i++) {
			int address = in.readInt(), rangeSize = in.readInt();
			if (address < heapStart || rangeSize <= 0 || (long) address + rangeSize > heapEnd)
				throw new IOException("Corrupt free range at " + address);
			newFreeRanges.put(address, rangeSize);
		}
		int previousEnd = heapStart;
		// Ranges are visited in address order; each must start at or after the end of the previous
		// one, starting from heapStart.
		for (Map.Entry<Integer, Integer> range : newFreeRanges.entrySet()) {
			if (range.getKey() < previousEnd)
				throw new IOException("Overlapping free ranges at " + range.getKey());
			previousEnd = range.getKey() + range.getValue();
		}
		int liveCount = SnapshotCodec.count(in, size);
		// The capacity stays at least the default of 16 frames, so the doubling in pushLiveFrame
		// never starts from zero.
		int[] newLiveFrames = new int[Math.max(16 * 3, 3 * liveCount)];
		for (int i = 0; i < liveCount; i++) {
			newLiveFrames[3 * i] = in.readInt();
			newLiveFrames[3 * i + 1] = in.readInt();
			newLiveFrames[3 * i + 2] = function(in.readInt());
			checkStackRange(newLiveFrames[3 * i], newLiveFrames[3 * i + 1]);
		}
		TreeMap<Integer, ReturnedFrame> newReturnedFrames = new TreeMap<>();
		int returnedCount = SnapshotCodec.count(in, size);
		for (int i = 0; i < returnedCount; i++) {
			ReturnedFrame returned = new ReturnedFrame(in.readInt(), in.readInt(),
				function(in.readInt()), SnapshotCodec.readSpan(in));
			checkStackRange(returned.framePointer(), returned.frameSize());
			newReturnedFrames.put(returned.framePointer(), returned);
		}
		return new RestoredState(newBytes, newShadow, nextId, newBlocks, newQuarantine,
			newFreeRanges, newLiveFrames, liveCount, newReturnedFrames);
	}

	/** Checks that the restored live frames match the given frame records exactly. */
	static void requireLiveFrames(RestoredState state, int[] active, int activeCount)
		throws IOException {
		// Only the first activeCount triples are compared, so extra capacity in either array is
		// ignored.
		if (state.liveFrameCount != activeCount
			|| !RuntimeCompat.arraysEquals(state.liveFrames, 0, 3 * activeCount, active,
			0, 3 * activeCount))
			throw new IOException("Corrupt snapshot: " + state.liveFrameCount
				+ " live frames do not match " + activeCount);
	}

	/**
	 * Meant to run only with a state that readState accepted. Peak heap usage is not part of the
	 * state and is restored separately through restorePeakHeapBytes.
	 */
	void applyState(RestoredState state) {
		System.arraycopy(state.bytes, 0, bytes, 0, size);
		System.arraycopy(state.shadow, 0, shadow, 0, size);
		nextBlockId = state.nextBlockId;
		blocks.clear();
		blocks.putAll(state.blocks);
		liveHeapBytes = 0L;
		// Live heap bytes are recomputed from every block, quarantined ones included, matching
		// allocate, which counts a block until release subtracts it.
		for (HeapBlock block : blocks.values()) liveHeapBytes += 2L * RED_ZONE_BYTES + align(block.size(), 16);
		quarantine.clear();
		quarantine.addAll(state.quarantine);
		freeRanges.clear();
		freeRanges.putAll(state.freeRanges);
		liveFrames = state.liveFrames;
		liveFrameCount = state.liveFrameCount;
		returnedFrames.clear();
		returnedFrames.putAll(state.returnedFrames);
	}

	/**
	 * A frame must start at or above stackStart and end no later than size; the long sum keeps a
	 * huge base plus size from wrapping.
	 */
	private void checkStackRange(int base, int sizeBytes) throws IOException {
		if (base < stackStart || sizeBytes < 0 || (long) base + sizeBytes > size)
			throw new IOException("Corrupt stack frame at " + base);
	}

	private int function(int index) throws IOException {
		if (index < 0 || index >= functions.size())
			throw new IOException("Corrupt function index " + index);
		return index;
	}
}

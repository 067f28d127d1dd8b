package telretra.lang.ir;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.source.Span;

/**
 * Construction state for a function.
 *
 * <p>The builder tracks a single "current block", starting at the entry
 * block 0. {@link #switchTo(int)} selects the block that
 * {@link #emit(IrInstruction)} appends to, and
 * {@link #terminate(IrTerminator)} seals the block. Emitting to or
 * terminating a sealed block throws {@link IllegalStateException}.
 *
 * <p>The frame is grown by {@link #addLocal}: each slot is placed
 * {@link #RED_ZONE} bytes past the end of the previous one, rounded up
 * to its declared alignment. {@link #frameBytes()} returns the byte
 * count the frame needs to hold all locals.
 *
 * <p>Builds produce a {@link IrFunction}: callers must supply the
 * {@code temporaryBase} and the total {@code registerCount} because the
 * builder does not track them.
 */
public final class IrFunctionBuilder {
    private static final class BlockUnderConstruction {
        final List<IrInstruction> instructions = new ArrayList<>();
        @Nullable IrTerminator terminator;

        BlockUnderConstruction() { }
    }

    private final int index;
    private final String name;
    private final String signature;

    private final List<IrType> parameterTypes;
    private final Span span;
    private final List<BlockUnderConstruction> blocks;
    private final List<IrLocal> locals;
    private final List<IrRegisterName> registerNames;
    private final java.util.BitSet initialisedByDeclaration = new java.util.BitSet();
    private long frameCursor;
    private int current;

    /// Gap, in bytes, kept before each local and after the last local
    /// of the frame.
    public static final int RED_ZONE = 16;

    public IrFunctionBuilder(
        int index,
        String name,
        String signature,
        List<IrType> parameterTypes,
        Span span) {
        this.index = index;
        this.name = name;
        this.signature = signature;
        this.parameterTypes = RuntimeCompat.listCopyOf(parameterTypes);
        this.span = span;
        this.blocks = new ArrayList<>();
        this.locals = new ArrayList<>();
        this.registerNames = new ArrayList<>();
        this.frameCursor = 0L;
        this.current = -1;
        // Every function starts life with an entry block; callers can
        // create more blocks via newBlock() but the entry always exists.
        newBlock();
        switchTo(0);
    }

    public int index() { return index; }
    public String name() { return name; }

    public int newBlock() {
        blocks.add(new BlockUnderConstruction());
        return blocks.size() - 1;
    }

    public int currentBlock() {
        return current;
    }

    public void switchTo(int block) {
        // Validate index; throw uniformly.
        block(block);
        current = block;
    }

    public boolean isTerminated() {
        return block(current).terminator != null;
    }

    public void emit(IrInstruction instruction) {
        BlockUnderConstruction block = block(current);
        if (block.terminator != null) {
            throw new IllegalStateException(concatEmitError(current, name, String.valueOf(instruction)));
        }
        block.instructions.add(instruction);
    }

    public void terminate(IrTerminator terminator) {
        BlockUnderConstruction block = block(current);
        if (block.terminator != null) {
            throw new IllegalStateException(concatTerminateError(current, name));
        }
        block.terminator = terminator;
    }

    /// Drop the current block when it is the last, non-entry block and carries no instructions, no terminator and no
    /// branch targets it.
    public boolean dropCurrentBlockIfDead() {
        BlockUnderConstruction block = block(current);
        if (current != blocks.size() - 1 || current == 0
                || block.terminator != null || !block.instructions.isEmpty()) {
            return false;
        }
        for (BlockUnderConstruction other : blocks) {
            IrTerminator terminator = other.terminator;
            if (terminator != null && terminator.successors().contains(current)) {
                return false;
            }
        }
        blocks.remove(current);
        current -= 1;
        return true;
    }

    public int addLocal(
        String localName,
        String typeSpelling,
        long size,
        int alignment,
        Span declaration,
        Span scope) {
        long aligned = align(frameCursor + RED_ZONE, alignment);
        IrLocal local = new IrLocal(
            locals.size(), localName, typeSpelling,
            aligned, size, alignment, declaration, scope);
        locals.add(local);
        frameCursor = aligned + size;
        return local.index();
    }

    /// Overload for callers that don't model block scope. The local's scope is `Span.NONE`.
    public int addLocal(String localName, String typeSpelling, long size, int alignment, Span declaration) {
        return addLocal(localName, typeSpelling, size, alignment, declaration, Span.NONE);
    }

    public List<IrLocal> locals() {
        return RuntimeCompat.listCopyOf(locals);
    }

    /// Number of bytes a frame backing this function must provide:
    /// zero without locals, otherwise the end of the last local plus
    /// RED_ZONE, rounded up to 16.
    public long frameBytes() {
        if (locals.isEmpty()) {
            return 0L;
        }
        return align(frameCursor + RED_ZONE, 16L);
    }

    public void nameRegister(
        int register,
        String variable,
        String typeSpelling,
        IrType type,
        Span declaration,
        Span scope) {
        registerNames.add(new IrRegisterName(register, variable, typeSpelling, type, declaration, scope));
    }

    public void nameRegister(
        int register,
        String variable,
        String typeSpelling,
        IrType type,
        Span declaration,
        Span scope,
        String declarationSpelling) {
        registerNames.add(new IrRegisterName(register, variable, typeSpelling, type, declaration, scope, false,
            declarationSpelling));
    }

    /// Flag `register` as being initialised by its declaration. At `build()` time the flag is stamped onto the
    /// register's `IrRegisterName` when the register is written exactly once and not read before that write.
    public void initialisedByDeclaration(int register) {
        initialisedByDeclaration.set(register);
    }

    /// Every basic block must end in a terminator before being built
    /// into an IrFunction. Caller supplies temporaryBase and
    /// registerCount because the builder does not track them.
    public IrFunction build(int temporaryBase, int registerCount) {
        List<IrBlock> built = new ArrayList<>(blocks.size());
        for (int i = 0; i < blocks.size(); i += 1) {
            BlockUnderConstruction staged = block(i);
            IrTerminator terminator = staged.terminator;
            if (terminator == null) {
                throw new IllegalStateException(concatUnterminated(i, name));
            }
            built.add(new IrBlock(i, staged.instructions, terminator));
        }
        IrFunction function = new IrFunction(
            index, name, signature, parameterTypes,
            temporaryBase, registerCount, locals, frameBytes(),
            registerNames, built, span);
        return initialisedByDeclaration.isEmpty() ? function : flagInitialisedOnly(function);
    }

    /// Turn on `initialisedOnly` on every `IrRegisterName` whose register we flagged AND whose register is never
    /// re-written anywhere in any block.
    private IrFunction flagInitialisedOnly(IrFunction function) {
        java.util.BitSet written = new java.util.BitSet();
        java.util.BitSet rewritten = new java.util.BitSet();
        for (IrBlock block : function.blocks()) {
            for (IrInstruction instruction : block.instructions()) {
                int destination = instruction.destination();
                if (destination < 0) {
                    continue;
                }
                if (written.get(destination)) {
                    rewritten.set(destination);
                } else {
                    written.set(destination);
                }
            }
        }
        // A flagged register stays `initialisedOnly` iff it is written
        // exactly once AND not read before that write (see
        // UninitializedReadAnalysis).
        java.util.BitSet flags = (java.util.BitSet) initialisedByDeclaration.clone();
        flags.and(written);
        flags.andNot(rewritten);
        flags.andNot(UninitializedReadAnalysis.readBeforeWritten(function));
        List<IrRegisterName> flagged = new ArrayList<>(registerNames.size());
        for (IrRegisterName rn : registerNames) {
            flagged.add(flags.get(rn.register()) ? rn.withInitialisedOnly(true) : rn);
        }
        return new IrFunction(
            index, name, signature, parameterTypes,
            function.temporaryBase(), function.registerCount(), locals, function.frameBytes(),
            flagged, function.blocks(), span);
    }

    private BlockUnderConstruction block(int block) {
        if (block < 0 || block >= blocks.size()) {
            throw new IllegalArgumentException(concatBadBlock(block, name));
        }
        return blocks.get(block);
    }

    private static long align(long offset, long alignment) {
        return (offset + alignment - 1L) / alignment * alignment;
    }

    // === java.lang.invoke linkage helpers for string concatenation ===

    /// Per-cell cache of a linked value, or of the linkage error raised while linking it.
    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2])
                    .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static String concatEmitError(int p0, String p1, String p2) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(
                    concatBootstrap(),
                    java.lang.invoke.MethodHandles.lookup(),
                    "makeConcatWithConstants",
                    concatIntStringStringType(),
                    "Block \u0001 of \u0001 is already terminated; cannot emit \u0001"), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try { return (String) ((java.lang.invoke.CallSite) linkage.get())
            .getTarget().invokeExact(p0, p1, p2); } catch (Throwable throwable) { throw Linkage.pass(throwable); }
    }

    private static java.lang.invoke.MethodHandle concatBootstrap() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try { linkage = Linkage.keep(1,
                java.lang.invoke.MethodHandles.lookup().findStatic(
                    telretra.compat.RuntimeCompat
                .class, "makeConcatWithConstants", bootstrapType()),
                null); } catch (ReflectiveOperationException error) { linkage = Linkage.keep(1, null,
                Linkage.failure(error)); } catch (LinkageError error) { linkage = Linkage.keep(1, null, error); }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] p = {
            java.lang.invoke.MethodHandles.Lookup.class, String.class,
            java.lang.invoke.MethodType.class, String.class, Object[].class };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, p);
    }

    private static java.lang.invoke.MethodType concatIntStringStringType() {
        Class<?>[] p = { int.class, String.class, String.class };
        return java.lang.invoke.MethodType.methodType(String.class, p);
    }

    private static String concatTerminateError(int p0, String p1) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(
                    concatBootstrap(),
                    java.lang.invoke.MethodHandles.lookup(),
                    "makeConcatWithConstants",
                    concatIntStringType(),
                    "Block \u0001 of \u0001 is already terminated"), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try { return (String) ((java.lang.invoke.CallSite) linkage.get())
            .getTarget().invokeExact(p0, p1); } catch (Throwable throwable) { throw Linkage.pass(throwable); }
    }

    private static java.lang.invoke.MethodType concatIntStringType() {
        Class<?>[] p = { int.class, String.class };
        return java.lang.invoke.MethodType.methodType(String.class, p);
    }

    private static String concatUnterminated(int p0, String p1) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(
                    concatBootstrap(),
                    java.lang.invoke.MethodHandles.lookup(),
                    "makeConcatWithConstants",
                    concatIntStringType(),
                    "Block \u0001 of \u0001 has no terminator"), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try { return (String) ((java.lang.invoke.CallSite) linkage.get())
            .getTarget().invokeExact(p0, p1); } catch (Throwable throwable) { throw Linkage.pass(throwable); }
    }

    private static String concatBadBlock(int p0, String p1) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(
                    concatBootstrap(),
                    java.lang.invoke.MethodHandles.lookup(),
                    "makeConcatWithConstants",
                    concatIntStringType(),
                    "No block \u0001 in \u0001"), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        try { return (String) ((java.lang.invoke.CallSite) linkage.get())
            .getTarget().invokeExact(p0, p1); } catch (Throwable throwable) { throw Linkage.pass(throwable); }
    }
}

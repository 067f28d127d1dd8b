package telretra.lang.vm;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import telretra.compat.RuntimeCompat;

/**
 * The state of a single cell in shadow memory.
 *
 * <p>Each constant carries a fixed byte {@link #code}; {@link #fromCode}
 * maps a code back to its constant.
 */
public enum ShadowState {
    UNINITIALISED((byte) 0),
    INITIALISED((byte) 1),
    RED_ZONE((byte) 2),
    QUARANTINED((byte) 3),
    UNMAPPED((byte) 4);

    private final byte code;

    ShadowState(byte code) { this.code = code; }

    /** @return the byte code for this state. */
    public byte code() { return code; }

    /**
     * Maps a byte code back to its state.
     *
     * @param code the byte code
     * @return the matching state
     * @throws IllegalArgumentException if {@code code} is not a known state code
     */
    public static ShadowState fromCode(byte code) {
        for (ShadowState s : values()) if (s.code == code) return s;
        throw new IllegalArgumentException(unknownStateMessage(code));
    }

    /** Builds the unknown-state message. */
    private static String unknownStateMessage(byte code) {
        Object[] h = M.get(0);
        if (h == null) {
            Throwable f = null;
            try {
                h = new Object[] {callSite(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                        byteConcatType(), "Unknown shadow state \u0001"), null};
            } catch (LinkageError t) { f = t; }
            M.compareAndSet(0, null, h == null ? new Object[] { null, f } : h);
            h = M.get(0);
        }
        if (h[1] != null) throw sneaky((Throwable) h[1]);
        try { return (String) ((CallSite) h[0]).getTarget().invokeExact(code); }
        catch (Throwable t) { throw sneaky(t); }
    }
    // Each cell holds {linked value, linkage failure} once resolved.
    private static final java.util.concurrent.atomic.AtomicReferenceArray<Object[]> M =
            new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
    private static MethodHandle concatBootstrap() {
        Object[] h = M.get(1);
        if (h == null) {
            Throwable f = null;
            try { h = new Object[] {MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants",
                    bootstrapType()), null}; }
            catch (ReflectiveOperationException e) { f = failure(e); }
            catch (LinkageError e) { f = e; }
            M.compareAndSet(1, null, h == null ? new Object[] { null, f } : h);
            h = M.get(1);
        }
        if (h[1] != null) throw sneaky((Throwable) h[1]);
        return (MethodHandle) h[0];
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,
                new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class,
                        String.class, Object[].class });
    }

    private static MethodType byteConcatType() { return MethodType.methodType(String.class, new Class<?>[] { byte.class }); }

    /** Verifies and materialises an invokedynamic site through its intrinsic bootstrap. */
    private static Object callSite(MethodHandle bootstrap, Object... linkArgs) {
        try {
            Object site = bootstrap.invokeWithArguments(linkArgs);
            if (!(site instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite) site).getTarget().type().equals(linkArgs[2]))
                throw new WrongMethodTypeException();
            return site;
        } catch (Error e) { throw e; }
        catch (Throwable t) { throw new BootstrapMethodError(t); }
    }

    private static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
        LinkageError r = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) r = new IllegalAccessError(e.getMessage());
        if (e instanceof NoSuchMethodException) r = new NoSuchMethodError(e.getMessage());
        if (e instanceof NoSuchFieldException) r = new NoSuchFieldError(e.getMessage());
        r.initCause(e.getCause() == null ? e : e.getCause());
        return r;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T { throw (T) t; }
}

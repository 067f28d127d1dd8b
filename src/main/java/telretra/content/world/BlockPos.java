package telretra.content.world;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/** An integer block coordinate. */
@RecordInfo({"x", "y", "z"})
public final class BlockPos implements Comparable<BlockPos> {
    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
    public BlockPos plus(BlockPos other) { return offset(other.x, other.y, other.z); }
    public BlockPos towards(Direction direction) { return offset(direction.deltaX(), 0, direction.deltaZ()); }
    public BlockPos up() { return offset(0, 1, 0); }
    public BlockPos down() { return offset(0, -1, 0); }

    @Override
    public int compareTo(BlockPos other) { return ORDER.compare(this, other); }

    @Override
    public String toString() { return formatCoordinates(x, y, z); }

    @Override
    public final int hashCode() { return hashCodeSite(this); }

    @Override
    public final boolean equals(Object obj) { return equalsSite(this, obj); }

    public int x() { return x; }
    public int y() { return y; }
    public int z() { return z; }

    public static final BlockPos ORIGIN = new BlockPos(0, 0, 0);

    /** y, then z, then x. */
    private static final Comparator<BlockPos> ORDER = Comparator
            .comparingInt(BlockPos::y)
            .thenComparingInt(BlockPos::z)
            .thenComparingInt(BlockPos::x);

    private static String formatCoordinates(int x, int y, int z) {
        Linkage linked = cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", coordinatesType(), "(\u0001, \u0001, \u0001)"), null);
            } catch (LinkageError failed) {
                linked = Linkage.keep(0, null, failed);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(x, y, z);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /** Lazily linked call sites and bootstrap handles, one cell each. */
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

    private static MethodHandle concatBootstrap() {
        var cell = 1;
        Linkage cached = cells.get(cell);
        if (cached == null) {
            try {
                cached = Linkage.keep(cell, MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", concatBootstrapType()), null);
            } catch (ReflectiveOperationException failed) {
                cached = Linkage.keep(cell, null, Linkage.failure(failed));
            } catch (LinkageError failed) {
                cached = Linkage.keep(cell, null, failed);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static final class Linkage {
        final Object value;
        final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                var callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error error) { throw error; }
            catch (Throwable failed) { throw new BootstrapMethodError(failed); }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) { throw error; }
            catch (Throwable failed) { throw new BootstrapMethodError(failed); }
        }
        static LinkageError failure(ReflectiveOperationException failed) {
            if (failed.getCause() instanceof LinkageError) return (LinkageError) failed.getCause();
            LinkageError error = new IncompatibleClassChangeError(failed.getMessage());
            if (failed instanceof IllegalAccessException) error = new IllegalAccessError(failed.getMessage());
            if (failed instanceof NoSuchMethodException) error = new NoSuchMethodError(failed.getMessage());
            if (failed instanceof NoSuchFieldException) error = new NoSuchFieldError(failed.getMessage());
            error.initCause(failed.getCause() == null ? failed : failed.getCause());
            return error;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failed) throws T {
            throw (T) failed;
        }
    }
    private static MethodType concatBootstrapType() { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class); }
    private static MethodType coordinatesType() { return MethodType.methodType(String.class, int.class, int.class, int.class); }

    private static int hashCodeSite(BlockPos self) {
        Linkage linked = cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), BlockPos.class, "x;y;z"), null);
            } catch (LinkageError failed) {
                linked = Linkage.keep(2, null, failed);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodHandle recordBootstrap() {
        var cell = 3;
        Linkage cached = cells.get(cell);
        if (cached == null) {
            try {
                cached = Linkage.keep(cell, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()), null);
            } catch (ReflectiveOperationException failed) {
                cached = Linkage.keep(cell, null, Linkage.failure(failed));
            } catch (LinkageError failed) {
                cached = Linkage.keep(cell, null, failed);
            }
        }
        return (MethodHandle) cached.get();
    }
    private static MethodType recordBootstrapType() { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class); }
    private static MethodType hashCodeType() { return MethodType.methodType(int.class, BlockPos.class); }
    private static boolean equalsSite(BlockPos self, Object other) {
        Linkage linked = cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(), BlockPos.class, "x;y;z"), null);
            } catch (LinkageError failed) {
                linked = Linkage.keep(4, null, failed);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodType equalsType() { return MethodType.methodType(boolean.class, BlockPos.class, Object.class); }
}

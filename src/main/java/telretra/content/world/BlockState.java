package telretra.content.world;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Pattern;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;

/** A block id with its sorted, immutable properties. */
@RecordInfo({"id", "properties"})
public final class BlockState {
    private final ContentId id;

    public BlockState(ContentId id, Map<String, String> properties) {
        for (var property : properties.entrySet()) {
            if (!TOKEN.matcher(property.getKey()).matches() || !TOKEN.matcher(property.getValue()).matches()) throw new IllegalArgumentException(invalidProperty(property.getKey(), property.getValue()));
        }
        properties = Collections.unmodifiableMap(new TreeMap<>(properties));
        this.id = id;
        this.properties = properties;
    }

    private final Map<String, String> properties;

    public BlockState(ContentId id) { this(id, RuntimeCompat.mapOfVarargs()); }

    @Override
    public final int hashCode() { return hashCodeSite(this); }

    @Override
    public final boolean equals(Object obj) { return equalsSite(this, obj); }

    public ContentId id() { return id; }
    public Map<String, String> properties() { return properties; }

    public static final BlockState AIR = new BlockState(new ContentId("minecraft", "air"));

    private static final Pattern TOKEN = Pattern.compile("[a-z0-9_]+");

    /** A bare id ("minecraft:stone") or an id with properties ("id[k=v,...]"). */
    public static BlockState of(String text) {
        var bracket = text.indexOf('[');
        var idPart = bracket < 0 ? text : text.substring(0, bracket);
        var id = idPart.indexOf(':') < 0 ? new ContentId("minecraft", idPart) : ContentId.parse(idPart);
        if (bracket < 0) return new BlockState(id);
        if (!text.endsWith("]")) throw new IllegalArgumentException(invalidFormat(text));
        var properties = new TreeMap<String, String>();
        for (var pair : text.substring(bracket + 1, text.length() - 1).split(",", -1)) {
            var equals = pair.indexOf('=');
            if (equals < 0) throw new IllegalArgumentException(invalidPair(text));
            if (properties.put(pair.substring(0, equals), pair.substring(equals + 1)) != null) throw new IllegalArgumentException(duplicateKey(pair.substring(0, equals), text));
        }
        return new BlockState(id, properties);
    }

    /** True if {@code actual} has this block and at least these properties; an empty set is a wildcard. */
    public boolean matches(BlockState actual) {
        return id.equals(actual.id) && actual.properties.entrySet().containsAll(properties.entrySet());
    }

    public boolean isAir() { return equals(AIR); }

    @Override
    public String toString() {
        if (properties.isEmpty()) return id.toString();
        var result = new StringBuilder(id.toString()).append('[');
        properties.forEach((key, value) -> result.append(key).append('=').append(value).append(','));
        result.setCharAt(result.length() - 1, ']');
        return result.toString();
    }

    private static String invalidProperty(String first, String second) {
        Linkage linked = cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", twoStringsType(), "Invalid block state property \u0001=\u0001"), null);
            } catch (LinkageError failed) {
                linked = Linkage.keep(0, null, failed);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /** Lazily linked call sites and bootstrap handles, one cell each. */
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);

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
    private static MethodType twoStringsType() { return MethodType.methodType(String.class, String.class, String.class); }

    private static String invalidFormat(String text) {
        Linkage linked = cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", oneStringType(), "Block state \u0001 does not end with ]"), null);
            } catch (LinkageError failed) {
                linked = Linkage.keep(2, null, failed);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodType oneStringType() { return MethodType.methodType(String.class, String.class); }

    private static String invalidPair(String text) {
        Linkage linked = cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", oneStringType(), "Block state property without = in \u0001"), null);
            } catch (LinkageError failed) {
                linked = Linkage.keep(3, null, failed);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static String duplicateKey(String key, String text) {
        Linkage linked = cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", twoStringsType(), "Duplicate block state property \u0001 in \u0001"), null);
            } catch (LinkageError failed) {
                linked = Linkage.keep(4, null, failed);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, text);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static int hashCodeSite(BlockState self) {
        Linkage linked = cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), BlockState.class, "id;properties"), null);
            } catch (LinkageError failed) {
                linked = Linkage.keep(5, null, failed);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodHandle recordBootstrap() {
        var cell = 6;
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
    private static MethodType hashCodeType() { return MethodType.methodType(int.class, BlockState.class); }
    private static boolean equalsSite(BlockState self, Object other) {
        Linkage linked = cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(), BlockState.class, "id;properties"), null);
            } catch (LinkageError failed) {
                linked = Linkage.keep(7, null, failed);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodType equalsType() { return MethodType.methodType(boolean.class, BlockState.class, Object.class); }
}

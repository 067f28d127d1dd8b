package telretra.content.model;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;

@RecordInfo({ "kind", "target" })
public final class ContentReference {

    public enum Kind {
        MISSION,
        SKILL,
        CODEX,
        RECIPE;

        public String prefix() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

    private final Kind kind;
    private final ContentId target;

    public ContentReference(Kind kind, ContentId target) {
        this.kind = kind;
        this.target = target;
    }

    /** Parses the {@code kind:target} form; the kind prefix is required. */
    public static ContentReference parse(String raw) {
        int colon = raw.indexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException(missingColonMessage(raw));
        }
        String kindPart = raw.substring(0, colon);
        final Kind kind;
        try {
            kind = Kind.valueOf(kindPart.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(unknownKindMessage(kindPart, raw), ex);
        }
        return new ContentReference(kind, ContentId.parse(raw.substring(colon + 1)));
    }

    public static ContentReference mission(ContentId id) {
        return new ContentReference(Kind.MISSION, id);
    }

    public static ContentReference skill(ContentId id) {
        return new ContentReference(Kind.SKILL, id);
    }

    @Override
    public String toString() {
        String value = target.namespace().equals("telretra") ? target.path() : target.toString();
        return formatReference(kind.prefix(), value);
    }

    private static String missingColonMessage(String raw) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try { linked = Linkage.keep(0, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", unaryStringType(), "Reference '\u0001' must be written kind:target, for example mission:act1/ch1/m01"), null); }
            catch (LinkageError cause) { linked = Linkage.keep(0, null, cause); }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(raw); }
        catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }

    private static String unknownKindMessage(String kindPart, String raw) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try { linked = Linkage.keep(2, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", binaryStringType(), "Unknown reference kind '\u0001' in '\u0001'"), null); }
            catch (LinkageError cause) { linked = Linkage.keep(2, null, cause); }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(kindPart, raw); }
        catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }

    private static String formatReference(String kindPrefix, String target) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try { linked = Linkage.keep(3, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", binaryStringType(), "\u0001:\u0001"), null); }
            catch (LinkageError cause) { linked = Linkage.keep(3, null, cause); }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(kindPrefix, target); }
        catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }

    @Override
    public final int hashCode() {
        return hashCodeOf(this);
    }

    @Override
    public final boolean equals(Object other) {
        return equalsOf(this, other);
    }

    public Kind kind() {
        return kind;
    }

    public ContentId target() {
        return target;
    }

    /** Lazily links and caches the bootstrap call sites used by this class, one cell per site. */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value; final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        Object get() { if (error != null) throw error; return value; }
        static Object site(MethodHandle bootstrap, Object... giver) {
            try {
                Object made = bootstrap.invokeWithArguments(giver);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(giver[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... giver) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) giver[2]).invoke(bootstrap.invokeWithArguments(giver));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }
    private static java.lang.invoke.MethodHandle concatBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try { linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", concatBootstrapType()), null); }
            catch (ReflectiveOperationException cause) { linked = Linkage.keep(1, null, Linkage.failure(cause)); }
            catch (LinkageError cause) { linked = Linkage.keep(1, null, cause); }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType concatBootstrapType() { return MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class }); }
    private static java.lang.invoke.MethodType unaryStringType() { return MethodType.methodType(String.class, new Class<?>[] { String.class }); }
    private static java.lang.invoke.MethodType binaryStringType() { return MethodType.methodType(String.class, new Class<?>[] { String.class, String.class }); }
        private static java.lang.invoke.MethodHandle recordBootstrap() { Linkage linked = Linkage.cells.get(5); if (linked == null) { try { linked = Linkage.keep(5, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()), null); } catch (ReflectiveOperationException cause) { linked = Linkage.keep(5, null, Linkage.failure(cause)); } catch (LinkageError cause) { linked = Linkage.keep(5, null, cause); } } return (java.lang.invoke.MethodHandle) linked.get(); }
        private static java.lang.invoke.MethodType recordBootstrapType() { return MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class }); }
        private static java.lang.invoke.MethodType hashCodeType() { return MethodType.methodType(int.class, new Class<?>[] { ContentReference.class }); }
        private static java.lang.invoke.MethodType equalsType() { return MethodType.methodType(boolean.class, new Class<?>[] { ContentReference.class, Object.class }); }
        private static int hashCodeOf(ContentReference dynamicMember) { Linkage linked = Linkage.cells.get(4); if (linked == null) { try { linked = Linkage.keep(4, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), ContentReference.class, "kind;target"), null); } catch (LinkageError cause) { linked = Linkage.keep(4, null, cause); } } try { return (int) ((CallSite) linked.get()).getTarget().invokeExact(dynamicMember); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
        private static boolean equalsOf(ContentReference dynamicMember, Object other) { Linkage linked = Linkage.cells.get(6); if (linked == null) { try { linked = Linkage.keep(6, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(), ContentReference.class, "kind;target"), null); } catch (LinkageError cause) { linked = Linkage.keep(6, null, cause); } } try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(dynamicMember, other); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

}

package telretra.content.model;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Pattern;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/** A curriculum notion with French and English labels and the chapter it starts in. */
@RecordInfo({ "id", "labelFr", "labelEn", "sinceChapter" })
public final class CurriculumNotion {

    private static final Pattern CHAPTER =
        Pattern.compile("act[1-9][0-9]*\\.ch[1-9][0-9]*");

    private final String id;
    private final String labelFr;
    private final String labelEn;
    private final String sinceChapter;

    public CurriculumNotion(String id, String labelFr, String labelEn, String sinceChapter) {
        if (id.isEmpty() || labelFr.isEmpty() || labelEn.isEmpty()) {
            throw new IllegalArgumentException("A curriculum notion needs an id and both labels");
        }
        if (!CHAPTER.matcher(sinceChapter).matches()) {
            throw new IllegalArgumentException(chapterMessage(sinceChapter));
        }
        this.id = id;
        this.labelFr = labelFr;
        this.labelEn = labelEn;
        this.sinceChapter = sinceChapter;
    }

    /** Act number parsed from {@code sinceChapter}. */
    public int act() {
        return Integer.parseInt(sinceChapter.substring(3, sinceChapter.indexOf('.')));
    }

    public int chapter() {
        return Integer.parseInt(sinceChapter.substring(sinceChapter.indexOf(".ch") + 3));
    }

    private static String chapterMessage(String sinceChapter) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try { linked = Linkage.keep(0, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", unaryStringType(), "since_chapter must be act<a>.ch<c>, got '\u0001'"), null); }
            catch (LinkageError cause) { linked = Linkage.keep(0, null, cause); }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(sinceChapter); }
        catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }

    @Override
    public final String toString() {
        return toStringOf(this);
    }

    @Override
    public final int hashCode() {
        return hashCodeOf(this);
    }

    @Override
    public final boolean equals(Object other) {
        return equalsOf(this, other);
    }

    public String id() {
        return id;
    }

    public String labelFr() {
        return labelFr;
    }

    public String labelEn() {
        return labelEn;
    }

    public String sinceChapter() {
        return sinceChapter;
    }

    /** Lazily links and caches the bootstrap call sites used by this class, one cell per site. */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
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
        private static java.lang.invoke.MethodHandle recordBootstrap() { Linkage linked = Linkage.cells.get(3); if (linked == null) { try { linked = Linkage.keep(3, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()), null); } catch (ReflectiveOperationException cause) { linked = Linkage.keep(3, null, Linkage.failure(cause)); } catch (LinkageError cause) { linked = Linkage.keep(3, null, cause); } } return (java.lang.invoke.MethodHandle) linked.get(); }
        private static java.lang.invoke.MethodType recordBootstrapType() { return MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class }); }
        private static java.lang.invoke.MethodType toStringType() { return MethodType.methodType(String.class, new Class<?>[] { CurriculumNotion.class }); }
        private static java.lang.invoke.MethodType hashCodeType() { return MethodType.methodType(int.class, new Class<?>[] { CurriculumNotion.class }); }
        private static java.lang.invoke.MethodType equalsType() { return MethodType.methodType(boolean.class, new Class<?>[] { CurriculumNotion.class, Object.class }); }
        private static String toStringOf(CurriculumNotion dynamicMember) { Linkage linked = Linkage.cells.get(2); if (linked == null) { try { linked = Linkage.keep(2, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringType(), CurriculumNotion.class, "id;labelFr;labelEn;sinceChapter"), null); } catch (LinkageError cause) { linked = Linkage.keep(2, null, cause); } } try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(dynamicMember); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
        private static int hashCodeOf(CurriculumNotion dynamicMember) { Linkage linked = Linkage.cells.get(4); if (linked == null) { try { linked = Linkage.keep(4, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), CurriculumNotion.class, "id;labelFr;labelEn;sinceChapter"), null); } catch (LinkageError cause) { linked = Linkage.keep(4, null, cause); } } try { return (int) ((CallSite) linked.get()).getTarget().invokeExact(dynamicMember); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }
        private static boolean equalsOf(CurriculumNotion dynamicMember, Object other) { Linkage linked = Linkage.cells.get(5); if (linked == null) { try { linked = Linkage.keep(5, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(), CurriculumNotion.class, "id;labelFr;labelEn;sinceChapter"), null); } catch (LinkageError cause) { linked = Linkage.keep(5, null, cause); } } try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(dynamicMember, other); } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

}

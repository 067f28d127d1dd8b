package telretra.lang.edit;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.source.LineMap;

@RecordInfo({"range", "newText"})
public final class TextEdit {
    private final Range range;
    private final String newText;

    public TextEdit(Range range, String newText) {
        this.range = range;
        this.newText = newText;
    }
    public static TextEdit insert(Position position, String text) {
        return new TextEdit(Range.at(position), text);
    }
    public static TextEdit delete(Range range) {
        return new TextEdit(range, "");
    }
    public static TextEdit replaceAll(String oldText, String newText) {
        LineMap map = LineMap.of(oldText);
        return new TextEdit(new Range(Position.START, Positions.toPosition(map, oldText.length())), newText);
    }
    public String applyTo(String text) {
        LineMap map = LineMap.of(text);
        int start = Positions.toOffset(map, text, range.start());
        int end = Positions.toOffset(map, text, range.end());
        return concat(text.substring(0, start), newText, text.substring(end));
    }
    public static String applyAll(String text, List<TextEdit> edits) {
        LineMap map = LineMap.of(text);
        List<Resolved> resolved = new ArrayList<>(edits.size());
        for (int i = 0; i < edits.size(); i++) {
            TextEdit edit = edits.get(i);
            resolved.add(new Resolved(Positions.toOffset(map, text, edit.range().start()),
                Positions.toOffset(map, text, edit.range().end()), i, edit.newText()));
        }
        resolved.sort(Comparator.comparingInt(Resolved::start).thenComparingInt(Resolved::index));
        StringBuilder result = new StringBuilder(text.length());
        int cursor = 0;
        for (Resolved edit : resolved) {
            if (edit.start() < cursor) throw new IllegalArgumentException(overlapMessage(edit.start()));
            result.append(text, cursor, edit.start()).append(edit.newText());
            cursor = edit.end();
        }
        result.append(text, cursor, text.length());
        return result.toString();
    }
    @Override
    public final String toString() {
        return linkedToString(this);
    }
    @Override
    public final int hashCode() {
        return linkedHashCode(this);
    }
    @Override
    public final boolean equals(Object o) {
        return linkedEquals(this, o);
    }
    public Range range() {
        return range;
    }
    public String newText() {
        return newText;
    }

    // Call sites are linked lazily through the RuntimeCompat bootstraps and cached in Linkage.cells
    private static String concat(String a, String b, String c) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(concatBootstrap(), MethodHandles.lookup(),
                    "makeConcatWithConstants", concatType(), "\u0001\u0001\u0001"), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(a, b, c);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    private static MethodHandle concatBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class,
                    "makeConcatWithConstants", concatBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle)linked.get();
    }
    private static MethodType concatBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class,
            String.class, Object[].class);
    }
    private static MethodType concatType() {
        return MethodType.methodType(String.class, String.class, String.class, String.class);
    }
    private static String overlapMessage(int offset) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(concatBootstrap(), MethodHandles.lookup(),
                    "makeConcatWithConstants", overlapMessageType(), "Overlapping edits at offset \u0001"), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(offset);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    private static MethodType overlapMessageType() {
        return MethodType.methodType(String.class, int.class);
    }
    private static String linkedToString(TextEdit edit) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString",
                    toStringType(), TextEdit.class, "range;newText"), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(edit);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    private static MethodHandle recordBootstrap() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(RuntimeCompat.class,
                    "recordBootstrap", recordBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle)linked.get();
    }
    private static MethodType recordBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class,
            Object[].class);
    }
    private static MethodType toStringType() {
        return MethodType.methodType(String.class, TextEdit.class);
    }
    private static int linkedHashCode(TextEdit edit) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode",
                    hashCodeType(), TextEdit.class, "range;newText"), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (int)((CallSite)linked.get()).getTarget().invokeExact(edit);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    private static MethodType hashCodeType() {
        return MethodType.methodType(int.class, TextEdit.class);
    }
    private static boolean linkedEquals(TextEdit edit, Object other) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals",
                    equalsType(), TextEdit.class, "range;newText"), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        try {
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(edit, other);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    private static MethodType equalsType() {
        return MethodType.methodType(boolean.class, TextEdit.class, Object.class);
    }

    @RecordInfo({"start", "end", "index", "newText"})
    private static final class Resolved {
        private final int start;
        private final int end;
        private final int index;
        private final String newText;

        Resolved(int start, int end, int index, String newText) {
            this.start = start;
            this.end = end;
            this.index = index;
            this.newText = newText;
        }
        @Override
        public final String toString() {
            return linkedToString(this);
        }
        @Override
        public final int hashCode() {
            return linkedHashCode(this);
        }
        @Override
        public final boolean equals(Object o) {
            return linkedEquals(this, o);
        }
        public int start() {
            return start;
        }
        public int end() {
            return end;
        }
        public int index() {
            return index;
        }
        public String newText() {
            return newText;
        }
        private static String linkedToString(Resolved resolved) {
            Linkage linked = Linkage.cells.get(7);
            if (linked == null) {
                try {
                    linked = Linkage.keep(7, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString",
                        toStringType(), Resolved.class, "start;end;index;newText"), null);
                } catch (LinkageError e) {
                    linked = Linkage.keep(7, null, e);
                }
            }
            try {
                return (String)((CallSite)linked.get()).getTarget().invokeExact(resolved);
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }
        private static MethodHandle recordBootstrap() {
            Linkage linked = Linkage.cells.get(8);
            if (linked == null) {
                try {
                    linked = Linkage.keep(8, MethodHandles.lookup().findStatic(RuntimeCompat.class,
                        "recordBootstrap", recordBootstrapType()), null);
                } catch (ReflectiveOperationException e) {
                    linked = Linkage.keep(8, null, Linkage.failure(e));
                } catch (LinkageError e) {
                    linked = Linkage.keep(8, null, e);
                }
            }
            return (MethodHandle)linked.get();
        }
        private static MethodType recordBootstrapType() {
            return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
                MethodType.class, Object[].class);
        }
        private static MethodType toStringType() {
            return MethodType.methodType(String.class, Resolved.class);
        }
        private static int linkedHashCode(Resolved resolved) {
            Linkage linked = Linkage.cells.get(9);
            if (linked == null) {
                try {
                    linked = Linkage.keep(9, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode",
                        hashCodeType(), Resolved.class, "start;end;index;newText"), null);
                } catch (LinkageError e) {
                    linked = Linkage.keep(9, null, e);
                }
            }
            try {
                return (int)((CallSite)linked.get()).getTarget().invokeExact(resolved);
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }
        private static MethodType hashCodeType() {
            return MethodType.methodType(int.class, Resolved.class);
        }
        private static boolean linkedEquals(Resolved resolved, Object other) {
            Linkage linked = Linkage.cells.get(10);
            if (linked == null) {
                try {
                    linked = Linkage.keep(10, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals",
                        equalsType(), Resolved.class, "start;end;index;newText"), null);
                } catch (LinkageError e) {
                    linked = Linkage.keep(10, null, e);
                }
            }
            try {
                return (boolean)((CallSite)linked.get()).getTarget().invokeExact(resolved, other);
            } catch (Throwable e) {
                throw Linkage.pass(e);
            }
        }
        private static MethodType equalsType() {
            return MethodType.methodType(boolean.class, Resolved.class, Object.class);
        }
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                MethodHandle caster = MethodHandles.identity((Class<?>)args[2]);
                return caster.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T)e;
        }
    }
}

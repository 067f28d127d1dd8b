/*
 * Decodes input bytes as strict UTF-8 and normalises the text, returning either a Text result or a
 * Refused result that carries a translation key and arguments. decode refuses malformed input
 * instead of replacing it, then hands the string to normalise. normalise strips one leading BOM,
 * folds CR LF and lone CR to LF, and checks the length after folding. Text and Refused build
 * toString, hashCode and equals from a call site linked through RuntimeCompat.recordBootstrap on
 * first use and cached in a shared eight-slot Linkage array, with cells 0–3 for Refused and 4–7
 * for Text. A failed link is cached too, so later calls rethrow the same error instead of linking
 * again.
 */
package telretra.common.terminal;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * Imports pasted or loaded code text.
 *
 * <p>Bytes must be valid UTF-8. A leading byte-order mark is stripped and {@code \r\n}/{@code \r} line endings are
 * folded to {@code \n}. Malformed bytes or text longer than 32767 characters yield a typed, localised refusal.
 */
public final class TextImport {
    /**
     * Key of the refusal decode returns when the bytes are not valid UTF-8; that refusal has an
     * empty argument map.
     */
    public static final String NOT_UTF8_KEY = "import.not_utf8";
    /**
     * Key of the refusal built by Refused.tooLarge, which passes the limit under the argument name
     * max.
     */
    public static final String TOO_LARGE_KEY = "import.too_large";

    /**
     * Result of importing code text.
     */
    public interface Result {

    }

    /**
     * Accepted code text, normalised to {@code \n} line endings.
     */
    @RecordInfo("text")
    public static final class Text implements Result {
        /**
         * Normalised text.
         */
        private final String text;

        /**
         * The constructor stores the string as given and neither normalises nor bounds it; only
         * normalise applies those rules before it builds a Text.
         */
        public Text(String text) {
            this.text = text;
        }

        public String text() {
            return text;
        }

        /**
         * Implements record toString through a lazily linked record bootstrap.
         */
        @Override
        public final String toString() {
            // Cell 4 caches the toString call site, linked with the component list "text"; if two
            // threads race to link it, keep hands both the Linkage that was stored first, so both
            // use the same site.
            Linkage linked = Linkage.cells.get(4);
            if (linked == null) {
                try {
                    linked = Linkage.keep(4, Linkage.site(Text.bootstrapHandle(), MethodHandles.lookup(),
                        "toString", Text.toStringType(), Text.class, "text"), null);
                } catch (LinkageError error) {
                    // The LinkageError is stored in the cell, so this call and every later one
                    // throws it from get instead of linking again.
                    linked = Linkage.keep(4, null, error);
                }
            }
            try {
                // invokeExact needs the exact type (Text)String, which is why site checks the
                // target type; pass rethrows anything the target throws without wrapping it.
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(this);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        /**
         * Looks up RuntimeCompat.recordBootstrap once and caches the handle in cell 5, which
         * toString, hashCode and equals of Text all share.
         */
        private static MethodHandle bootstrapHandle() {
            Linkage linked = Linkage.cells.get(5);
            if (linked == null) {
                try {
                    linked = Linkage.keep(5, MethodHandles.lookup().findStatic(RuntimeCompat.class,
                        "recordBootstrap", Text.bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    // failure turns the reflective exception into a matching LinkageError so it
                    // can be cached and rethrown like any other link error.
                    linked = Linkage.keep(5, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(5, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        /**
         * Follows the usual invokedynamic bootstrap shape of lookup, name, type and trailing
         * static arguments; the record class and the component names travel as those trailing
         * arguments.
         */
        private static MethodType bootstrapType() {
            return MethodType.methodType(CallSite.class, new Class<?>[] {
                MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class});
        }

        private static MethodType toStringType() {
            return MethodType.methodType(String.class, new Class<?>[] {Text.class});
        }

        /**
         * Implements record hashCode through a lazily linked record bootstrap.
         */
        @Override
        public final int hashCode() {
            // Cell 6 caches the hashCode call site and follows the same first-writer-wins linking
            // as toString.
            Linkage linked = Linkage.cells.get(6);
            if (linked == null) {
                try {
                    linked = Linkage.keep(6, Linkage.site(Text.bootstrapHandle(), MethodHandles.lookup(),
                        "hashCode", Text.hashCodeType(), Text.class, "text"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(6, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(this);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            return MethodType.methodType(int.class, new Class<?>[] {Text.class});
        }

        /**
         * Implements record equals through a lazily linked record bootstrap.
         */
        @Override
        public final boolean equals(Object object) {
            // Cell 7 caches the equals call site; its target takes the receiver and the other
            // object, matching equalsType.
            Linkage linked = Linkage.cells.get(7);
            if (linked == null) {
                try {
                    linked = Linkage.keep(7, Linkage.site(Text.bootstrapHandle(), MethodHandles.lookup(),
                        "equals", Text.equalsType(), Text.class, "text"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(7, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(this, object);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            return MethodType.methodType(boolean.class, new Class<?>[] {Text.class, Object.class});
        }
    }

    /**
     * A typed refusal — the bytes were not UTF-8, or the text was too large.
     */
    @RecordInfo({"key", "arguments"})
    public static final class Refused implements Result {
        /** Translation key for the refusal message. */
        private final String key;
        /** Translation arguments, copied on construction. */
        private final Map<String, Object> arguments;

        public Refused(String key, Map<String, Object> arguments) {
            this.key = key;
            this.arguments = RuntimeCompat.mapCopyOf(arguments);
        }

        // Builds the size refusal with the single argument max → 32767, the same limit that
        // normalise checks.
        public static Refused tooLarge() {
            Map<String, Object> args = RuntimeCompat.mapOfVarargs("max", 32767);
            return new Refused(TOO_LARGE_KEY, args);
        }

        public String key() {
            return key;
        }

        public Map<String, Object> arguments() {
            return arguments;
        }

        @Override
        public final String toString() {
            // Refused uses cell 0 for toString, 1 for its bootstrap handle, 2 for hashCode and 3
            // for equals; the component list "key;arguments" names both fields in declaration
            // order.
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    linked = Linkage.keep(0, Linkage.site(Refused.bootstrapHandle(), MethodHandles.lookup(),
                        "toString", Refused.toStringType(), Refused.class, "key;arguments"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(0, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(this);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        // Cell 1 holds the bootstrap handle shared by the three Refused methods, looked up the
        // same way as Text's handle in cell 5.
        private static MethodHandle bootstrapHandle() {
            Linkage linked = Linkage.cells.get(1);
            if (linked == null) {
                try {
                    linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class,
                        "recordBootstrap", Refused.bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(1, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(1, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            return MethodType.methodType(CallSite.class, new Class<?>[] {
                MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class});
        }

        private static MethodType toStringType() {
            return MethodType.methodType(String.class, new Class<?>[] {Refused.class});
        }

        @Override
        public final int hashCode() {
            // Cell 2 caches the hashCode call site; a cached link error is rethrown on every call.
            Linkage linked = Linkage.cells.get(2);
            if (linked == null) {
                try {
                    linked = Linkage.keep(2, Linkage.site(Refused.bootstrapHandle(), MethodHandles.lookup(),
                        "hashCode", Refused.hashCodeType(), Refused.class, "key;arguments"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(2, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(this);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            return MethodType.methodType(int.class, new Class<?>[] {Refused.class});
        }

        @Override
        public final boolean equals(Object object) {
            // Cell 3 caches the equals call site, linked with the type (Refused, Object)boolean.
            Linkage linked = Linkage.cells.get(3);
            if (linked == null) {
                try {
                    linked = Linkage.keep(3, Linkage.site(Refused.bootstrapHandle(), MethodHandles.lookup(),
                        "equals", Refused.equalsType(), Refused.class, "key;arguments"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(3, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(this, object);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            return MethodType.methodType(boolean.class, new Class<?>[] {Refused.class, Object.class});
        }
    }

    /**
     * The byte-order mark as it appears after decoding; only one at index 0 is removed.
     */
    private static final char BOM = '\ufeff';

    private TextImport() {
    }

    /** Decode raw file bytes as UTF-8 and normalise, or refuse. */
    public static Result decode(byte[] bytes) {
        // A new decoder is made for each call, since CharsetDecoder keeps state. REPORT makes bad
        // input throw CharacterCodingException instead of being replaced, so a lone 0xC3 byte, a
        // lead byte with no continuation, gets the not-UTF-8 refusal. A null array throws from
        // ByteBuffer.wrap.
        try {
            String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
            // The size check runs in normalise after decoding, so the limit counts chars of the
            // normalised text, not input bytes.
            return normalise(text);
        } catch (CharacterCodingException notUtf8) {
            return new Refused(NOT_UTF8_KEY, RuntimeCompat.mapOfVarargs());
        }
    }

    /** Strip a leading BOM, fold {@code \r\n}/{@code \r} to {@code \n}, then bound the size. */
    public static Result normalise(String raw) {
        String value = raw;
        // The isEmpty guard keeps charAt(0) from throwing on empty input, which yields Text(""); a
        // null string throws here. A second BOM after the first stays in the text.
        if (!value.isEmpty() && value.charAt(0) == BOM) {
            value = value.substring(1);
        }
        // Order matters: folding \r\n first turns each pair into a single \n. Run the other way,
        // "a\r\nb" would become "a\n\nb". For example, "a\r\rb\r\n" becomes "a\r\rb\n" and then
        // "a\n\nb\n".
        value = value.replace("\r\n", "\n").replace('\r', '\n');
        // The length is counted in UTF-16 chars after stripping and folding, so 32767 chars pass
        // and 32768 are refused; CRLF text can pass even when its raw form was longer.
        if (value.length() > 32767) {
            return Refused.tooLarge();
        }
        return new Text(value);
    }

    /** Per-call-site link cache: each cell holds either the linked value or the error from linking it. */
    private static final class Linkage {

        /**
         * Eight cells addressed by fixed indices; null means not yet linked, and once set a cell
         * is never replaced.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);

        /**
         * A cell entry holds either the linked value or the error from linking it.
         */
        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell, so the first writer wins and every racer
         * gets that same Linkage back; the losers' results are dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached error on every call when linking failed, so a broken link fails the
         * same way each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The arguments are (lookup, name, type, …), so arguments[2] is the expected MethodType.
         * The result must be a CallSite whose target has exactly that type, or invokeExact at the
         * caller would fail. Errors pass through unchanged, and any other throwable, including the
         * two thrown here, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Accepts only a bootstrap whose first parameter is Lookup and that takes at least two
         * parameters. It then passes the result through identity for the class at arguments[2], so
         * a result of the wrong class fails the cast and is wrapped as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
         * IncompatibleClassChangeError, each with the same message.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                failure = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(cause.getMessage());
            }
            // Uses the underlying cause as the cause when there is one, otherwise the reflective
            // exception itself.
            failure.initCause(cause.getCause() == null ? cause : cause.getCause());
            return failure;
        }

        /**
         * The cast to T is erased, so any Throwable, checked or not, is rethrown unchanged. The
         * declared RuntimeException return lets callers write throw pass(e), so the compiler sees
         * the method end there.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}

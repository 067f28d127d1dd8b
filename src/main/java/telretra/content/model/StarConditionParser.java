package telretra.content.model;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RuntimeCompat;
import telretra.lang.profile.ConstructIds;

/**
 * Parses the quest-data condition mini-grammar into a {@link
 * StarCondition} tree. Grammar (space-tolerant, `,` is not a
 * grammar character):
 *
 * <pre>
 *   expr  := or
 *   or    := and ('||' and)*
 *   and   := unary ('&&' unary)*
 *   unary := '!' unary | '(' expr ')' | atom
 *   atom  := objectives_complete
 *          | cycles '<=' NUM
 *          | source_lines '<=' NUM
 *          | uses ':' feature-id
 *          | calls ':' IDENT          (sugar for a uses: feature id derived from IDENT)
 * </pre>
 *
 * <p>Precedence is the usual: {@code !} binds tightest, then {@code &&},
 * then {@code ||}. A malformed condition is a typed {@link ParseException}
 * naming the offset.
 */
public final class StarConditionParser {

    /** Thrown on any condition-grammar violation; carries the source offset. */
    public static final class ParseException extends RuntimeException {

        private static final long serialVersionUID = 1L;
        private final int offset;

        ParseException(String message, int offset) {
            super(offsetMessage(message, offset));
            this.offset = offset;
        }

        public int offset() {
            return offset;
        }

        private static String offsetMessage(String message, int offset) {
            Linkage linked = Linkage.cells.get(6);
            if (linked == null) {
                try {
                    linked = Linkage.keep(6,
                            Linkage.site(offsetConcatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                                    messageOffsetType(), "\u0001 at offset \u0001"),
                            null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(6, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(message, offset);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodHandle offsetConcatBootstrap() {
            Linkage linked = Linkage.cells.get(7);
            if (linked == null) {
                try {
                    linked = Linkage.keep(7, MethodHandles.lookup().findStatic(RuntimeCompat.class,
                            "makeConcatWithConstants", offsetConcatBootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(7, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(7, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType offsetConcatBootstrapType() {
            Class<?>[] parameters =
                    {MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class};
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType messageOffsetType() {
            Class<?>[] parameters = {String.class, int.class};
            return MethodType.methodType(String.class, parameters);
        }
    }

    private final String text;
    private int pos;

    private StarConditionParser(String text) {
        this.text = text;
    }

    /** Parses a whole condition, requiring the full string be consumed. */
    public static StarCondition parse(String text) {
        StarConditionParser parser = new StarConditionParser(text);
        StarCondition root = parser.parseOr();
        parser.skipSpaces();
        if (parser.pos != text.length()) {
            throw new ParseException(concatUnexpected(text.substring(parser.pos)), parser.pos);
        }
        return root;
    }

    private StarCondition parseOr() {
        StarCondition left = parseAnd();
        while (consume("||")) {
            left = new StarCondition.Or(left, parseAnd());
        }
        return left;
    }

    private StarCondition parseAnd() {
        StarCondition left = parseUnary();
        while (consume("&&")) {
            left = new StarCondition.And(left, parseUnary());
        }
        return left;
    }

    private StarCondition parseUnary() {
        skipSpaces();
        if (consume("!")) {
            // Chained negation is accepted (redundant but lawful).
            return new StarCondition.Not(parseUnary());
        }
        if (consume("(")) {
            StarCondition inner = parseOr();
            skipSpaces();
            if (!consume(")")) {
                throw new ParseException("Expected ')'", pos);
            }
            return inner;
        }
        return parseAtom();
    }

    private StarCondition parseAtom() {
        skipSpaces();
        int start = pos;
        String word = readWord();
        if (word.isEmpty()) {
            throw new ParseException("Expected a condition", start);
        }
        return switch (word) {
            case "objectives_complete" -> new StarCondition.ObjectivesComplete();
            case "uses" -> {
                if (!consume(":")) {
                    throw new ParseException("Expected ':' after 'uses'", pos);
                }
                int idStart = pos;
                String featureId = readWord();
                if (featureId.isEmpty()) {
                    throw new ParseException("Expected a feature id after 'uses:'", idStart);
                }
                // Malformed feature ids are rejected at the id's offset.
                if (!ConstructIds.isWellFormed(featureId)) {
                    throw new ParseException(concatMalformedFeature(featureId), idStart);
                }
                yield new StarCondition.UsesFeature(featureId);
            }
            case "cycles" -> new StarCondition.CyclesAtMost(readAtMostNumber());
            case "source_lines" -> {
                int numberStart = pos;
                long value = readAtMostNumber();
                if (value > Integer.MAX_VALUE) {
                    throw new ParseException("Line count out of range", numberStart);
                }
                yield new StarCondition.SourceLinesAtMost((int) value);
            }
            case "calls" -> {
                if (!consume(":")) {
                    throw new ParseException("Expected ':' after 'calls'", pos);
                }
                int idStart = pos;
                String callName = readWord();
                if (callName.isEmpty()) {
                    throw new ParseException("Expected a function name after 'calls:'", idStart);
                }
                // `calls:` is sugar: the function name is lowered to a
                // feature id here, so evaluation sees exactly the uses:
                // semantics.
                String sugared = concatCallFeature(callName);
                if (!ConstructIds.isWellFormed(sugared)) {
                    throw new ParseException(concatMalformedCall(sugared), idStart);
                }
                yield new StarCondition.UsesFeature(sugared);
            }
            default -> throw new ParseException(concatUnknownCondition(word), start);
        };
    }

    private long readAtMostNumber() {
        skipSpaces();
        if (!consume("<=")) {
            throw new ParseException("Expected '<='", pos);
        }
        skipSpaces();
        int start = pos;
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
            pos++;
        }
        if (start == pos) {
            throw new ParseException("Expected a number", start);
        }
        try {
            return Long.parseLong(text.substring(start, pos));
        } catch (NumberFormatException format) {
            throw new ParseException("Number out of range", start);
        }
    }

    private String readWord() {
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            boolean wordChar = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.';
            if (!wordChar) {
                break;
            }
            pos++;
        }
        return text.substring(start, pos);
    }

    private boolean consume(String token) {
        skipSpaces();
        if (text.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private void skipSpaces() {
        while (pos < text.length() && text.charAt(pos) == ' ') {
            pos++;
        }
    }

    private static String concatUnexpected(String rest) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                                stringType(), "Unexpected '\u0001'"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(rest);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle concatBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class,
                        "makeConcatWithConstants", concatBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType concatBootstrapType() {
        Class<?>[] parameters =
                {MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String concatMalformedFeature(String featureId) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                                stringType(), "Malformed feature id '\u0001'"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(featureId);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String concatCallFeature(String callName) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                                stringType(), "calls:\u0001"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callName);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String concatMalformedCall(String featureId) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                                stringType(), "Malformed call '\u0001'"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(featureId);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String concatUnknownCondition(String word) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
                                stringType(), "Unknown condition '\u0001'"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(word);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /** Lazily links and caches the call sites and bootstrap handles used above, one cell each. */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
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
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

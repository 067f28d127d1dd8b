package telretra.lang.edit;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;

/// A small recursive-descent JSON reader producing plain Java values: objects become a
/// member-ordered [LinkedHashMap], arrays a [List], strings a [String], number tokens without
/// fraction or exponent a [Long], other numbers a [Double], with `true`/`false`/`null` as
/// themselves. It reads one top-level value with nothing but whitespace around it and rejects a
/// duplicate member name anywhere; a malformed document is an [IllegalArgumentException] naming
/// the offending position.
final class Json {

        private final String text;
        private int at;

        private Json(final String text) {
                this.text = text;
        }

        /// The one top-level JSON value of [text], with nothing but whitespace around it.
        static @Nullable Object parse(final String text) {
                final Json json = new Json(text);
                final Object value = json.value();
                json.skipWhitespace();
                if (json.at != text.length()) {
                        throw json.error("trailing characters");
                }
                return value;
        }

        private @Nullable Object value() {
                skipWhitespace();
                if (at >= text.length()) {
                        throw error("unexpected end of input");
                }
                return switch (text.charAt(at)) {
                        case '{' -> object();
                        case '[' -> array();
                        case '"' -> string();
                        case 't' -> literal("true", true);
                        case 'f' -> literal("false", false);
                        case 'n' -> literal("null", null);
                        default -> number();
                };
        }

        private Map<String, @Nullable Object> object() {
                final Map<String, @Nullable Object> members = new LinkedHashMap<>();
                at++;
                skipWhitespace();
                if (peek() == '}') {
                        at++;
                        return members;
                }
                while (true) {
                        skipWhitespace();
                        if (peek() != '"') {
                                throw error("expected a member name");
                        }
                        final String name = string();
                        skipWhitespace();
                        expect(':');
                        final Object value = value();
                        if (members.containsKey(name)) {
                                throw error(duplicateMemberText(name));
                        }
                        members.put(name, value);
                        skipWhitespace();
                        final char next = peek();
                        if (next == ',') {
                                at++;
                                continue;
                        }
                        expect('}');
                        return members;
                }
        }

        private List<@Nullable Object> array() {
                final List<@Nullable Object> elements = new ArrayList<>();
                at++;
                skipWhitespace();
                if (peek() == ']') {
                        at++;
                        return elements;
                }
                while (true) {
                        elements.add(value());
                        skipWhitespace();
                        final char next = peek();
                        if (next == ',') {
                                at++;
                                continue;
                        }
                        expect(']');
                        return elements;
                }
        }

        private String string() {
                final StringBuilder out = new StringBuilder();
                at++;
                while (true) {
                        if (at >= text.length()) {
                                throw error("unterminated string");
                        }
                        final char c = text.charAt(at++);
                        if (c == '"') {
                                return out.toString();
                        }
                        if (c < 0x20) {
                                throw error("control character in string");
                        }
                        if (c != '\\') {
                                out.append(c);
                                continue;
                        }
                        if (at >= text.length()) {
                                throw error("unterminated escape");
                        }
                        final char escape = text.charAt(at++);
                        switch (escape) {
                                case '"', '\\', '/' -> out.append(escape);
                                case 'b' -> out.append('\b');
                                case 'f' -> out.append('\f');
                                case 'n' -> out.append('\n');
                                case 'r' -> out.append('\r');
                                case 't' -> out.append('\t');
                                case 'u' -> {
                                        if (at + 4 > text.length()) {
                                                throw error("truncated \\u escape");
                                        }
                                        try {
                                                out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                                        } catch (final NumberFormatException e) {
                                                throw error("invalid \\u escape");
                                        }
                                        at += 4;
                                }
                                default -> throw error(badEscapeText(escape));
                        }
                }
        }

        private @Nullable Object literal(final String word, final @Nullable Object value) {
                if (!text.startsWith(word, at)) {
                        throw error("unexpected character");
                }
                at += word.length();
                return value;
        }

        private Object number() {
                final int start = at;
                if (peek() == '-') {
                        at++;
                }
                boolean integral = true;
                while (at < text.length()) {
                        final char c = text.charAt(at);
                        if (c >= '0' && c <= '9') {
                                at++;
                        } else if (c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') {
                                integral = false;
                                at++;
                        } else {
                                break;
                        }
                }
                final String spelling = text.substring(start, at);
                try {
                        return integral ? (Object) Long.valueOf(Long.parseLong(spelling)) : Double.valueOf(Double.parseDouble(spelling));
                } catch (final NumberFormatException e) {
                        throw error(badNumberText(spelling));
                }
        }

        private char peek() {
                return at < text.length() ? text.charAt(at) : '\0';
        }

        private void expect(final char c) {
                if (peek() != c) {
                        throw error(expectedText(c));
                }
                at++;
        }

        private void skipWhitespace() {
                while (at < text.length()) {
                        final char c = text.charAt(at);
                        if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                                at++;
                        } else {
                                break;
                        }
                }
        }

        private IllegalArgumentException error(final String message) {
                return new IllegalArgumentException(positionedText(at, message));
        }

        // String concatenations linked through RuntimeCompat's concat factory on first use.
        private static String duplicateMemberText(final String name) {
                Linkage linked = Linkage.cells.get(0);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(0,
                                                Linkage.site(concatFactory(), MethodHandles.lookup(), "makeConcatWithConstants",
                                                                stringConcatType(), "duplicate member \"\u0001\""), null);
                        } catch (final LinkageError error) {
                                linked = Linkage.keep(0, null, error);
                        }
                }
                try {
                        return (String) ((CallSite) linked.get()).getTarget().invokeExact(name);
                } catch (final Throwable thrown) {
                        throw Linkage.pass(thrown);
                }
        }

        private static MethodHandle concatFactory() {
                Linkage linked = Linkage.cells.get(1);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(1,
                                                MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants",
                                                                factoryType()), null);
                        } catch (final ReflectiveOperationException error) {
                                linked = Linkage.keep(1, null, Linkage.failure(error));
                        } catch (final LinkageError error) {
                                linked = Linkage.keep(1, null, error);
                        }
                }
                return (MethodHandle) linked.get();
        }

        private static MethodType factoryType() {
                final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class,
                                Object[].class};
                return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType stringConcatType() {
                final Class<?>[] parameters = {String.class};
                return MethodType.methodType(String.class, parameters);
        }

        private static String badEscapeText(final char escape) {
                Linkage linked = Linkage.cells.get(2);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(2,
                                                Linkage.site(concatFactory(), MethodHandles.lookup(), "makeConcatWithConstants",
                                                                charConcatType(), "invalid escape \\\u0001"), null);
                        } catch (final LinkageError error) {
                                linked = Linkage.keep(2, null, error);
                        }
                }
                try {
                        return (String) ((CallSite) linked.get()).getTarget().invokeExact(escape);
                } catch (final Throwable thrown) {
                        throw Linkage.pass(thrown);
                }
        }

        private static MethodType charConcatType() {
                final Class<?>[] parameters = {char.class};
                return MethodType.methodType(String.class, parameters);
        }

        private static String badNumberText(final String spelling) {
                Linkage linked = Linkage.cells.get(3);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(3,
                                                Linkage.site(concatFactory(), MethodHandles.lookup(), "makeConcatWithConstants",
                                                                stringConcatType(), "invalid number \u0001"), null);
                        } catch (final LinkageError error) {
                                linked = Linkage.keep(3, null, error);
                        }
                }
                try {
                        return (String) ((CallSite) linked.get()).getTarget().invokeExact(spelling);
                } catch (final Throwable thrown) {
                        throw Linkage.pass(thrown);
                }
        }

        private static String expectedText(final char expected) {
                Linkage linked = Linkage.cells.get(4);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(4,
                                                Linkage.site(concatFactory(), MethodHandles.lookup(), "makeConcatWithConstants",
                                                                charConcatType(), "expected '\u0001'"), null);
                        } catch (final LinkageError error) {
                                linked = Linkage.keep(4, null, error);
                        }
                }
                try {
                        return (String) ((CallSite) linked.get()).getTarget().invokeExact(expected);
                } catch (final Throwable thrown) {
                        throw Linkage.pass(thrown);
                }
        }

        private static String positionedText(final int position, final String message) {
                Linkage linked = Linkage.cells.get(5);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(5,
                                                Linkage.site(concatFactory(), MethodHandles.lookup(), "makeConcatWithConstants",
                                                                intStringConcatType(), "at offset \u0001: \u0001"), null);
                        } catch (final LinkageError error) {
                                linked = Linkage.keep(5, null, error);
                        }
                }
                try {
                        return (String) ((CallSite) linked.get()).getTarget().invokeExact(position, message);
                } catch (final Throwable thrown) {
                        throw Linkage.pass(thrown);
                }
        }

        private static MethodType intStringConcatType() {
                final Class<?>[] parameters = {int.class, String.class};
                return MethodType.methodType(String.class, parameters);
        }

        /// A linked value or the error linking it failed with, cached once per cell.
        private static final class Linkage {
                static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
                final Object value;
                final LinkageError error;

                Linkage(final Object value, final LinkageError error) {
                        this.value = value;
                        this.error = error;
                }

                // The first result stored in a cell wins.
                static Linkage keep(final int cell, final Object value, final LinkageError error) {
                        cells.compareAndSet(cell, null, new Linkage(value, error));
                        return cells.get(cell);
                }

                Object get() {
                        if (error != null) {
                                throw error;
                        }
                        return value;
                }

                static Object site(final MethodHandle bootstrap, final Object... arguments) {
                        try {
                                final Object made = bootstrap.invokeWithArguments(arguments);
                                if (!(made instanceof CallSite)) {
                                        throw new ClassCastException();
                                }
                                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                                        throw new WrongMethodTypeException();
                                }
                                return made;
                        } catch (final Error error) {
                                throw error;
                        } catch (final Throwable thrown) {
                                throw new BootstrapMethodError(thrown);
                        }
                }

                static Object constant(final MethodHandle bootstrap, final Object... arguments) {
                        try {
                                if (bootstrap.type().parameterCount() < 2
                                                || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                                        throw new BootstrapMethodError();
                                }
                                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                        } catch (final Error error) {
                                throw error;
                        } catch (final Throwable thrown) {
                                throw new BootstrapMethodError(thrown);
                        }
                }

                static LinkageError failure(final ReflectiveOperationException thrown) {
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

                // Rethrows any throwable unchecked.
                @SuppressWarnings("unchecked")
                static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
                        throw (T) thrown;
                }
        }
}

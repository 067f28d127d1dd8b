/*
 * Static helpers that each forward to one JDK method of the same meaning, plus three invokedynamic
 * bootstraps that unpack their arguments and hand on to ObjectMethods, StringConcatFactory and
 * SwitchBootstraps. The helpers behave exactly as the JDK methods they wrap, including the
 * exceptions those methods throw on null, empty or duplicate input.
 */
package telretra.compat;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.StringConcatException;
import java.lang.invoke.StringConcatFactory;
import java.lang.runtime.ObjectMethods;
import java.lang.runtime.SwitchBootstraps;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The project's Java-compatibility helpers: each one does what the JDK method it is named after
 * does, and the three bootstrap methods hand on to the JDK's own bootstraps for back-ported records,
 * string concatenations and type switches.
 */
public final class RuntimeCompat {

    private RuntimeCompat() {
    }

    /**
     * Bootstrap for a back-ported record's {@code equals}, {@code hashCode} and {@code toString}.
     *
     * @param arguments the record class, then its component names joined by {@code ;}
     */
    public static CallSite recordBootstrap(MethodHandles.Lookup lookup, String name, MethodType type,
            Object... arguments) throws Throwable {
        Class<?> recordClass = (Class<?>) arguments[0];
        String names = (String) arguments[1];
        // An empty name list must give zero components, since splitting "" would give one empty
        // name and getDeclaredField would fail on it; "x;y" gives two getters.
        String[] components = names.isEmpty() ? new String[0] : names.split(";");
        MethodHandle[] getters = new MethodHandle[components.length];
        for (int i = 0; i < components.length; i++) {
            // Each getter is found through the caller's lookup, so the record class must give that
            // lookup access to its fields; a missing name throws NoSuchFieldException.
            Class<?> fieldType = recordClass.getDeclaredField(components[i]).getType();
            getters[i] = lookup.findGetter(recordClass, components[i], fieldType);
        }
        // The names string goes on unchanged. The cast holds for invokedynamic call sites, where
        // the bootstrap returns a CallSite.
        return (CallSite) ObjectMethods.bootstrap(lookup, name, type, recordClass, names, getters);
    }

    /** Bootstrap for a back-ported string concatenation: {@link StringConcatFactory#makeConcatWithConstants}. */
    public static CallSite makeConcatWithConstants(MethodHandles.Lookup lookup, String name, MethodType type,
            String recipe, Object... constants) throws StringConcatException {
        return StringConcatFactory.makeConcatWithConstants(lookup, name, type, recipe, constants);
    }

    /** Bootstrap for a back-ported pattern switch: {@link SwitchBootstraps#typeSwitch}. */
    public static CallSite typeSwitch(MethodHandles.Lookup lookup, String name, MethodType type,
            Object... labels) {
        // The resulting call site yields the index of the first label the value matches.
        return SwitchBootstraps.typeSwitch(lookup, name, type, labels);
    }

    public static ByteView byteArrayViewVarHandle(Class<?> viewArrayClass, ByteOrder order) {
        // The byte order and view type are fixed here for the life of the returned ByteView.
        return new ByteView(MethodHandles.byteArrayViewVarHandle(viewArrayClass, order));
    }

    public static boolean arraysEquals(int[] a, int aFrom, int aTo, int[] b, int bFrom, int bTo) {
        // Compares aFrom to aTo with bFrom to bTo, each end exclusive; ranges of different length
        // are unequal, and a bad range throws.
        return Arrays.equals(a, aFrom, aTo, b, bFrom, bTo);
    }

    public static ByteBuffer byteBufferSlice(ByteBuffer buffer, int index, int length) {
        // The index is absolute, not counted from the buffer's position, and the slice shares the
        // buffer's content.
        return buffer.slice(index, length);
    }

    public static boolean charSequenceIsEmpty(CharSequence text) {
        return text.isEmpty();
    }

    public static int clamp(long value, int min, int max) {
        // Narrows a long into an int range, for example clamp(5000000000L, 0, 100) gives 100; a
        // min above max throws IllegalArgumentException.
        return Math.clamp(value, min, max);
    }

    public static long multiplyHigh(long a, long b) {
        // Gives the high 64 bits of the 128-bit signed product; for example 2^62 times 4 is 2^64,
        // so the result is 1.
        return Math.multiplyHigh(a, b);
    }

    public static String filesReadString(Path path, Charset charset) throws IOException {
        return Files.readString(path, charset);
    }

    public static Path filesWriteString(Path path, CharSequence text, Charset charset, OpenOption... options)
            throws IOException {
        // With no options the file is created or truncated before writing.
        return Files.writeString(path, text, charset, options);
    }

    public static byte[] readAllBytes(InputStream in) throws IOException {
        // Reads to the end of the stream and leaves the stream open.
        return in.readAllBytes();
    }

    public static <E> E getFirst(List<E> list) {
        // Throws NoSuchElementException on an empty list, as getLast does.
        return list.getFirst();
    }

    public static <E> E getLast(List<E> list) {
        return list.getLast();
    }

    public static <E> E removeLast(List<E> list) {
        // Changes the list given; an unmodifiable list throws.
        return list.removeLast();
    }

    public static <E> List<E> reversed(List<E> list) {
        // A view, not a copy: later changes to the list show in it.
        return list.reversed();
    }

    @SafeVarargs
    public static <E> List<E> listOf(E... elements) {
        // Null elements throw NullPointerException, and the list is unmodifiable.
        return List.of(elements);
    }

    public static <E> List<E> listCopyOf(Collection<? extends E> elements) {
        return List.copyOf(elements);
    }

    @SafeVarargs
    public static <E> Set<E> setOf(E... elements) {
        // Duplicate elements throw IllegalArgumentException, unlike adding to a HashSet.
        return Set.of(elements);
    }

    public static <E> Set<E> setCopyOf(Collection<? extends E> elements) {
        // Duplicates collapse here instead of throwing.
        return Set.copyOf(elements);
    }

    public static <K, V> Map<K, V> mapCopyOf(Map<? extends K, ? extends V> map) {
        return Map.copyOf(map);
    }

    public static <K, V> Map.Entry<K, V> mapEntry(K key, V value) {
        return Map.entry(key, value);
    }

    @SafeVarargs
    public static <K, V> Map<K, V> mapOfEntries(Map.Entry<? extends K, ? extends V>... entries) {
        return Map.ofEntries(entries);
    }

    public static <K, V> Map<K, V> mapOfVarargs() {
        return Map.of();
    }

    public static <K, V> Map<K, V> mapOfVarargs(K k1, V v1) {
        // In every mapOfVarargs a repeated key throws IllegalArgumentException, and a null key or
        // value throws NullPointerException.
        return Map.of(k1, v1);
    }

    public static <K, V> Map<K, V> mapOfVarargs(K k1, V v1, K k2, V v2) {
        return Map.of(k1, v1, k2, v2);
    }

    public static <K, V> Map<K, V> mapOfVarargs(K k1, V v1, K k2, V v2, K k3, V v3) {
        return Map.of(k1, v1, k2, v2, k3, v3);
    }

    public static <K, V> Map<K, V> mapOfVarargs(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4) {
        return Map.of(k1, v1, k2, v2, k3, v3, k4, v4);
    }

    public static <K, V> Map<K, V> mapOfVarargs(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5) {
        return Map.of(k1, v1, k2, v2, k3, v3, k4, v4, k5, v5);
    }

    public static <T> boolean optionalIsEmpty(Optional<T> optional) {
        return optional.isEmpty();
    }

    public static boolean optionalIntIsEmpty(OptionalInt optional) {
        return optional.isEmpty();
    }

    public static <T> Optional<T> optionalOr(Optional<T> optional,
            Supplier<? extends Optional<? extends T>> supplier) {
        // The supplier runs only when the optional is empty.
        return optional.or(supplier);
    }

    public static <T> T optionalOrElseThrow(Optional<T> optional) {
        // Throws NoSuchElementException when empty.
        return optional.orElseThrow();
    }

    public static <T> Stream<T> optionalStream(Optional<T> optional) {
        return optional.stream();
    }

    public static <T> void optionalIfPresentOrElse(Optional<T> optional, Consumer<? super T> action,
            Runnable emptyAction) {
        optional.ifPresentOrElse(action, emptyAction);
    }

    public static <T> List<T> streamToList(Stream<T> stream) {
        // The list is unmodifiable, unlike the one from Collectors.toList.
        return stream.toList();
    }

    public static <T, K, U> Collector<T, ?, Map<K, U>> toUnmodifiableMap(Function<? super T, ? extends K> keys,
            Function<? super T, ? extends U> values) {
        // A repeated key makes the collector throw IllegalStateException.
        return Collectors.toUnmodifiableMap(keys, values);
    }

    public static <T> Collector<T, ?, Set<T>> toUnmodifiableSet() {
        return Collectors.toUnmodifiableSet();
    }

    public static StringBuilder sbRepeat(StringBuilder builder, int codePoint, int count) {
        // Appends the code point count times; a negative count throws.
        return builder.repeat(codePoint, count);
    }

    public static boolean stringIsBlank(String text) {
        // True for an empty string or one made only of whitespace.
        return text.isBlank();
    }

    public static Stream<String> stringLines(String text) {
        // Splits on \n, \r and \r\n, without a trailing empty line.
        return text.lines();
    }

    public static String stringRepeat(String text, int count) {
        return text.repeat(count);
    }

    public static String stringStrip(String text) {
        // Strips Unicode whitespace, which trim does not.
        return text.strip();
    }

    public static String stringStripLeading(String text) {
        return text.stripLeading();
    }

    public static String stringStripTrailing(String text) {
        return text.stripTrailing();
    }
}

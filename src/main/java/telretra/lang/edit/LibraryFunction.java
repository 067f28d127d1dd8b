package telretra.lang.edit;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * One documented library function: the signature in source form, the doc key that resolves its
 * documentation, and the optional unlocking upgrade reference.
 *
 * <p>Carries per-locale summary maps (short paragraphs) and sentence maps (single lines), each a map from
 * language tag to text. The identity methods ({@code toString}, {@code hashCode}, {@code equals}) are
 * linked at runtime through {@code RuntimeCompat.recordBootstrap} over the components listed in
 * {@link RecordInfo}.</p>
 *
 * @param name function name
 * @param header engine name and descriptor of the function
 * @param signature the signature in source form
 * @param docKey documentation key
 * @param unlockReference the upgrade that unlocks the function, or {@code null} when available from the start
 * @param cost cost of the function
 * @param summaries per-locale summary paragraphs (language tag &rarr; text)
 * @param sentences per-locale one-line sentences (language tag &rarr; text)
 */
@RecordInfo({ "name", "header", "signature", "docKey", "unlockReference", "cost", "summaries", "sentences" })
public final class LibraryFunction {

    private final String name;
    private final String header;
    private final String signature;
    private final String docKey;
    private final @Nullable String unlockReference;
    private final int cost;
    private final Map<String, String> summaries;  // copied on construction
    private final Map<String, String> sentences;
    
    /**
     * Creates the value with per-locale summary and sentence maps.
     * 
     * <p>The maps are copied immutably.</p>
     */
    public LibraryFunction(String name, String header, String signature, String docKey, @Nullable String unlockReference, int cost, Map<String, String> summaries, Map<String, String> sentences) {
        // Parameters are rebound to the copies so that the field assignments below store the
        // copies, not the caller's maps.
        summaries = RuntimeCompat.mapCopyOf(summaries);
        sentences = RuntimeCompat.mapCopyOf(sentences);
        
        this.name = name;
        
        this.header = header;
        
        this.signature = signature;
        
        this.docKey = docKey;
        
        this.unlockReference = unlockReference;
        
        this.cost = cost;
        
        this.summaries = summaries;
        
        this.sentences = sentences;
    }
    
    /** 
     * Creates the value with summaries but no sentences.
     */
    public LibraryFunction(String name, String header, String signature, String docKey, @Nullable String unlockReference, int cost, Map<String, String> summaries) {
        // The sentence map is empty here, so sentence(...) is always empty for values built this
        // way.
        this(name, header, signature, docKey, unlockReference, cost, summaries, RuntimeCompat.mapOfVarargs());
    }

    /** 
     * Creates the value without documentation maps and with zero cost.
     */
    public LibraryFunction(String name, String header, String signature, String docKey, @Nullable String unlockReference) {
        // Zero cost and an empty summary map, so summary(...) is always empty for values built
        // this way.
        this(name, header, signature, docKey, unlockReference, 0, RuntimeCompat.mapOfVarargs());
    }

    /** 
     * Creates the value without documentation maps and without an unlocking upgrade reference.
     */
    public LibraryFunction(String name, String header, String signature, String docKey) { this(name, header, signature, docKey, null); }

    /**
     * The locale's summary paragraph, looked up by the tag's language part, falling back to English.
     * 
     * @param locale a locale tag such as {@code en_US} or {@code en-US}
     * @return the summary; empty when neither the language nor English is mapped
     */
    public Optional<String> summary(String locale) { return localized(summaries, locale); }

    /**
     * The locale's one-line sentence, looked up by the tag's language part, falling back to English.
     * 
     * @param locale a locale tag such as {@code en_US} or {@code en-US}
     * @return the sentence; empty when neither the language nor English is mapped
     */
    public Optional<String> sentence(String locale) { return localized(sentences, locale); }

    /**
     * Resolves a locale tag against a documentation map; the split tolerates both tag separators, the
     * platform default locale is never consulted.
     *
     * @param texts the per-locale text map
     * @param locale a locale tag such as {@code en_US} or {@code en-US}
     * @return the resolved text, or empty when none of the candidates is mapped
     */
    private static Optional<String> localized(Map<String, String> texts, String locale) {
        // Lowercased with the root locale, so "EN_us" resolves to "en" whatever the platform
        // default is.
        String language = locale.toLowerCase(Locale.ROOT);
        
        // The first '_' or '-' ends the language part; a tag without a separator is used whole, so
        // "de" looks up "de".
        for (int i = 0; i < language.length(); i++) {
            char c = language.charAt(i);
            
            if (c == '_' || c == '-') {
                language = language.substring(0, i);  // keep only the language part
                break;
            }
        }
        
        @Nullable String text = texts.get(language);
        
        if (text == null) text = texts.get("en"); // deterministic final fallback, never the platform default
        
        return Optional.ofNullable(text);
    }

    /** The upgrade reference that unlocks the function; empty when it is always available. */
    public Optional<String> unlock () { return Optional.ofNullable(unlockReference); }
    
    /** 
     * The signature's parameter types in source form, split at commas outside parentheses and
     * brackets. An empty list or {@code void} yields no parameters.
     */
    public List<String> parameters() {
        // Example: "int sum(int a, int[] b)" with name "sum" yields ["int a", "int[] b"].
        int open = parameterListStart();
        if (open < 0) return RuntimeCompat.listOf();
        
        int close = matchingClose(open);
        if (close < 0) return RuntimeCompat.listOf();
        
        String inside = signature.substring(open + 1, close).trim();
        
        if (inside.isEmpty() || inside.equals("void")) return RuntimeCompat.listOf();
        
        List<String> parameters = new ArrayList<>();
        
        int start = 0;
        int depth = 0;
        
        for (int i = 0; i < inside.length(); i++) {
            char c = inside.charAt(i);
            
            // Commas inside nested parentheses or brackets do not split, so "fn(int, int) f" stays
            // one parameter.
            if (c == '(' || c == '[') depth++;
            else if (c == ')' || c == ']') depth--;
            else if (c == ',' && depth == 0) {
                parameters.add(inside.substring(start, i).trim());
                start = i + 1;
            }
        }
        
        parameters.add(inside.substring(start).trim());
        
        return RuntimeCompat.listCopyOf(parameters);
    }
    
    /** 
     * The index of the parameter-list '(' directly behind the first whole-word occurrence of
     * {@link #name} that is followed by one (whitespace allowed in between). Without such an
     * occurrence, the '(' matching the last ')' is used; -1 when there is none.
     */
    private int parameterListStart() {
        // Example: "int checksum(int sum)" with name "sum" has no usable occurrence, because
        // "checksum" fails the word check and the lone "sum" is followed by ')'; the fallback then
        // returns 12.
        int from = 0;
        
        for (;;) {
            int at = signature.indexOf(name, from);
            if (at < 0) {
                // no whole-word occurrence: fall back to the '(' matching the last ')'
                int close = signature.lastIndexOf(')');
                
                int depth = 0;
                
                // When the signature has no ')', close is -1, the loop never runs and the result
                // is -1.
                for (int i = close; i >= 0; i--) {
                    char c = signature.charAt(i);
                    
                    if (c == ')') depth++;
                    else if (c == '(' && --depth == 0) return i;
                }
                
                return -1;
            }

            int after = at + name.length();

            boolean wholeWord = (at == 0 || !isIdentifierChar(signature.charAt(at - 1)))
                    && (after == signature.length() || !isIdentifierChar(signature.charAt(after)));
            
            int paren = after;
            while (paren < signature.length() && Character.isWhitespace(signature.charAt(paren))) paren++;
            
            if (wholeWord && paren < signature.length() && signature.charAt(paren) == '(') return paren;
            
            // The search advances by one character only, so overlapping occurrences are still
            // checked.
            from = at + 1;
        }
    }
    
    /** The ')' matching the '(' at {@code open}, or -1 on unbalanced input. */
    private int matchingClose(int open) {
        int depth = 0;
        
        // The scan starts on the '(' itself, so depth reaches 1 there and returns to 0 at its
        // partner.
        for (int i = open; i < signature.length(); i++) {
            char c = signature.charAt(i);
            
            if (c == '(') depth++;
            else if (c == ')' && --depth == 0) return i;
        }
        
        return -1;
    }

    /** Whether the character behaves like Java-source identifier material (word-boundary checks). */
    private static boolean isIdentifierChar(char c) { return Character.isLetterOrDigit(c) || c == '_'; }
    
    /** The record's components, in declaration order: name, header, signature, docKey, unlockReference, cost, summaries, sentences. */
    public String name() { return name; }
    
    /** The record's components, in declaration order: name, header, signature, docKey, unlockReference, cost, summaries, sentences. */
    public String header() { return header; }
    
    /** The record's components, in declaration order: name, header, signature, docKey, unlockReference, cost, summaries, sentences. */
    public String signature() { return signature; }
    
    /** The record's components, in declaration order: name, header, signature, docKey, unlockReference, cost, summaries, sentences. */
    public String docKey() { return docKey; }
    
    /** The record's components, in declaration order: name, header, signature, docKey, unlockReference, cost, summaries, sentences. */
    public @Nullable String unlockReference() { return unlockReference; }
    
    /** The record's components, in declaration order: name, header, signature, docKey, unlockReference, cost, summaries, sentences. */
    public int cost() { return cost; }
    
    /** The record's components, in declaration order: name, header, signature, docKey, unlockReference, cost, summaries, sentences. */
    public Map<String, String> summaries() { return summaries; }
    
    /** The record's components, in declaration order: name, header, signature, docKey, unlockReference, cost, summaries, sentences. */
    public Map<String, String> sentences() { return sentences; }
    
    // Lazily linked call sites and handles for the identity methods, cached once per cell; a linkage
    // failure is cached too and rethrown on every use.
    private static final class Linkage {
        /**
         * Cell 0 holds the toString site, cell 1 the bootstrap handle, cell 2 the hashCode site
         * and cell 3 the equals site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; } 
        
        /**
         * Only an empty cell is filled, and the cell is re-read afterwards. Threads that link
         * concurrently therefore all use the first stored result, success or failure.
         */
        static Linkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell); }
        /**
         * A cached failure rethrows the same error instance on every call; linking is never
         * retried.
         */
        Object get() { if (error != null) throw error; return value; }
        
        static Object site(MethodHandle bootstrap, Object... arguments /* lookup, name, type */) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The result must be a CallSite whose target has exactly the requested type.
                // Otherwise the invokeExact calls below would fail with a less direct error.
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
                
            } catch (Error error) { throw error; }
            catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }
        
        static Object constant(MethodHandle bootstrap, Object... arguments /* lookup, name, type */) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                
            } catch (Error error) { throw error; }
            catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is reused as is. Otherwise the exception maps to the
            // matching LinkageError subclass, with IncompatibleClassChangeError as the default for
            // other reflective failures.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast is erased, so any throwable, checked or not, propagates unwrapped.
         * The declared return type lets callers write "throw pass(...)".
         */
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }
    
    @Override public final String toString() { return toStringVia(this); }
    
    private static String toStringVia(LibraryFunction self) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) try { 
            // The component list must name the fields in the order given by @RecordInfo, separated
            // by ';'.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), LibraryFunction.class, "name;header;signature;docKey;unlockReference;cost;summaries;sentences"), null); 
        } catch (LinkageError error) { linked = Linkage.keep(0, null, error); }
        
        // invokeExact needs the call type to equal toStringType: self is typed LibraryFunction and
        // the result is cast to String for that reason.
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(self); } catch (Throwable thrown) { throw Linkage.<RuntimeException>pass(thrown); }
    }
    
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) try { 
            // A failed lookup is turned into a LinkageError and cached, so later calls rethrow it
            // without looking the method up again.
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()), null); 
        } catch (ReflectiveOperationException error) { 
            linked = Linkage.keep(1, null, Linkage.failure(error)); 
        } catch (LinkageError error) { linked = Linkage.keep(1, null, error); }
        
        return (MethodHandle) linked.get();
    }
    
    private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class }); }
    
    private static MethodType toStringType() { return MethodType.methodType(String.class, new Class<?>[] { LibraryFunction.class }); }
    
    @Override public final int hashCode() { return hashCodeVia(this); }
    
    private static int hashCodeVia(LibraryFunction self) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) try { 
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(), LibraryFunction.class, "name;header;signature;docKey;unlockReference;cost;summaries;sentences"), null); 
        } catch (LinkageError error) { linked = Linkage.keep(2, null, error); }
        
        // The (int) cast and the LibraryFunction-typed self give the exact call type of
        // hashCodeType.
        try { return (int) ((CallSite) linked.get()).getTarget().invokeExact(self); } catch (Throwable thrown) { throw Linkage.<RuntimeException>pass(thrown); }
    }
    
    private static MethodType hashCodeType() { return MethodType.methodType(int.class, new Class<?>[] { LibraryFunction.class }); }
    
    @Override public final boolean equals(Object object) { return equalsVia(this, object); }
    
    private static boolean equalsVia(LibraryFunction self, Object other) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) try { 
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(), LibraryFunction.class, "name;header;signature;docKey;unlockReference;cost;summaries;sentences"), null); 
        } catch (LinkageError error) { linked = Linkage.keep(3, null, error); }
        
        // other is typed Object and the result is cast to boolean, so the call type equals
        // equalsType.
        try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, other); } catch (Throwable thrown) { throw Linkage.<RuntimeException>pass(thrown); }
    }
    
    private static MethodType equalsType() { return MethodType.methodType(boolean.class, new Class<?>[] { LibraryFunction.class, Object.class }); }
}

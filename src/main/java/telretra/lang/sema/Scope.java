/*
 * Keeps the names declared in one scope in two insertion-ordered tables, ordinary symbols and tag
 * declarations, with each scope linked to an optional parent. Lookups start here and follow parent
 * links outward, returning the first match, so an inner declaration hides an outer one of the same
 * name; the local variants look only at this scope. The tables are filled through the
 * package-private declare methods. toString formats its text through a call site linked on first
 * use from RuntimeCompat.makeConcatWithConstants, and caches that link, or the LinkageError it
 * raised, in a shared atomic array.
 */
package telretra.lang.sema;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.types.TagDeclaration;

public final class Scope {
    public enum Kind { FILE, FUNCTION, FUNCTION_PROTOTYPE, BLOCK }

    private final Kind kind;
    private final @Nullable Scope parent;
    /**
     * LinkedHashMap keeps first-declaration order for symbols(); putting a name again replaces its
     * symbol but keeps its original position.
     */
    private final Map<String, Symbol> ordinary = new LinkedHashMap<>();
    /**
     * Tags have their own table, so a tag and an ordinary identifier may share a name in one scope
     * without clashing.
     */
    private final Map<String, TagDeclaration> tags = new LinkedHashMap<>();

    Scope(Kind kind, @Nullable Scope parent) {
        this.kind = kind;
        this.parent = parent;
    }

    public Kind kind() {
        return kind;
    }

    public Optional<Scope> parent() {
        return Optional.ofNullable(parent);
    }

    /**
     * Walks outward until parent is null. Example: a BLOCK scope and its FILE ancestor both
     * declare x; lookup("x") from the block returns the block's symbol and never reaches the
     * file's.
     */
    public Optional<Symbol> lookup(String name) {
        Scope current = this;
        while (current != null) {
            var found = current.ordinary.get(name);
            if (found != null) {
                return Optional.of(found);
            }
            current = current.parent;
        }
        return Optional.empty();
    }

    public Optional<Symbol> lookupLocal(String name) {
        return Optional.ofNullable(ordinary.get(name));
    }

    public Optional<TagDeclaration> lookupTag(String name) {
        Scope current = this;
        while (current != null) {
            var found = current.tags.get(name);
            if (found != null) {
                return Optional.of(found);
            }
            current = current.parent;
        }
        return Optional.empty();
    }

    public Optional<TagDeclaration> lookupLocalTag(String name) {
        return Optional.ofNullable(tags.get(name));
    }

    public Collection<Symbol> symbols() {
        return Collections.unmodifiableCollection(ordinary.values());
    }

    public Collection<TagDeclaration> tags() {
        return Collections.unmodifiableCollection(tags.values());
    }

    /**
     * Checks this scope first, so a FUNCTION scope asked for FUNCTION returns itself; empty when
     * no scope up to the root has that kind.
     */
    Optional<Scope> enclosing(Kind wanted) {
        Scope current = this;
        while (current != null) {
            if (current.kind == wanted) {
                return Optional.of(current);
            }
            current = current.parent;
        }
        return Optional.empty();
    }

    /**
     * Map.put overwrites silently: declaring a name twice keeps only the later symbol, and nothing
     * here checks for duplicates.
     */
    void declare(String name, Symbol symbol) {
        ordinary.put(name, symbol);
    }

    void declareTag(String name, TagDeclaration tag) {
        tags.put(name, tag);
    }

    @Override
    public String toString() {
        return concat(String.valueOf(kind), ordinary.size(), tags.size());
    }

    // String concatenation linked lazily through RuntimeCompat.makeConcatWithConstants.
    private static String concat(String kind, int ordinary, int tags) {
        // Cell 0 holds the linked call site and only the first caller links it; a LinkageError
        // from linking is cached as well, so later calls rethrow it from target() instead of
        // retrying.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.call(bootstrapHandle(), MethodHandles.lookup(),
                        "makeConcatWithConstants", concatSiteType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call shape (String,int,int)String exactly, which the in-place
            // String cast supplies; any throwable from target or the call is rethrown unchanged by
            // pass.
            return (String) ((CallSite) linked.target()).getTarget().invokeExact(kind, ordinary, tags);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        return (MethodHandle) Linkage.capture().target();
    }

    private static MethodType factoryType() {
        return MethodType.methodType(CallSite.class,
                java.lang.invoke.MethodHandles.Lookup.class,
                String.class,
                java.lang.invoke.MethodType.class,
                String.class, java.lang.Object[].class);
    }

    private static MethodType concatSiteType() {
        return MethodType.methodType(String.class,
                String.class, int.class, int.class);
    }

    /**
     * Holds one linking outcome, either a value or a LinkageError; cell 0 is the concat site and
     * cell 1 the bootstrap handle.
     */
    private static final class Linkage {
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        private final @Nullable Object value;
        private final @Nullable LinkageError error;

        private Linkage(@Nullable Object value, @Nullable LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty cell and the cell is read back, so threads that
         * race all return the first stored Linkage and a later result is dropped.
         */
        private static Linkage keep(int index, @Nullable Object value, @Nullable LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        private Object target() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap handle and checks that it gave a CallSite whose target type equals
         * arguments[2]. Errors pass through as they are; anything else, including the
         * ClassCastException and WrongMethodTypeException thrown here, is wrapped in
         * BootstrapMethodError, a LinkageError that concat then caches.
         */
        private static Object call(MethodHandle capture, Object... arguments) {
            try {
                Object site = capture.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        private static Object adapt(MethodHandle capture, Object... arguments) {
            try {
                if (capture.type().parameterCount() < 2
                        || capture.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) arguments[2];
                Object value = capture.invokeWithArguments(arguments);
                return MethodHandles.identity(type).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        private static Linkage capture() {
            Linkage current = cells.get(1);
            if (current != null) return current;
            try {
                MethodHandle value = MethodHandles.lookup().findStatic(
                        RuntimeCompat.class, "makeConcatWithConstants", factoryType());
                return keep(1, value, null);
            } catch (ReflectiveOperationException error) {
                return keep(1, null, failure(error));
            } catch (LinkageError error) {
                return keep(1, null, error);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error:
         * IllegalAccessException gives IllegalAccessError, NoSuchMethodException
         * NoSuchMethodError, NoSuchFieldException NoSuchFieldError, anything else
         * IncompatibleClassChangeError; its cause is the original cause, or the exception itself
         * when there is none.
         */
        private static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError linkage) {
                return linkage;
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException access) {
                result = new IllegalAccessError(access.getMessage());
            }
            if (error instanceof NoSuchMethodException method) {
                result = new NoSuchMethodError(method.getMessage());
            }
            if (error instanceof NoSuchFieldException field) {
                result = new NoSuchFieldError(field.getMessage());
            }
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        // Rethrows any throwable without declaring it.
        private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so this rethrows thrown itself; the RuntimeException return
            // type only lets callers write throw pass(...), and no value is ever returned.
            throw (T) thrown;
        }
    }
}

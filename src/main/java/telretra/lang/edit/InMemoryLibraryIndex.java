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
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RuntimeCompat;

/// A fixed, in-memory [LibraryIndex].
public final class InMemoryLibraryIndex implements LibraryIndex {

        private final Map<String, LibraryFunction> byName;
        private final List<LibraryFunction> functions;

        private InMemoryLibraryIndex(final Map<String, LibraryFunction> byName) {
                this.byName = RuntimeCompat.mapCopyOf(byName);
                this.functions = RuntimeCompat.listCopyOf(byName.values());
        }

        /// An index holding the given functions; a later function sharing a name replaces an earlier one.
        public static InMemoryLibraryIndex of(final List<LibraryFunction> functions) {
                final Map<String, LibraryFunction> byName = new LinkedHashMap<>();
                for (final LibraryFunction function : functions) {
                        byName.put(function.name(), function);
                }
                return new InMemoryLibraryIndex(byName);
        }

        /// An index holding the given functions; a later function sharing a name replaces an earlier one.
        public static InMemoryLibraryIndex of(final LibraryFunction... functions) {
                return of(RuntimeCompat.listOf(functions));
        }

        /// A new index with the given functions added; a function sharing a name with an existing
        /// entry replaces it.
        public InMemoryLibraryIndex plus(final List<LibraryFunction> more) {
                final List<LibraryFunction> all = new ArrayList<>(functions);
                all.addAll(more);
                return of(all);
        }

        @Override
        public List<LibraryFunction> functions() {
                return functions;
        }

        @Override
        public Optional<LibraryFunction> find(final String name) {
                return Optional.ofNullable(byName.get(name));
        }

        @Override
        public String toString() {
                return sizeText(functions.size());
        }

        // String concatenation linked through RuntimeCompat's concat factory on first use.
        private static String sizeText(final int size) {
                Linkage linked = Linkage.cells.get(0);
                if (linked == null) {
                        try {
                                linked = Linkage.keep(0,
                                                Linkage.site(concatFactory(), MethodHandles.lookup(), "makeConcatWithConstants",
                                                                intConcatType(), "InMemoryLibraryIndex[\u0001 functions]"), null);
                        } catch (final LinkageError error) {
                                linked = Linkage.keep(0, null, error);
                        }
                }
                try {
                        return (String) ((CallSite) linked.get()).getTarget().invokeExact(size);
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

        private static MethodType intConcatType() {
                final Class<?>[] parameters = {int.class};
                return MethodType.methodType(String.class, parameters);
        }

        /// A linked value or the error linking it failed with, cached once per cell.
        private static final class Linkage {
                static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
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

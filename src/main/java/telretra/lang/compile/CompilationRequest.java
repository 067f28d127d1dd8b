package telretra.lang.compile;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.IntPredicate;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.preprocess.InMemoryIncludeResolver;
import telretra.lang.preprocess.IncludeResolver;
import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.types.DataLayout;

@RecordInfo({"main", "sources", "includes", "preprocessorOptions", "profile", "playerSources", "layout", "options", "units"})
public final class CompilationRequest {
	private final SourceFile main;
	private final SourceManager sources;
	private final IncludeResolver includes;
	private final PreprocessorOptions preprocessorOptions;
	private final LanguageProfile profile;
	private final IntPredicate playerSources;
	private final DataLayout layout;
	private final CompilerOptions options;
	private final List<SourceFile> units;

	public CompilationRequest(SourceFile main, SourceManager sources, IncludeResolver includes, PreprocessorOptions preprocessorOptions, LanguageProfile profile, IntPredicate playerSources, DataLayout layout, CompilerOptions options, List<SourceFile> units) {
		units = RuntimeCompat.listCopyOf(units);
		if (!units.contains(main)) throw new IllegalArgumentException(mainNotUnitMessage(main.path()));
		if (units.stream().distinct().count() != units.size()) throw new IllegalArgumentException(duplicateUnitMessage(String.valueOf(units)));
		this.main = main;
		this.sources = sources;
		this.includes = includes;
		this.preprocessorOptions = preprocessorOptions;
		this.profile = profile;
		this.playerSources = playerSources;
		this.layout = layout;
		this.options = options;
		this.units = units;
	}

	public static CompilationRequest of(SourceFile main, SourceManager sources, CompilerOptions options) {
		return new CompilationRequest(main, sources, InMemoryIncludeResolver.ofHeaders(sources, RuntimeCompat.mapOfVarargs(), RuntimeCompat.listOf()), PreprocessorOptions.defaults(), LanguageProfile.everything(), id -> true, new DataLayout(), options, RuntimeCompat.listOf(main));
	}

	public CompilationRequest withProfile(LanguageProfile newProfile, IntPredicate newPlayerSources) {
		return new CompilationRequest(main, sources, includes, preprocessorOptions, newProfile, newPlayerSources, layout, options, units);
	}

	public CompilationRequest withIncludes(IncludeResolver resolver) {
		return new CompilationRequest(main, sources, resolver, preprocessorOptions, profile, playerSources, layout, options, units);
	}

	public CompilationRequest withOptions(CompilerOptions newOptions) {
		return new CompilationRequest(main, sources, includes, preprocessorOptions, profile, playerSources, layout, newOptions, units);
	}

	public CompilationRequest withUnits(List<SourceFile> newUnits) {
		return new CompilationRequest(main, sources, includes, preprocessorOptions, profile, playerSources, layout, options, newUnits);
	}

	@Override
	public final String toString() {
		return toStringSite(this);
	}

	@Override
	public final int hashCode() {
		return hashCodeSite(this);
	}

	@Override
	public final boolean equals(Object o) {
		return equalsSite(this, o);
	}

	public SourceFile main() {
		return main;
	}

	public SourceManager sources() {
		return sources;
	}

	public IncludeResolver includes() {
		return includes;
	}

	public PreprocessorOptions preprocessorOptions() {
		return preprocessorOptions;
	}

	public LanguageProfile profile() {
		return profile;
	}

	public IntPredicate playerSources() {
		return playerSources;
	}

	public DataLayout layout() {
		return layout;
	}

	public CompilerOptions options() {
		return options;
	}

	public List<SourceFile> units() {
		return units;
	}

	// Links the string concatenation call site once and caches it in cell 0.
	private static String mainNotUnitMessage(String path) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", stringConcatType(), "The main file \u0001 is not a unit"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(path);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle concatBootstrap() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", concatBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType concatBootstrapType() {
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class, Object[].class});
	}

	private static MethodType stringConcatType() {
		return java.lang.invoke.MethodType.methodType(String.class, new Class<?>[]{String.class});
	}

	private static String duplicateUnitMessage(String units) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", stringConcatType(), "A unit is listed twice: \u0001"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(units);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String toStringSite(CompilationRequest request) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "toString", toStringType(), CompilationRequest.class, "main;sources;includes;preprocessorOptions;profile;playerSources;layout;options;units"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(request);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle recordBootstrap() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(4, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType recordBootstrapType() {
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, Object[].class});
	}

	private static MethodType toStringType() {
		return java.lang.invoke.MethodType.methodType(String.class, new Class<?>[]{CompilationRequest.class});
	}

	private static int hashCodeSite(CompilationRequest request) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), CompilationRequest.class, "main;sources;includes;preprocessorOptions;profile;playerSources;layout;options;units"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(request);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType hashCodeType() {
		return java.lang.invoke.MethodType.methodType(Integer.TYPE, new Class<?>[]{CompilationRequest.class});
	}

	private static boolean equalsSite(CompilationRequest request, Object other) {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, Linkage.site(recordBootstrap(), MethodHandles.lookup(), "equals", equalsType(), CompilationRequest.class, "main;sources;includes;preprocessorOptions;profile;playerSources;layout;options;units"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(request, other);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType equalsType() {
		return java.lang.invoke.MethodType.methodType(Boolean.TYPE, new Class<?>[]{CompilationRequest.class, Object.class});
	}

	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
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
			if (error != null) throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}

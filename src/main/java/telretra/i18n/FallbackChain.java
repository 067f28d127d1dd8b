package telretra.i18n;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;

import telretra.compat.RuntimeCompat;

/**
 * Resolves a requested {@link TelretraLocale} to an ordered, deduplicated chain
 * of candidate locales: the exact locale when available, then a same-language
 * fallback when one is available, then English when available. The chain may
 * be empty.
 *
 * @see TelretraLocale
 */
public final class FallbackChain
{
	private FallbackChain()
	{
	}

	/**
	 * Resolves the ordered candidate locale chain for {@code requested} against
	 * the available locales: the exact locale (if available), then a base-language fallback
	 * (if a same-language catalogue is available), then English as the final fallback (if
	 * available). Duplicates, for example when {@code requested} is already
	 * {@code en_US}, are removed. The chain may be empty.
	 *
	 * @param requested the requested locale
	 * @param available the locales that have a catalogue
	 * @return the ordered, deduplicated candidate chain
	 */
	public static List<TelretraLocale> resolve(final TelretraLocale requested, final Collection<TelretraLocale> available)
	{
		final SortedSet<TelretraLocale> offered = new TreeSet<>(available);
		final List<TelretraLocale> chain = new ArrayList<>();
		if (offered.contains(requested))
			chain.add(requested);
		baseLanguageStep(requested, offered).filter(step -> !chain.contains(step)).ifPresent(chain::add);
		if (offered.contains(TelretraLocale.EN_US) && !chain.contains(TelretraLocale.EN_US))
			chain.add(TelretraLocale.EN_US);
		return RuntimeCompat.listCopyOf(chain);
	}

	/* The base-language step: the bare base language, then a locale built from the language code, then the first other offered locale in the same language; first match wins. */
	private static Optional<TelretraLocale> baseLanguageStep(final TelretraLocale requested, final SortedSet<TelretraLocale> offered)
	{
		final String language = requested.language();
		final TelretraLocale bare = requested.baseLanguage();
		if (!bare.equals(requested) && offered.contains(bare))
			return Optional.of(bare);
		final TelretraLocale regional = new TelretraLocale(combine(language, language));
		if (!regional.equals(requested) && offered.contains(regional))
			return Optional.of(regional);
		return offered.stream()
			.filter(locale -> locale.language().equals(language) && !locale.equals(requested))
			.findFirst();
	}

	/* Joins the two parts through the concatenation bootstrap in RuntimeCompat, linked lazily and cached. */
	private static String combine(final String first, final String second)
	{
		Linkage linked = Linkage.cells.get(0);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", combineType(), "\u0001_\u0001"), null);
			}
			catch (final LinkageError error)
			{
				linked = Linkage.keep(0, null, error);
			}
		}
		try
		{
			return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(first, second);
		}
		catch (final Throwable thrown)
		{
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}

	/* The concatenation bootstrap in RuntimeCompat, looked up once and cached. */
	private static MethodHandle bootstrapHandle()
	{
		final Linkage cell = Linkage.cells.get(1);
		final Linkage linked = cell != null ? cell : keepWithConstants();
		return (MethodHandle)linked.get();
	}

	private static Linkage keepWithConstants()
	{
		try
		{
			return Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", bootstrapType()), null);
		}
		catch (final ReflectiveOperationException error)
		{
			return Linkage.keep(1, null, Linkage.failure(error));
		}
		catch (final LinkageError error)
		{
			return Linkage.keep(1, null, error);
		}
	}

	/* Caches, per cell, a linked call site or bootstrap handle, or the linkage error its linking raised. */
	private static final class Linkage
	{
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);

		private final Object value;
		private final LinkageError error;

		private Linkage(final Object v, final LinkageError e)
		{
			this.value = v;
			this.error = e;
		}

		/* Stores the first result for a cell and returns whichever result won. */
		private static Linkage keep(final int cell, final Object value, final LinkageError error)
		{
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		private Object get()
		{
			if (error != null)
				throw error;
			return value;
		}

		/* Runs the invokedynamic bootstrap and validates its result against the call site's declared type. */
		private static Object site(final MethodHandle bootstrap, final Object... arguments)
		{
			try
			{
				final Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof java.lang.invoke.CallSite))
					throw new ClassCastException();
				if (!((java.lang.invoke.CallSite)result).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return result;
			}
			catch (final Error error)
			{
				throw error;
			}
			catch (final Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		/* Runs the constant-dynamic bootstrap and adapts its result to the constant's declared type. */
		private static Object constant(final MethodHandle bootstrap, final Object... arguments)
		{
			try
			{
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return java.lang.invoke.MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch (final Error error)
			{
				throw error;
			}
			catch (final Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		/* Translates a failed lookup into the matching LinkageError subtype. */
		private static LinkageError failure(final ReflectiveOperationException thrown)
		{
			if (thrown.getCause() instanceof LinkageError)
				return (LinkageError)thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
			return error;
		}

		/* Rethrows any throwable without declaring it. */
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T
		{
			throw (T)thrown;
		}
	}

	private static java.lang.invoke.MethodType bootstrapType()
	{
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class, Object[].class);
	}

	private static java.lang.invoke.MethodType combineType()
	{
		return java.lang.invoke.MethodType.methodType(String.class, String.class, String.class);
	}
}

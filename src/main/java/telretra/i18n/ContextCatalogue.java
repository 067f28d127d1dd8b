package telretra.i18n;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

import telretra.compat.RuntimeCompat;

/**
 * The contextual-knowledge companion to a message catalogue: a flat JSON
 * object pairing {@link MessageKey} keys with free-form notes on what a
 * string's context means for a translator.
 *
 * <p>{@link #noteFor(MessageKey)} resolves a note with bubble-up: a key without
 * its own note inherits the nearest ancestor's, so a single note on
 * {@code editor} covers every {@code editor.*} key beneath it.
 *
 * @see CatalogueFormatException
 */
public final class ContextCatalogue
{
	private final TelretraLocale locale;
	private final SortedMap<MessageKey, String> notes;

	private ContextCatalogue(final TelretraLocale locale, final SortedMap<MessageKey, String> notes)
	{
		this.locale = locale;
		this.notes = Collections.unmodifiableSortedMap(notes);
	}

	/**
	 * Builds a context catalogue from an already-flattened key to note map.
	 *
	 * @param locale  the catalogue locale
	 * @param entries the flattened key-to-note map; keys are validated
	 * @return the context catalogue over {@code entries}
	 * @throws CatalogueFormatException if a key is not valid
	 * @throws NullPointerException     if {@code entries} is null
	 */
	public static ContextCatalogue of(final TelretraLocale locale, final Map<String, String> entries)
	{
		final SortedMap<MessageKey, String> notes = new TreeMap<>();
		for (final Map.Entry<String, String> entry : entries.entrySet())
		{
			if (!MessageKey.isValid(entry.getKey()))
				throw new CatalogueFormatException(keyError(entry.getKey(), String.valueOf(locale)));
			notes.put(new MessageKey(entry.getKey()), entry.getValue());
		}
		return new ContextCatalogue(locale, notes);
	}

	/**
	 * Parses a context catalogue from its JSON text.
	 *
	 * @param locale the catalogue locale
	 * @param json   the JSON text
	 * @return the parsed context catalogue
	 * @throws CatalogueFormatException if a key is invalid
	 */
	public static ContextCatalogue parse(final TelretraLocale locale, final String json)
	{
		return of(locale, FlatJson.parse(json));
	}

	/**
	 * Loads a context catalogue companion file, deriving its locale from the
	 * file name.
	 *
	 * @param file the companion file to read
	 * @return the loaded context catalogue
	 * @throws CatalogueFormatException if the file name does not end with
	 *                                  {@code .context.json} or a key is invalid
	 * @throws NullPointerException     if {@code file} is null
	 */
	public static ContextCatalogue load(final Path file)
	{
		final String name = String.valueOf(file.getFileName());
		if (!name.endsWith(".context.json"))
			throw new CatalogueFormatException(fileError(String.valueOf(file)));
		return parse(MessageCatalogue.localeOf(file), MessageCatalogue.read(file));
	}

	/**
	 * The companion context-catalogue path in {@code catalogue}'s directory,
	 * named after the catalogue's locale code.
	 *
	 * @param catalogue the message catalogue path
	 * @return the companion context-catalogue path
	 * @throws NullPointerException if {@code catalogue} is null
	 */
	public static Path companionOf(final Path catalogue)
	{
		final TelretraLocale locale = MessageCatalogue.localeOf(catalogue);
		return catalogue.resolveSibling(companionName(locale.code()));
	}

	/**
	 * Returns the catalogue's locale.
	 *
	 * @return the locale
	 */
	public TelretraLocale locale()
	{
		return this.locale;
	}

	/**
	 * Returns the raw key-to-note entries, sorted and unmodifiable.
	 *
	 * @return the key-to-note entries
	 */
	public SortedMap<MessageKey, String> notes()
	{
		return this.notes;
	}

	/**
	 * Returns the note resolved with bubble-up for {@code key}: the key's own
	 * note if present, else the nearest ancestor's.
	 *
	 * @param key the key to resolve a note for
	 * @return the resolved note, or empty when neither {@code key} nor any
	 *         ancestor has one
	 * @throws NullPointerException if {@code key} is null
	 */
	public Optional<String> noteFor(final MessageKey key)
	{
		Optional<MessageKey> current = Optional.of(key);
		while (current.isPresent())
		{
			final String note = this.notes.get(current.get());
			if (note != null)
				return Optional.of(note);
			current = current.get().parent();
		}
		return Optional.empty();
	}

	@Override
	public boolean equals(final Object other)
	{
		if (!(other instanceof ContextCatalogue))
			return false;
		final ContextCatalogue that = (ContextCatalogue)other;
		return this.locale.equals(that.locale) && this.notes.equals(that.notes);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(this.locale, this.notes);
	}

	@Override
	public String toString()
	{
		return describe(String.valueOf(this.locale), this.notes.size());
	}

	/* Builds the invalid-key message through the concatenation bootstrap in RuntimeCompat, linked lazily and cached. */
	private static String keyError(final String key, final String locale)
	{
		Linkage linked = Linkage.cells.get(0);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", keyErrorType(), ""), null);
			}
			catch (final LinkageError error)
			{
				linked = Linkage.keep(0, null, error);
			}
		}
		try
		{
			return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(key, locale);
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
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);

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

	private static java.lang.invoke.MethodType keyErrorType()
	{
		return java.lang.invoke.MethodType.methodType(String.class, String.class, String.class);
	}

	/* Builds the wrong-file-name message through the cached concatenation bootstrap. */
	private static String fileError(final String file)
	{
		Linkage linked = Linkage.cells.get(2);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", singleStringType(), ""), null);
			}
			catch (final LinkageError error)
			{
				linked = Linkage.keep(2, null, error);
			}
		}
		try
		{
			return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(file);
		}
		catch (final Throwable thrown)
		{
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}

	private static java.lang.invoke.MethodType singleStringType()
	{
		return java.lang.invoke.MethodType.methodType(String.class, String.class);
	}

	/* Builds the companion file name from a locale code through the cached concatenation bootstrap. */
	private static String companionName(final String code)
	{
		Linkage linked = Linkage.cells.get(3);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", singleStringType(), ""), null);
			}
			catch (final LinkageError error)
			{
				linked = Linkage.keep(3, null, error);
			}
		}
		try
		{
			return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(code);
		}
		catch (final Throwable thrown)
		{
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}

	private static String describe(final String locale, final int count)
	{
		Linkage linked = Linkage.cells.get(4);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", describeType(), ""), null);
			}
			catch (final LinkageError error)
			{
				linked = Linkage.keep(4, null, error);
			}
		}
		try
		{
			return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(locale, count);
		}
		catch (final Throwable thrown)
		{
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}

	private static java.lang.invoke.MethodType describeType()
	{
		return java.lang.invoke.MethodType.methodType(String.class, String.class, int.class);
	}
}

package telretra.i18n;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;

import telretra.compat.RuntimeCompat;

/**
 * Thrown when a catalogue or its file does not have the expected format, for
 * example an invalid {@link MessageKey} or a wrongly named file. When the
 * failure has a position (a line above {@code 0}), the message is built from
 * the given message, line and column.
 */
public final class CatalogueFormatException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final int line;
	private final int column;

	/**
	 * @param message what is wrong
	 * @param line    the line of the failure, or {@code 0} when the failure is
	 *        not positional
	 * @param column  the column of the failure, or {@code 0}
	 */
	public CatalogueFormatException(String message, int line, int column)
	{
		super(line > 0 ? formatMessage(message, line, column) : message);
		this.line = line;
		this.column = column;
	}

	/**
	 * @param message what is wrong
	 */
	public CatalogueFormatException(String message)
	{
		this(message, 0, 0);
	}

	/**
	 * The line of the failure, or {@code 0} when not positional.
	 *
	 * @return the line
	 */
	public int line()
	{
		return line;
	}

	/**
	 * The column of the failure, or {@code 0} when not positional.
	 *
	 * @return the column
	 */
	public int column()
	{
		return column;
	}

	/* Builds the positional message through the concatenation bootstrap in RuntimeCompat, linked lazily and cached. */
	private static String formatMessage(final String message, final int line, final int column)
	{
		Linkage linked = Linkage.cells.get(0);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", formatMessageType(), "\u0001 (line \u0001, column \u0001)"), null);
			}
			catch (final LinkageError error)
			{
				linked = Linkage.keep(0, null, error);
			}
		}
		try
		{
			return (String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(message, line, column);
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

	private static java.lang.invoke.MethodType formatMessageType()
	{
		return java.lang.invoke.MethodType.methodType(String.class, String.class, int.class, int.class);
	}
}

package telretra.lang.edit;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;

/**
 * Loads library function indexes from JSON resources.
 */
public final class LibraryIndexes {
	private static final String RESOURCE_DIRECTORY = "/telretra/lang/api/";

	private static final class Holder {
		static final InMemoryLibraryIndex STANDARD = InMemoryLibraryIndex.of(
				load("bot.json", "doc.api.")).plus(
				load("world.json", "doc.api.")).plus(load("libc.json", "doc.libc."));
	}

	private LibraryIndexes() {
	}

	public static InMemoryLibraryIndex standard() {
		return Holder.STANDARD;
	}

	public static List<LibraryFunction> parse(String json, String docKeyPrefix) {
		Map<String, @Nullable Object> root = object(Json.parse(json), "document");
		@Nullable String defaultHeader = optionalString(root, "header");
		List<LibraryFunction> functions = new ArrayList<>();
		for (Object element : list(root.get("functions"), "functions")) {
			Map<String, @Nullable Object> function = object(element, "function");
			String name = string(function, "name");
			@Nullable String header = optionalString(function, "header");
			if (header == null) {
				header = defaultHeader;
			}
			if (header == null) {
				throw new IllegalArgumentException(missingHeaderMessage(name));
			}
			functions.add(new LibraryFunction(
					name,
					header,
					string(function, "signature"),
					docKeyPrefix + name,
					optionalString(function, "unlock"),
					cost(function, name),
					texts(function, "summary", name),
					texts(function, "block", name)));
		}
		return RuntimeCompat.listCopyOf(functions);
	}

	static List<LibraryFunction> load(String resource, String docKeyPrefix) {
		try (InputStream in = LibraryIndexes.class.getResourceAsStream(resourcePath(resource))) {
			if (in == null) {
				throw new IllegalStateException(missingResourceMessage(resource));
			}
			return parse(new String(RuntimeCompat.readAllBytes(in), StandardCharsets.UTF_8), docKeyPrefix);
		} catch (IOException e) {
			throw new UncheckedIOException(readFailureMessage(resource), e);
		} catch (IllegalArgumentException e) {
			throw new IllegalStateException(invalidResourceMessage(resource), e);
		}
	}

	private static Map<String, String> texts(Map<String, @Nullable Object> function, String member, String name) {
		Map<String, String> texts = new LinkedHashMap<>();
		Object value = function.get(member);
		if (value != null) {
			object(value, textsDescription(member, name)).forEach((language, text) -> {
				if (!(text instanceof String)) {
					throw new IllegalArgumentException(textTypeMessage(member, language, name));
				}
				texts.put(language, (String) text);
			});
		}
		return texts;
	}

	private static int cost(Map<String, @Nullable Object> function, String name) {
		Object cost = function.get("cost");
		if (cost == null) {
			return 0;
		}
		if (cost instanceof Long) {
			Long value = (Long) cost;
			if (value >= 0L && value <= Integer.MAX_VALUE) {
				return value.intValue();
			}
		}
		throw new IllegalArgumentException(costMessage(name));
	}

	private static Map<String, @Nullable Object> object(@Nullable Object value, String what) {
		if (!(value instanceof Map)) {
			throw new IllegalArgumentException(notObjectMessage(what));
		}
		Map<?, ?> map = (Map<?, ?>) value;
		Map<String, @Nullable Object> members = new LinkedHashMap<>();
		map.forEach((key, member) -> members.put(String.valueOf(key), member));
		return members;
	}

	private static List<?> list(@Nullable Object value, String what) {
		if (!(value instanceof List)) {
			throw new IllegalArgumentException(notListMessage(what));
		}
		return (List<?>) value;
	}

	private static String string(Map<String, @Nullable Object> object, String member) {
		String value = optionalString(object, member);
		if (value == null) {
			throw new IllegalArgumentException(missingMemberMessage(member));
		}
		return value;
	}

	private static @Nullable String optionalString(Map<String, @Nullable Object> object, String member) {
		Object value = object.get(member);
		if (value == null) {
			return null;
		}
		if (value instanceof String) {
			return (String) value;
		}
		throw new IllegalArgumentException(notStringMessage(member));
	}

	// Texts below are built through RuntimeCompat's concatenation bootstrap, linked once per call site.

	private static String missingHeaderMessage(String name) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
								oneStringType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(name);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle concatBootstrap() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants",
								bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class,
				Object[].class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType oneStringType() {
		Class<?>[] parameters = {String.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static MethodType twoStringType() {
		Class<?>[] parameters = {String.class, String.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static MethodType threeStringType() {
		Class<?>[] parameters = {String.class, String.class, String.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static String oneArgument(int cell, String value) {
		Linkage linked = Linkage.cells.get(cell);
		if (linked == null) {
			try {
				linked = Linkage.keep(cell,
						Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
								oneStringType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(cell, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(value);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String resourcePath(String resource) {
		return RESOURCE_DIRECTORY + resource;
	}

	private static String missingResourceMessage(String resource) {
		return oneArgument(4, resource);
	}

	private static String readFailureMessage(String resource) {
		return oneArgument(5, resource);
	}

	private static String invalidResourceMessage(String resource) {
		return oneArgument(6, resource);
	}

	private static String textTypeMessage(String member, String language, String name) {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7,
						Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
								threeStringType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(member, language, name);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String textsDescription(String member, String name) {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8,
						Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants",
								twoStringType(), "\u0001 of \u0001"), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(member, name);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String costMessage(String name) {
		return oneArgument(9, name);
	}

	private static String notObjectMessage(String what) {
		return oneArgument(10, what);
	}

	private static String notListMessage(String what) {
		return oneArgument(11, what);
	}

	private static String missingMemberMessage(String member) {
		return oneArgument(12, member);
	}

	private static String notStringMessage(String member) {
		return oneArgument(13, member);
	}

	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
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
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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

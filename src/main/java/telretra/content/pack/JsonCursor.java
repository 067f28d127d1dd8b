package telretra.content.pack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import telretra.compat.RuntimeCompat;

import tools.jackson.databind.JsonNode;

/**
 * A JSON node with a location, for binder diagnostics that point at the exact
 * spot that went wrong.
 *
 * <p>Shape defects are {@link BindException}s carrying the JSON pointer of the
 * failing value. {@link IllegalArgumentException}s from {@link #parse} and
 * {@link #build} are wrapped the same way.
 */
final class JsonCursor {

	/** A shape or value defect, located at a JSON pointer within the file. */
	static final class BindException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		private final String pointer;
		private final String problem;

		BindException(String pointer, String message) {
			super(message);
			this.pointer = pointer;
			this.problem = message;
		}

		String pointer() {
			return pointer;
		}

		String problem() {
			return problem;
		}
	}

	private final JsonNode node;
	private final String pointer;

	JsonCursor(JsonNode node, String pointer) {
		this.node = node;
		this.pointer = pointer;
	}

	static JsonCursor root(JsonNode node) {
		// The empty pointer denotes the whole document, so child pointers start with "/".
		return new JsonCursor(node, "");
	}

	String pointer() {
		return pointer;
	}

	JsonNode node() {
		return node;
	}

	/** Required field; an absent property is a defect. */
	JsonCursor field(String name) {
		// Jackson's get yields null for an absent property and also when this node is not an
		// object, so both report a missing property. An explicit JSON null is returned as a node,
		// unlike in optionalField.
		JsonNode child = node.get(name);
		if (child == null) {
			throw new BindException(pointer, "Missing property '" + name + "'");
		}
		// Example: pointer "/steps/0" and name "a/b" give "/steps/0/a~1b".
		return new JsonCursor(child, pointer + "/" + escape(name));
	}

	/** Optional field; absent and explicit {@code null} both read as empty. */
	Optional<JsonCursor> optionalField(String name) {
		JsonNode child = node.get(name);
		if (child == null || child.isNull()) {
			return Optional.empty();
		}
		return Optional.of(new JsonCursor(child, pointer + "/" + escape(name)));
	}

	String string() {
		if (!node.isString()) {
			throw new BindException(pointer, "Expected a string");
		}
		return node.stringValue();
	}

	int integer() {
		// canConvertToInt rejects integers outside int range, such as 3000000000, so they are
		// reported instead of truncated.
		if (node.isIntegralNumber() && node.canConvertToInt()) {
			return node.intValue();
		}
		throw new BindException(pointer, "Expected an integer");
	}

	long longInteger() {
		if (!node.isIntegralNumber()) {
			throw new BindException(pointer, "Expected an integer");
		}
		return node.longValue();
	}

	boolean bool() {
		if (!node.isBoolean()) {
			throw new BindException(pointer, "Expected a boolean");
		}
		return node.booleanValue();
	}

	/** Optional boolean, absent or {@code null} reading as {@code fallback}. */
	boolean boolOr(String name, boolean fallback) {
		// Only absence or null fall back; a value of the wrong type still throws.
		return optionalField(name).map(JsonCursor::bool).orElse(fallback);
	}

	/** Optional integer, absent or {@code null} reading as {@code fallback}. */
	int integerOr(String name, int fallback) {
		return optionalField(name).map(JsonCursor::integer).orElse(fallback);
	}

	List<JsonCursor> elements() {
		if (!node.isArray()) {
			throw new BindException(pointer, "Expected an array");
		}
		List<JsonCursor> elements = new ArrayList<>(node.size());
		for (int i = 0; i < node.size(); i++) {
			elements.add(new JsonCursor(node.get(i), pointer + "/" + i));
		}
		return elements;
	}

	<T> List<T> list(Function<JsonCursor, T> mapper) {
		return RuntimeCompat.streamToList(elements().stream().map(mapper));
	}

	/** An optional array, absent or {@code null} reading as empty. */
	<T> List<T> listOr(String name, Function<JsonCursor, T> mapper) {
		return optionalField(name)
				.map(field -> field.list(mapper))
				.orElse(RuntimeCompat.listOf());
	}

	List<Map.Entry<String, JsonCursor>> properties() {
		if (!node.isObject()) {
			throw new BindException(pointer, "Expected an object");
		}
		List<Map.Entry<String, JsonCursor>> properties = new ArrayList<>(node.size());
		// Properties keep the order Jackson reports, each with its own escaped pointer.
		for (var property : node.properties()) {
			properties.add(RuntimeCompat.mapEntry(property.getKey(),
					new JsonCursor(property.getValue(), pointer + "/" + escape(property.getKey()))));
		}
		return properties;
	}

	/**
	 * Reads this string through {@code parser}, wrapping an
	 * {@link IllegalArgumentException} as a located {@link BindException}.
	 */
	<T> T parse(Function<String, T> parser) {
		// Reading the string first means a non-string reports "Expected a string" before the
		// parser runs. NumberFormatException is an IllegalArgumentException, so number parsers are
		// located too.
		String text = string();
		try {
			return parser.apply(text);
		} catch (IllegalArgumentException e) {
			throw new BindException(pointer, messageOf(e));
		}
	}

	/**
	 * Runs a construction, wrapping its {@link IllegalArgumentException} as a
	 * located {@link BindException}.
	 */
	<T> T build(Supplier<T> constructor) {
		try {
			return constructor.get();
		} catch (IllegalArgumentException e) {
			// The pointer is this cursor's own, so construction failures point at the value being
			// built rather than at one field inside it.
			throw new BindException(pointer, messageOf(e));
		}
	}

	private static String messageOf(RuntimeException e) {
		// Falls back to the class name so the problem text is never null.
		String message = e.getMessage();
		return message != null ? message : e.getClass().getSimpleName();
	}

	private static String escape(String token) {
		// "~" must be escaped before "/", or the "~1" made for "/" would become "~01". Example:
		// "a~/b" gives "a~0~1b".
		return token.replace("~", "~0").replace("/", "~1");
	}
}

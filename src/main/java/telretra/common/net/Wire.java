package telretra.common.net;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.util.math.BlockPos;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

public final class Wire {

	public static final int MAX_STRING = Short.MAX_VALUE;
	public static final int UNBOUNDED = Integer.MAX_VALUE;

	@RecordInfo({ "writer", "reader" })
	public static final record Codec<T>(Writer<T> writer, Reader<T> reader) {
		public void write(ByteBuf buf, T value) {
			writer.write(buf, value);
		}

		public T read(ByteBuf buf) {
			return reader.read(buf);
		}
	}

	@FunctionalInterface
	public interface Writer<T> {
		void write(ByteBuf buf, T value);
	}

	@FunctionalInterface
	public interface Reader<T> {
		T read(ByteBuf buf);
	}

	public static final Codec<Integer> VAR_INT = new Codec<>(Wire::writeVarInt, Wire::readVarInt);
	public static final Codec<Long> VAR_LONG = new Codec<>(Wire::writeVarLong, Wire::readVarLong);
	public static final Codec<Boolean> BOOL = new Codec<>(ByteBuf::writeBoolean, ByteBuf::readBoolean);
	public static final Codec<String> STRING = string(Short.MAX_VALUE);
	public static final Codec<BlockPos> BLOCK_POS = new Codec<>((buf, pos) -> buf.writeLong(pos.func_218275_a()),
			buf -> BlockPos.func_218283_e(buf.readLong()));

	private Wire() {
	}

	public static void writeVarInt(ByteBuf buf, int value) {
		int rest = value;
		while ((rest & ~0x7F) != 0) {
			buf.writeByte((rest & 0x7F) | 0x80);
			rest >>>= 7;
		}
		buf.writeByte(rest);
	}

	public static int readVarInt(ByteBuf buf) {
		int result = 0;
		int bytes = 0;

		byte read;
		do {
			read = buf.readByte();
			result |= (read & 0x7F) << (bytes++ * 7);
			if (bytes > 5) {
				throw new DecoderException("VarInt too big");
			}
		} while ((read & 0x80) == 0x80);
		return result;
	}

	public static void writeVarLong(ByteBuf buf, long value) {
		long rest = value;
		while ((rest & ~0x7FL) != 0L) {
			buf.writeByte((int) (rest & 0x7F) | 0x80);
			rest >>>= 7;
		}
		buf.writeByte((int) rest);
	}

	public static long readVarLong(ByteBuf buf) {
		long result = 0L;
		int bytes = 0;

		byte read;
		do {
			read = buf.readByte();
			result |= (long) (read & 0x7F) << (bytes++ * 7);
			if (bytes > 10) {
				throw new DecoderException("VarLong too big");
			}
		} while ((read & 0x80) == 0x80);
		return result;
	}

	public static Codec<String> string(int max) {
		int maxBytes = max * 3; // at most three UTF-8 bytes per char
		return new Codec<>((buf, value) -> {
			if (value.length() > max) {
				throw new EncoderException(charsMessage(value.length(), max));
			}

			byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
			if (bytes.length > maxBytes) {
				throw new EncoderException(bytesMessage(bytes.length, maxBytes));
			}

			writeVarInt(buf, bytes.length);
			buf.writeBytes(bytes);
		}, buf -> {
			int length = readVarInt(buf);
			if (length > maxBytes) {
				throw new DecoderException(decodedLengthMessage(length, maxBytes));
			}

			if (length < 0 || length > buf.readableBytes()) {
				throw new DecoderException(negativeLengthMessage(length));
			}

			String value = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_8);
			buf.skipBytes(length);

			if (value.length() > max) {
				throw new DecoderException(decodedCharsMessage(value.length(), max));
			}
			return value;
		});
	}

	public static Codec<byte[]> bytes(int max) {
		return new Codec<>((buf, value) -> {
			if (value.length > max) {
				throw new EncoderException(arrayLengthMessage(value.length, max));
			}
			writeVarInt(buf, value.length);
			buf.writeBytes(value);
		}, buf -> {
			int length = readVarInt(buf);
			if (length < 0 || length > max || length > buf.readableBytes()) {
				throw new DecoderException(arrayReadMessage(length, max));
			}

			byte[] value = new byte[length];
			buf.readBytes(value);
			return value;
		});
	}

	public static <T> Codec<List<T>> list(Codec<T> element, int max) {
		return new Codec<>((buf, values) -> {
			checkSize(values.size(), max);
			writeVarInt(buf, values.size());
			for (T value : values) {
				element.write(buf, value);
			}
		}, buf -> {
			int size = readSize(buf, max);
			List<T> values = new ArrayList<>(Math.min(size, 65536));
			for (int i = 0; i < size; i++) {
				values.add(element.read(buf));
			}
			return values;
		});
	}

	public static <K extends Comparable<K>, V> Codec<Map<K, V>> map(Codec<K> key, Codec<V> value, int max) {
		return new Codec<>((buf, entries) -> {
			checkSize(entries.size(), max);
			writeVarInt(buf, entries.size());
			entries.forEach((k, v) -> {
				key.write(buf, k);
				value.write(buf, v);
			});
		}, buf -> {
			int size = readSize(buf, max);
			Map<K, V> entries = new TreeMap<>();
			for (int i = 0; i < size; i++) {
				K k = key.read(buf);
				V v = value.read(buf);
				entries.put(k, v);
			}
			return entries;
		});
	}

	public static <T> Codec<Optional<T>> optional(Codec<T> value) {
		return new Codec<>((buf, optional) -> {
			buf.writeBoolean(optional.isPresent());
			optional.ifPresent(present -> value.write(buf, present));
		}, buf -> buf.readBoolean() ? Optional.of(value.read(buf)) : Optional.empty());
	}

	public static <E extends Enum<E>> Codec<E> enumeration(Class<E> type) {
		E[] constants = type.getEnumConstants();
		return new Codec<>((buf, value) -> writeVarInt(buf, value.ordinal()), buf -> {
			int id = readVarInt(buf);
			if (id < 0 || id >= constants.length) {
				throw new DecoderException(enumIdMessage(type.getSimpleName(), id));
			}
			return constants[id];
		});
	}

	public static <T> Codec<T> unit(T value) {
		return new Codec<>((buf, ignored) -> {
		}, buf -> value);
	}

	private static void checkSize(int size, int max) {
		if (size > max) {
			throw new EncoderException(sizeMessage(size, max));
		}
	}

	private static int readSize(ByteBuf buf, int max) {
		int size = readVarInt(buf);
		if (size < 0 || size > max) {
			throw new DecoderException(readSizeMessage(size, max));
		}
		return size;
	}

	// Error messages are built through the runtime compat concat bootstrap; each message site is linked once
	// and a linkage failure is kept and rethrown on later calls.
	private static final AtomicReferenceArray<Object> MESSAGE_SITES = new AtomicReferenceArray<>(10);

	/** The recipe of each message site, by site number. */
	private static final String[] MESSAGE_RECIPES = {
			"String of \u0001 chars is longer than \u0001",
			"String of \u0001 UTF-8 bytes is longer than \u0001",
			"String of \u0001 bytes is longer than \u0001",
			"Decoded string of \u0001 chars is longer than \u0001",
			"Bad string length \u0001",
			"Byte array of \u0001 is longer than \u0001",
			"Bad byte array length \u0001 (at most \u0001)",
			"Unknown \u0001 id \u0001",
			"Collection of \u0001 is larger than \u0001",
			"Bad collection size \u0001 (at most \u0001)"};

	private static String concat(int site, MethodType type, Object... args) {
		Object linked = MESSAGE_SITES.get(site);
		if (linked == null) {
			Object made;
			try {
				made = link(MESSAGE_RECIPES[site], type);
			} catch (LinkageError error) {
				made = error;
			}
			MESSAGE_SITES.compareAndSet(site, null, made);
			linked = MESSAGE_SITES.get(site);
		}
		if (linked instanceof LinkageError) {
			throw (LinkageError) linked;
		}
		try {
			return (String) ((CallSite) linked).getTarget().invokeWithArguments(args);
		} catch (Throwable thrown) {
			throw Wire.<RuntimeException>sneaky(thrown);
		}
	}

	private static CallSite link(String recipe, MethodType type) {
		try {
			CallSite site = RuntimeCompat.makeConcatWithConstants(MethodHandles.lookup(), "makeConcatWithConstants",
					type, recipe);
			if (!site.getTarget().type().equals(type)) {
				throw new WrongMethodTypeException();
			}
			return site;
		} catch (Error error) {
			throw error;
		} catch (Throwable thrown) {
			throw new BootstrapMethodError(thrown);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneaky(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static String charsMessage(int chars, int max) {
		return concat(0, MethodType.methodType(String.class, int.class, int.class), chars, max);
	}

	private static String bytesMessage(int bytes, int max) {
		return concat(1, MethodType.methodType(String.class, int.class, int.class), bytes, max);
	}

	private static String decodedLengthMessage(int length, int max) {
		return concat(2, MethodType.methodType(String.class, int.class, int.class), length, max);
	}

	private static String decodedCharsMessage(int chars, int max) {
		return concat(3, MethodType.methodType(String.class, int.class, int.class), chars, max);
	}

	private static String negativeLengthMessage(int length) {
		return concat(4, MethodType.methodType(String.class, int.class), length);
	}

	private static String arrayLengthMessage(int length, int max) {
		return concat(5, MethodType.methodType(String.class, int.class, int.class), length, max);
	}

	private static String arrayReadMessage(int length, int max) {
		return concat(6, MethodType.methodType(String.class, int.class, int.class), length, max);
	}

	private static String enumIdMessage(String name, int id) {
		return concat(7, MethodType.methodType(String.class, String.class, int.class), name, id);
	}

	private static String sizeMessage(int size, int max) {
		return concat(8, MethodType.methodType(String.class, int.class, int.class), size, max);
	}

	private static String readSizeMessage(int size, int max) {
		return concat(9, MethodType.methodType(String.class, int.class, int.class), size, max);
	}

}

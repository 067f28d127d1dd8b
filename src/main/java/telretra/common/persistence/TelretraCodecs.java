package telretra.common.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.IntStream;

import telretra.compat.RuntimeCompat;
import telretra.compat.codec.Codecs;
import telretra.content.ContentId;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.CpuTier;
import telretra.content.runtime.RamTier;
import telretra.content.world.BlockPos;

/**
 * Shared {@link Codec}s for Telretra value types.
 */
public final class TelretraCodecs {

    private TelretraCodecs() {}

    /**
     * A {@link ContentId} as its string form.
     */
    public static final Codec<ContentId> CONTENT_ID =
            Codec.STRING.comapFlatMap(id -> {
                try {
                    return DataResult.success(ContentId.parse(id));
                } catch (IllegalArgumentException e) {
                    return Codecs.fail(e.getMessage() + "");
                }
            }, ContentId::toString);

    /**
     * RAM size stored in kibibytes and decoded to bytes.
     */
    private static final Codec<Long> RAM_KIB = Codec.LONG.flatXmap(kib -> {
        if (kib < 1 || kib > RamTier.T5.bytes() / 1024L) {
            return Codecs.fail(ramMessage(kib));
        }
        return DataResult.success(kib * 1024L);
    }, bytes -> {
        if (bytes % 1024L != 0L) {
            return Codecs.fail(bytesMessage(bytes));
        }

        return DataResult.success(bytes / 1024L);
    });

    /**
     * Automaton hardware as a flat record.
     */
    public static final Codec<AutomatonModel.Hardware> HARDWARE =
            RecordCodecBuilder.create(i -> i.group(
                    Codec.intRange(1, CpuTier.values().length).fieldOf("cpu_tier")
                            .forGetter(h -> h.cpu().level()),
                    RAM_KIB.fieldOf("ram_kib")
                            .forGetter(AutomatonModel.Hardware::ramBytes),
                    Codec.intRange(0, Integer.MAX_VALUE).fieldOf("sensor_radius")
                            .forGetter(AutomatonModel.Hardware::sensorRadius),
                    Codec.intRange(0, Integer.MAX_VALUE).fieldOf("antenna_range")
                            .forGetter(AutomatonModel.Hardware::antennaRange),
                    Codecs.optionalField(Codec.intRange(1, AutomatonModel.Hardware.SPEED_PERCENT.size()), "speed_tier", 1)
                            .forGetter(AutomatonModel.Hardware::speedTier))
                    .apply(i, (cpuTier, ramBytes, sensorRadius, antennaRange, speedTier) -> new AutomatonModel.Hardware(CpuTier.of(cpuTier), ramBytes, sensorRadius, antennaRange, speedTier)));

    public static final Codec<BlockPos> BLOCK_POS =
            Codecs.listOf(Codec.INT, 3, 3)
                    .xmap(v -> new BlockPos(v.get(0), v.get(1), v.get(2)),
                            p -> RuntimeCompat.listOf(p.x(), p.y(), p.z()));

    /** A UUID from four consecutive integers. */
    public static final Codec<UUID> UUID_INTS = Codec.INT_STREAM
            .comapFlatMap(ints -> {
                int[] v = ints.toArray();
                if (v.length != 4) return Codecs.fail(uuidLengthMessage(v.length));
                return DataResult.success(new UUID(
                        ((long) v[0] << 32) | (v[1] & 0xFFFFFFFFL),
                        ((long) v[2] << 32) | (v[3] & 0xFFFFFFFFL)));
            }, u -> IntStream.of((int) (u.getMostSignificantBits() >> 32),
                    (int) u.getMostSignificantBits(),
                    (int) (u.getLeastSignificantBits() >> 32),
                    (int) u.getLeastSignificantBits()));

    /** UUID as its string representation. */
    public static final Codec<UUID> UUID_STRING =
            Codec.STRING.comapFlatMap(s -> {
                        try {
                            return DataResult.success(UUID.fromString(s));
                        } catch (IllegalArgumentException e) {
                            return Codecs.fail(uuidMessage(s));
                        }
                    },
                    UUID::toString);

    /**
     * Optional field that reads as {@code fallback} when absent and is always encoded.
     */
    public static <T> MapCodec<T> pinned(Codec<T> inner, String name, T fallback) {
        return Codecs.optionalField(inner, name).xmap(v -> v.orElse(fallback), Optional::of);
    }

    /** UTF-8 string of at most {@code maxLength} encoded bytes. */
    public static Codec<String> utf8(int maxLength) {
        return Codec.BYTE_BUFFER.comapFlatMap(buf -> {
            int length = buf.remaining();
            return length <= maxLength
                    ? DataResult.success(StandardCharsets.UTF_8.decode(buf).toString())
                    : Codecs.fail(utf8Message(length, maxLength));
        }, s -> ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8)));
    }

    /** Enum coded by its constant name. */
    public static <E extends Enum<E>> Codec<E> enumByName(Class<E> type) {
        return Codec.STRING.comapFlatMap(name -> {
            for (E constant : type.getEnumConstants()) {
                if (constant.name().equals(name)) return DataResult.success(constant);
            }
            return Codecs.fail(enumMessage(type.getSimpleName(), name));
        }, Enum::name);
    }

    /** Memo of linked call sites, one cell per site; cell 1 holds the bootstrap handle. */
    static private final class Linkage {

        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError fault) {
            cells.compareAndSet(cell, null, new Linkage(value, fault));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) result = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) result = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) result = new NoSuchFieldError(cause.getMessage());
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static private MethodHandle bootstrapHandle() {
        Linkage link = Linkage.cells.get(1);
        if (link == null) {
            try {
                link = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                link = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    static private MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class);
    }

    // Error messages are built through the runtime concatenation bootstrap, each call site linked once.
    private static String ramMessage(Long kib) {
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                link = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", longToStringType(), "RAM size out of range: \u0001 KiB"),
                        null);
            } catch (LinkageError e) {
                link = Linkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(kib);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    static private MethodType longToStringType() {
        return MethodType.methodType(String.class, Long.class);
    }

    private static String bytesMessage(Long bytes) {
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                link = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", longToStringType(), "RAM size is not a whole number of KiB: \u0001 bytes"),
                        null);
            } catch (LinkageError e) {
                link = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(bytes);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String uuidLengthMessage(int length) {
        Linkage link = Linkage.cells.get(3);
        if (link == null) {
            try {
                link = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", intToStringType(), "A UUID needs 4 integers, got \u0001"),
                        null);
            } catch (LinkageError e) {
                link = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(length);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    static private MethodType intToStringType() {
        return MethodType.methodType(String.class, int.class);
    }

    private static String uuidMessage(String text) {
        Linkage link = Linkage.cells.get(4);
        if (link == null) {
            try {
                link = Linkage.keep(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", stringToStringType(), "Not a UUID: \u0001"),
                        null);
            } catch (LinkageError e) {
                link = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(text);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    static private MethodType stringToStringType() {
        return MethodType.methodType(String.class, String.class);
    }

    private static String utf8Message(int length, int max) {
        Linkage link = Linkage.cells.get(5);
        if (link == null) {
            try {
                link = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", intIntToStringType(), "String of \u0001 UTF-8 bytes is longer than \u0001"),
                        null);
            } catch (LinkageError e) {
                link = Linkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(length, max);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    static private MethodType intIntToStringType() {
        return MethodType.methodType(String.class, int.class, int.class);
    }

    private static String enumMessage(String type, String name) {
        Linkage link = Linkage.cells.get(6);
        if (link == null) {
            try {
                link = Linkage.keep(6,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", stringStringToStringType(), "Unknown \u0001: \u0001"),
                        null);
            } catch (LinkageError e) {
                link = Linkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(type, name);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    static private MethodType stringStringToStringType() {
        return MethodType.methodType(String.class, String.class, String.class);
    }
}

package telretra.common.net;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.ResourceLocation;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.compat.RuntimeCompat;

/**
 * Describes one custom payload: its id, runtime class, {@link Wire.Codec} over a
 * plain {@link ByteBuf} and a sample instance. Server-bound types also carry a
 * {@link ServerHandler}.
 */
public final class PayloadType<T> {
    private final ResourceLocation id;
    private final Class<T> kind;
    private final Wire.Codec<T> codec;
    private final T sample;
    /** {@code null} for client-bound payloads, which have no server-side handler. */
    private final @Nullable ServerHandler<T> handler;

    private PayloadType(String name, Class<T> kind, Wire.Codec<T> codec, T sample,
            @Nullable ServerHandler<T> handler) {
        this.id = TelretraMod.id(name);
        this.kind = kind;
        this.codec = codec;
        this.sample = sample;
        this.handler = handler;
    }

    /** Builds a server-bound {@code PayloadType}; its {@link #handle} passes packets to {@code handler}. */
    public static <T> PayloadType<T> toServer(String name, Class<T> kind, Wire.Codec<T> codec, T sample,
            ServerHandler<T> handler) {
        return new PayloadType<>(name, kind, codec, sample, handler);
    }

    /** Builds a client-bound {@code PayloadType}; it has no handler, so {@link #handle} throws. */
    public static <T> PayloadType<T> toClient(String name, Class<T> kind, Wire.Codec<T> codec, T sample) {
        return new PayloadType<>(name, kind, codec, sample, null);
    }

    public ResourceLocation id() {
        return id;
    }

    /** Whether this payload routes to the server (has a handler) as opposed to a client. */
    public boolean toServer() {
        return handler != null;
    }

    public Class<T> kind() {
        return kind;
    }

    /** A sample instance of this payload. */
    public T sample() {
        return sample;
    }

    public void encode(ByteBuf buf, T payload) {
        codec.write(buf, payload);
    }

    public T decode(ByteBuf buf) {
        return codec.read(buf);
    }

    /** Erasure-typed {@link #encode}: casts {@code payload} to {@link #kind} first. */
    public void encodeAny(ByteBuf buf, Object payload) {
        encode(buf, kind.cast(payload));
    }

    /** Passes the payload to the server-side handler; throws {@link IllegalStateException} for client-bound payloads. */
    public void handle(ServerPlayerEntity player, Object payload) {
        if (handler == null) {
            throw new IllegalStateException(clientboundMessage(String.valueOf(id)));
        }
        handler.handle(player, kind.cast(payload));
    }

    private static String clientboundMessage(String id) {
        Linkage linked = Linkage.slots.get(0);
        if (linked == null) {
            try {
                linked = Linkage.store(0, Linkage.bootstrap(
                    concatBootstrap(),
                    MethodHandles.lookup(),
                    "makeConcatWithConstants",
                    messageType(),
                    "\u0001 is a clientbound payload"
                ), null);
            } catch (LinkageError error) {
                linked = Linkage.store(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id);
        } catch (Throwable error) {
            throw Linkage.rethrow(error);
        }
    }

    private static MethodHandle concatBootstrap() {
        Linkage linked = Linkage.slots.get(1);
        if (linked == null) {
            try {
                linked = Linkage.store(1, MethodHandles.lookup().findStatic(
                    RuntimeCompat.class, "makeConcatWithConstants", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.store(1, null, Linkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = Linkage.store(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
            CallSite.class,
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            String.class,
            Object[].class
        );
    }

    private static MethodType messageType() {
        return MethodType.methodType(String.class, String.class);
    }

    /** Server-side handler for a payload of type {@code T}. */
    @FunctionalInterface
    public interface ServerHandler<T> {
        /** Handles one decoded packet sent by {@code player}. */
        void handle(ServerPlayerEntity player, T payload);
    }

    /**
     * Caches one linked call site or bootstrap handle per slot; a compare-and-set
     * makes racing threads share the first stored result.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> slots = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage store(int slot, Object value, LinkageError error) {
            slots.compareAndSet(slot, null, new Linkage(value, error));
            return slots.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object bootstrap(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constantValue(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                converted = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(error.getMessage());
            }
            converted.initCause(error.getCause() == null ? error : error.getCause());
            return converted;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
            throw (T) error;
        }
    }
}

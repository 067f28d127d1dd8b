package telretra.common.persistence;

import com.mojang.serialization.Codec;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.compat.data.SavedStores;
import telretra.compat.data.SavedType;
import telretra.compat.data.TelretraSavedData;
import telretra.compat.world.Levels;

public final class SavedSlots implements PlayerSlot.Factory {

    @Override
    public <T> PlayerSlot.Cell<T> create(PlayerSlot<T> slot) {
        SavedType<Store<T>> type = type(slot);
        return new PlayerSlot.Cell<>() {

            @Override
            public @Nullable Kept<T> read(ServerPlayerEntity player) {
                return store(player).values.get(player.func_110124_au());
            }

            @Override
            public void write(ServerPlayerEntity player, Kept<T> state) {
                Store<T> store = store(player);
                store.values.put(player.func_110124_au(), state);
                store.func_76185_a();
            }

            private Store<T> store(ServerPlayerEntity player) {
                MinecraftServer server = Objects.requireNonNull(Levels.of(player).func_73046_m());
                return SavedStores.of(server.func_241755_D_(), type);
            }
        };
    }

    static <T> SavedType<Store<T>> type(PlayerSlot<T> slot) {
        var codec = Codec.unboundedMap(TelretraCodecs.UUID_STRING, slot.codec())
                .fieldOf("players")
                .codec()
                .xmap(Store::new, store -> store.values);
        return new SavedType<>(storageKey(slot.id().func_110623_a()), Store::new, codec);
    }

    // Builds the store key through the runtime concatenation bootstrap; the call site is linked once and cached.
    private static String storageKey(String slotId) {
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                link = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", stringToStringType(), "telretra_\u0001"),
                        null);
            } catch (LinkageError e) {
                link = Linkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(slotId);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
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


    static private MethodType stringToStringType() {
        return MethodType.methodType(String.class, String.class);
    }

    static final class Store<T> extends TelretraSavedData {
        final Map<UUID, Kept<T>> values;

        Store() {
            this(RuntimeCompat.mapOfVarargs());
        }

        Store(Map<UUID, Kept<T>> values) {
            this.values = new TreeMap<>(values);
        }
    }

    static private final class Linkage {

        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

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
}

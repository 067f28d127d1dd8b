package telretra.compat.data;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.NBTDynamicOps;
import net.minecraft.world.storage.WorldSavedData;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;

/**
 * Saved data whose contents are written through the {@link SavedType} it is bound to.
 *
 * @see SavedType
 */
public abstract class TelretraSavedData extends WorldSavedData {

    private static final ThreadLocal<String> FILE = new ThreadLocal<>();

    private @Nullable SavedType<?> type;

    protected TelretraSavedData() {
        super(fileName());
    }

    private static String fileName() {
        final String name = FILE.get();
        return name == null ? "telretra_unbound" : name;
    }

    /**
     * Runs {@code made} with {@code name} as the file name handed to data constructed on this
     * thread, restoring the previous name afterwards.
     */
    static <T> T naming(String name, Supplier<T> made) {
        final String before = FILE.get();
        FILE.set(name);
        try {
            return made.get();
        } finally {
            if (before == null) {
                FILE.remove();
            } else {
                FILE.set(before);
            }
        }
    }

    final void bind(SavedType<?> stored) {
        this.type = stored;
    }

    @Override
    final public void func_76184_a(CompoundNBT tag) {
        // intentionally empty
    }

    @Override
    final public CompoundNBT func_189551_b(CompoundNBT tag) {
        if (this.type == null) {
            throw new IllegalStateException(describeUnbound(this.getClass().getName()));
        }
        return SavedCodec.write(this.type, this, NBTDynamicOps.field_210820_a);
    }

    private static String describeUnbound(String className) {
        Link linked = Link.cells.get(0);

        if (linked == null) {
            try {
                linked = Link.keep(0,
                        Link.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", messageType(),
                                "\u0001 was not made by SavedStores"),
                        null);
            } catch (LinkageError nope) {
                linked = Link.keep(0, null, nope);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(className);
        } catch (Throwable thrown) {
            throw Link.pass(thrown);
        }
    }

    private static MethodHandle concatBootstrap() {
        Link linked = Link.cells.get(1);

        if (linked == null) {
            try {
                linked = Link.keep(1,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException nope) {
                linked = Link.keep(1, null, Link.failure(nope));
            } catch (LinkageError nope) {
                linked = Link.keep(1, null, nope);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType messageType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(String.class, parameters);
    }

    /** Holds a successful resolve or the original failure without recalculating it. */
    private static final class Link {

        static final AtomicReferenceArray<Link> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        Link(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Link keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Link(value, error));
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
                if (!(made instanceof CallSite site)) throw new ClassCastException();
                if (!site.getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error failed) {
                throw failed;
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
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error failed) {
                throw failed;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError cause) return cause;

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

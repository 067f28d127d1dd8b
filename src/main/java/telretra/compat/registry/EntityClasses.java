package telretra.compat.registry;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.entity.Entity;

import telretra.common.automaton.MinerEntity;
import telretra.compat.RuntimeCompat;

/**
 * Maps entity type paths to their fixed network ids, to the subclasses behind the
 * shared {@link MinerEntity} class and to their own factories. Types without an
 * own class fall back to the marker entity class.
 */
public final class EntityClasses {
    private EntityClasses() { }

    private static final Map<String, Integer> NETWORK_IDS = RuntimeCompat.mapOfVarargs(
            "miner", 1,
            "marker", 2,
            "builder", 3,
            "farmer", 4);

    public static int networkId(String path) {
        Integer id = NETWORK_IDS.get(path);
        if (id == null) {
            throw new IllegalArgumentException(missingMessage(path));
        }
        return id;
    }

    private static final Map<String, Class<? extends MinerEntity>> OWN = RuntimeCompat.mapOfVarargs(
            "builder", BuilderEntity.class,
            "farmer", FarmerEntity.class);

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final Map<String, EntityType.EntityFactory<MinerEntity>> OWN_FACTORIES = (Map) RuntimeCompat.mapOfVarargs(
            "builder", (EntityType.EntityFactory<BuilderEntity>) BuilderEntity::new,
            "farmer", (EntityType.EntityFactory<FarmerEntity>) FarmerEntity::new);

    private static final String MARKER_CLASS = "telretra.compat.marker.MarkerEntity";

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <E extends Entity> EntityType.EntityFactory<E> factory(String path, EntityType.EntityFactory<E> shared) {
        EntityType.EntityFactory<MinerEntity> own = OWN_FACTORIES.get(path);
        return own == null ? shared : (EntityType.EntityFactory<E>) (EntityType.EntityFactory) own;
    }

    public static Class<? extends Entity> of(String path) {
        networkId(path);
        if (path.equals("miner")) {
            return MinerEntity.class;
        }
        Class<? extends MinerEntity> own = OWN.get(path);
        return own != null ? own : markerClass();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Entity> markerClass() {
        try {
            return (Class<? extends Entity>) Class.forName(MARKER_CLASS);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the marker entity class is missing: " + MARKER_CLASS, e);
        }
    }

    // The concatenation call site is linked once; the outcome, or the linkage failure, is cached.
    private static String missingMessage(String path) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "makeConcatWithConstants", siteType(),
                        "no entity class for type \u0001"), null);
            } catch (LinkageError broken) {
                linked = Linkage.keep(0, null, broken);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(path);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
                        RuntimeCompat.class, "makeConcatWithConstants", bootstrapType()), null);
            } catch (ReflectiveOperationException broken) {
                linked = Linkage.keep(1, null, Linkage.failure(broken));
            } catch (LinkageError broken) {
                linked = Linkage.keep(1, null, broken);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class,
                String.class, java.lang.invoke.MethodType.class, String.class, Object[].class);
    }

    private static MethodType siteType() {
        return MethodType.methodType(java.lang.String.class, java.lang.String.class);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int site, Object value, LinkageError error) {
            cells.compareAndSet(site, null, new Linkage(value, error));
            return cells.get(site);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... post) {
            try {
                Object made = bootstrap.invokeWithArguments(post);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(post[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error broken) {
                throw broken;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... post) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) post[2]).invoke(bootstrap.invokeWithArguments(post));
            } catch (Error broken) {
                throw broken;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException broken) {
            if (broken.getCause() instanceof LinkageError) {
                return (LinkageError) broken.getCause();
            }
            LinkageError shaped = new IncompatibleClassChangeError(broken.getMessage());
            if (broken instanceof IllegalAccessException) {
                shaped = new IllegalAccessError(broken.getMessage());
            }
            if (broken instanceof NoSuchMethodException) {
                shaped = new NoSuchMethodError(broken.getMessage());
            }
            if (broken instanceof NoSuchFieldException) {
                shaped = new NoSuchFieldError(broken.getMessage());
            }
            shaped.initCause(broken.getCause() != null ? broken.getCause() : broken);
            return shaped;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

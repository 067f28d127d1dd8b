package telretra.editor.client;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.common.automaton.VisualState;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;

/**
 * Presentation state for the bot: which tool kits show, which face is up, and the walk phase.
 */
public final class BotLook {
    /** How long the cheer reads, in ticks. */
    public static final float REACTION_TICKS = 16f;

    public float age;

    /** The three tools the bot can carry, named to match the content id paths. */
    public enum Kit {MINER, BUILDER, FARMER;
        /** The kits named by these ids; other ids are ignored. */
        public static Set<Kit> of (Collection<ContentId> tools) {
            Set<Kit> kits = EnumSet.noneOf(Kit.class);
            for (ContentId tool : tools) {
                for (Kit kit : Kit.values()) if (kit.name().toLowerCase(Locale.ROOT).equals(tool.path())) kits.add(kit);
            }
            return kits;
        }}

    /**
     * The sprite-sheet cells the face animates between, as top-left UVs on the 64x64 map.
     * <p>
     * Each face cell is 8x5, the size of the face plane.
     */
    public enum Face {
        HAPPY(0, 24), BLINK(8, 24), JOY(16, 24), FOCUS(24, 24),
        LOAD_1(32, 24), LOAD_2(40, 24), LOAD_3(48, 24), ERROR(56, 24),
        ALERT(0, 29), HOT(8, 29), SLEEP(16, 29);

        private final int u, v;

        Face (int u, int v) {
            this.u = u;
            this.v = v;}
        public int u () {
            return u;
        }
        public int v () {
            return v;}

        /** The name of the face plane part drawn for this face. */
        public String part () {
            return facePart(name().toLowerCase(Locale.ROOT));
        }

        // "face_" followed by the argument, concatenated through the RuntimeCompat bootstrap
        private static String facePart (String face) {
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    linked = Linkage.keep(0,
                            Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", concatType(),
                            "face_\u0001"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(0, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(face);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodHandle concatBootstrap () {
            Linkage linked = Linkage.cells.get(1);
            if (linked == null) {
                try {
                    linked = Linkage.keep(1,
                            MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", bootstrapType()),
                            null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(1, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(1, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType () {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class,
                    Object[].class};
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType concatType () {
            Class<?>[] parameters = {String.class};
            return MethodType.methodType(String.class, parameters);
        }
    }

    /** Idle cadence: one blink every this many ticks, lasting this many ticks. */
    private static final int BLINK_PERIOD = 80;
    private static final int BLINK_TICKS = 3;

    /** Ticks each loading frame is shown. */
    private static final float LOAD_TICKS_PER_FRAME = 3;

    public VisualState visual = VisualState.IDLE;
    public float sinceChange = Float.MAX_VALUE;
    public float sinceCheer = Float.MAX_VALUE;

    public float walk;
    public Set<Kit> kits = EnumSet.noneOf(Kit.class);

    /** Whether the idle bot is still within its cheer reaction. */
    public boolean cheering () {
        return visual == VisualState.IDLE && reacting(sinceCheer);
    }

    static boolean reacting (float elapsed) {
        return elapsed >= 0f && elapsed < REACTION_TICKS;
    }

    /**
     * The face to show for a visual state at the given age.
     */
    public static Face face (VisualState visual, float age, boolean cheering) {
        if (cheering) return Face.JOY;
        return switch (visual) {
            case EMERGENCY_STOP -> Face.ALERT;
            case COMPILE_ERROR, FAULTED -> Face.ERROR;
            case PAUSED -> Face.SLEEP;
            case COMPILING -> switch ((int) (age / LOAD_TICKS_PER_FRAME) % 3) {
                case 0 -> Face.LOAD_1;
                case 1 -> Face.LOAD_2;
                default -> Face.LOAD_3;
            };
            case DIGGING, WORKING -> Face.FOCUS;
            case OVERHEATED, THROTTLED -> Face.HOT;
            case IDLE, RUNNING -> (int) age % BLINK_PERIOD < BLINK_TICKS ? Face.BLINK : Face.HAPPY;
        };
    }

    /**
     * Lazily linked call sites and method handles, cached once per cell.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;

        static Object site (MethodHandle bootstrap, Object... parameters) {
            final Object site;
            try {
                site = bootstrap.invokeWithArguments(parameters);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(parameters[2])) throw new WrongMethodTypeException();
            } catch (Error fault) {
                throw fault;
            } catch (Throwable fault) {
                throw new BootstrapMethodError(fault);
            }
            return site;
        }

        static Linkage keep (int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        static LinkageError failure (ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) result = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) result = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) result = new NoSuchFieldError(error.getMessage());
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;}
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass (Throwable error) throws T {
            throw (T) error;}
        static Object constant (MethodHandle bootstrap, Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
            } catch (Error fault) {
                throw fault;
            } catch (Throwable fault) {
                throw new BootstrapMethodError(fault);
            }
        }

        Linkage (Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get () {
            if (error != null) throw error;
            return value;
        }
    }
}

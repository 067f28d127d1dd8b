/*
 * Holds one advancement criterion, an event name plus a minimum count, which CODEC decodes and met
 * tests. Its toString, hashCode and equals each run through a call site built on first use by
 * RuntimeCompat.recordBootstrap, which is given this class and the field names. Linkage keeps
 * these in four atomic cells: 0 for toString, 1 for the bootstrap handle, 2 for hashCode and 3 for
 * equals. A cell that failed to link stores its LinkageError, so later calls rethrow that error
 * rather than retry.
 */
package telretra.compat.trigger;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.compat.codec.StrictOptional;

@RecordInfo({"event", "count"})
public final class EventCriterion {
    private final String event;
    private final int count;

    // Requires a string "event" and reads an optional "count" that Codec.intRange limits to 1
    // through Integer.MAX_VALUE; encoding reads back through the two getters.
    public static final MapCodec<EventCriterion> CODEC =
        RecordCodecBuilder.mapCodec((builder) ->
            builder.group(Codec.STRING.fieldOf("event").forGetter(EventCriterion::event),
                StrictOptional.of(Codec.intRange(1, Integer.MAX_VALUE),
                    "count", 1).forGetter(EventCriterion::count))
                .apply(builder, EventCriterion::new));

    // No checks here; only CODEC enforces the count range.
    public EventCriterion(String event, int count) {
        this.event = event;
        this.count = count;
    }

    // With event "jump" and count 3, met("jump", 2) is false and met("jump", 3) is true; a null
    // fired name never matches.
    public boolean met(String fired, int value) {
        return this.event.equals(fired) && value >= this.count;
    }

    @Override
    public final String toString() {
        return linkToString(this);
    }

    @Override
    public final int hashCode() {
        return linkHashCode(this);
    }

    @Override
    public final boolean equals(Object o) {
        return linkEquals(this, o);
    }

    public String event() {
        return this.event;
    }

    public int count() {
        return this.count;
    }

    private static String linkToString(EventCriterion owner) {
        Linkage linked = linked("toString", toStringType(), 0);
        try {
            // invokeExact needs the call type to be exactly (EventCriterion)String, so the String
            // cast and the owner's static type must stay as written or the call throws
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(owner);
        } catch(Throwable _note) {
            // pass rethrows whatever the target threw unchanged; the throw keyword only tells the
            // compiler this path ends.
            throw Linkage.pass(_note);
        }
    }

    // Returns the cell's cached Linkage if one is present, otherwise bootstraps and caches a site;
    // a LinkageError, including one already cached for the bootstrap handle, is stored in this
    // cell instead.
    private static Linkage linked(String name, MethodType type, int call) {
        final Linkage _built;
        Linkage _given = Linkage.cells.get(call);
        if(_given != null) {
            return _given;
        }
        try {
            final MethodHandle _bootstrap = recordBootstrap();
            // The MethodType must stay at index 2, where Linkage.site reads it to check the
            // returned target.
            Object[] arguments = new Object[] {
                MethodHandles.lookup(), name, type,
                EventCriterion.class, "event;count"
            };
            // Racing threads may each run the bootstrap, but keep installs only the first result
            // and both return it.
            _built = Linkage.keep(call, Linkage.site(_bootstrap, arguments), null);
        } catch(LinkageError oops) {
            return Linkage.keep(call, null, oops);
        }
        return _built;
    }

    private static MethodHandle recordBootstrap() {
        Linkage _resolved;
        Linkage _given = Linkage.cells.get(1);
        if(_given != null) {
            return (MethodHandle) _given.get();
        }
        try {
            // A missing or inaccessible RuntimeCompat.recordBootstrap is turned into a cached
            // LinkageError through Linkage.failure.
            _resolved = Linkage.keep(1, MethodHandles.lookup().findStatic(
                RuntimeCompat.class, "recordBootstrap", recordBootstrapType()), null);
        } catch(final ReflectiveOperationException _note) {
            _resolved = Linkage.keep(1, null, Linkage.failure(_note));
        } catch(final LinkageError _note) {
            _resolved = Linkage.keep(1, null, _note);
        }
        return (MethodHandle) _resolved.get();
    }

    private static MethodType recordBootstrapType() {
        Class<?>[] parameters = new Class<?>[]{
            MethodHandles.Lookup.class, String.class,
            MethodType.class, Object[].class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType toStringType() {
        Class<?>[] parameters = new Class<?>[]{EventCriterion.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static int linkHashCode(EventCriterion owner) {
        Linkage linked = linked("hashCode", hashCodeType(), 2);
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(owner);
        } catch(Throwable _note) {
            throw Linkage.pass(_note);
        }
    }

    private static MethodType hashCodeType() {
        Class<?>[] parameters = new Class<?>[]{EventCriterion.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static boolean linkEquals(EventCriterion owner, Object o) {
        Linkage linked = linked("equals", equalsType(), 3);
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(owner, o);
        } catch(Throwable _note) {
            throw Linkage.pass(_note);
        }
    }

    private static MethodType equalsType() {
        Class<?>[] parameters = new Class<?>[]{EventCriterion.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    // Lazily linked call sites and bootstrap handles, cached once per cell.
    private static final class Linkage {
        /**
         * One slot per cell index used above; a new call site needs a new index and a larger
         * array.
         */
        static final AtomicReferenceArray<Linkage> cells =
            new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage built = new Linkage(value, error);
            // Succeeds only on an empty cell, so the first stored value or error is never
            // replaced.
            cells.compareAndSet(cell, null, built);
            Linkage installed = cells.get(cell);
            return installed;
        }

        Object get() {
            if(this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Accepts the bootstrap result only if it is a CallSite whose target type equals
         * arguments[2]; any non-Error failure is wrapped in BootstrapMethodError, while Errors
         * pass through as they are.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object _object = bootstrap.invokeWithArguments(arguments);
                if(!(_object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if(!((CallSite) _object).getTarget().type().equals((MethodType) arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return _object;
            } catch(Error _note) {
                throw _note;
            } catch(Throwable _note) {
                throw new BootstrapMethodError(_note);
            }
        }

        /**
         * Needs a bootstrap whose first of at least two parameters is a Lookup, then converts its
         * result through an identity handle of the class at parameters[2], so a result that cannot
         * convert fails.
         */
        static Object constant(MethodHandle bootstrap, Object... parameters) {
            try {
                if(bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) parameters[2];
                return MethodHandles.identity(type)
                    .invoke(bootstrap.invokeWithArguments(parameters));
            } catch(final Error _note) {
                throw _note;
            } catch(final Throwable _note) {
                throw new BootstrapMethodError(_note);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the three named reflective exceptions
         * map to their Error counterparts and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException _note) {
            if(_note.getCause() instanceof LinkageError) {
                return (LinkageError) _note.getCause();
            }
            LinkageError _error = new IncompatibleClassChangeError(_note.getMessage());
            if(_note instanceof IllegalAccessException) {
                _error = new IllegalAccessError(_note.getMessage());
            }
            if(_note instanceof NoSuchMethodException) {
                _error = new NoSuchMethodError(_note.getMessage());
            }
            if(_note instanceof NoSuchFieldException) {
                _error = new NoSuchFieldError(_note.getMessage());
            }
            // Records the exception's own cause if it has one, else the exception itself.
            _error.initCause(_note.getCause() == null ? _note : _note.getCause());
            return _error;
        }

        /**
         * T is inferred as RuntimeException at each call, so callers need not declare checked
         * throwables; the method always throws, and its return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable _unexpected) throws T {
            throw (T) _unexpected;
        }
    }
}

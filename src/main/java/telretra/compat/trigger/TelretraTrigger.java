package telretra.compat.trigger;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.advancements.criterion.AbstractCriterionTrigger;
import net.minecraft.advancements.criterion.CriterionInstance;
import net.minecraft.advancements.criterion.EntityPredicate;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.loot.ConditionArrayParser;
import net.minecraft.loot.ConditionArraySerializer;
import net.minecraft.util.JSONUtils;
import net.minecraft.util.ResourceLocation;

import telretra.common.TelretraMod;
import telretra.compat.RuntimeCompat;
import telretra.compat.loader.Enlist;

public final class TelretraTrigger {
    private static final String PATH = "event";
    private static final EventTrigger TRIGGER = new EventTrigger(TelretraMod.id(PATH));

    private TelretraTrigger() {}

    public static void register(String path) {
        if (!PATH.equals(path)) {
            throw new IllegalArgumentException(pathMessage(path));
        }
        Enlist.trigger(path, TRIGGER);
    }

    public static void fire(ServerPlayerEntity player, String event, int value) {
        TRIGGER.fire(player, event, value);
    }

    public static void summoned(ServerPlayerEntity player, Entity mob) {
        CriteriaTriggers.field_192133_m.func_192229_a(player, mob);
    }

    private static String pathMessage(String path) {
        Linkage linked = linked("the one trigger is telretra:event, not \u0001", 0);
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(path);
        } catch(Throwable _note) {
            throw Linkage.pass(_note);
        }
    }

    private static Linkage linked(String recipe, int call) {
        final Linkage _built;
        Linkage _given = Linkage.cells.get(call);
        if(_given != null) {
            return _given;
        }
        try {
            final MethodHandle _bootstrap = concatBootstrap();
            Object[] arguments = new Object[] {
                MethodHandles.lookup(), "makeConcatWithConstants", concatMessageType(), recipe
            };
            _built = Linkage.keep(call, Linkage.site(_bootstrap, arguments), null);
        } catch(LinkageError oops) {
            return Linkage.keep(call, null, oops);
        }
        return _built;
    }

    private static MethodHandle concatBootstrap() {
        Linkage _resolved;
        Linkage _given = Linkage.cells.get(1);
        if(_given != null) {
            return (MethodHandle) _given.get();
        }
        try {
            _resolved = Linkage.keep(1, MethodHandles.lookup().findStatic(
                RuntimeCompat.class, "makeConcatWithConstants", concatBootstrapType()), null);
        } catch(final ReflectiveOperationException _note) {
            _resolved = Linkage.keep(1, null, Linkage.failure(_note));
        } catch(final LinkageError _note) {
            _resolved = Linkage.keep(1, null, _note);
        }
        return (MethodHandle) _resolved.get();
    }

    private static MethodType concatBootstrapType() {
        Class<?>[] parameters = new Class<?>[]{
            MethodHandles.Lookup.class, String.class,
            MethodType.class, String.class, Object[].class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType concatMessageType() {
        Class<?>[] parameters = new Class<?>[]{String.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class EventTrigger
        extends AbstractCriterionTrigger<EventTrigger.Instance> {
        private final ResourceLocation id;

        EventTrigger(ResourceLocation id) {
            this.id = id;
        }

        public ResourceLocation func_192163_a() {
            return this.id;
        }

        @Override
        protected Instance func_230241_b_(JsonObject json,
            EntityPredicate.AndPredicate player, ConditionArrayParser context) {
            String event = JSONUtils.func_151200_h(json, "event");
            int count = JSONUtils.func_151208_a(json, "count", 1);
            if (count < 1) {
                throw new JsonSyntaxException(countMessage(count));
            }
            return new Instance(this.id, player, new EventCriterion(event, count));
        }

        void fire(ServerPlayerEntity player, String event, int value) {
            this.func_235959_a_(player, (instance) ->
                instance.criterion().met(event, value));
        }

        private static String countMessage(int count) {
            Linkage linked = linked("count must be at least 1, not \u0001", 2);
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(count);
            } catch(Throwable _note) {
                throw Linkage.pass(_note);
            }
        }

        private static Linkage linked(String recipe, int call) {
            final Linkage _built;
            Linkage _given = Linkage.cells.get(call);
            if(_given != null) {
                return _given;
            }
            try {
                final MethodHandle _bootstrap = concatBootstrap();
                Object[] arguments = new Object[] {
                    MethodHandles.lookup(), "makeConcatWithConstants", countMessageType(), recipe
                };
                _built = Linkage.keep(call, Linkage.site(_bootstrap, arguments), null);
            } catch(LinkageError oops) {
                return Linkage.keep(call, null, oops);
            }
            return _built;
        }

        private static MethodHandle concatBootstrap() {
            Linkage _resolved;
            Linkage _given = Linkage.cells.get(3);
            if(_given != null) {
                return (MethodHandle) _given.get();
            }
            try {
                _resolved = Linkage.keep(3, MethodHandles.lookup().findStatic(
                    RuntimeCompat.class, "makeConcatWithConstants",
                    concatBootstrapType()), null);
            } catch(final ReflectiveOperationException _note) {
                _resolved = Linkage.keep(3, null, Linkage.failure(_note));
            } catch(final LinkageError _note) {
                _resolved = Linkage.keep(3, null, _note);
            }
            return (MethodHandle) _resolved.get();
        }

        private static MethodType concatBootstrapType() {
            Class<?>[] parameters = new Class<?>[]{
                MethodHandles.Lookup.class, String.class,
                MethodType.class, String.class, Object[].class
            };
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType countMessageType() {
            Class<?>[] parameters = new Class<?>[]{int.class};
            return MethodType.methodType(String.class, parameters);
        }

        private static final class Instance extends CriterionInstance {
            private final EventCriterion criterion;

            Instance(ResourceLocation id, EntityPredicate.AndPredicate player,
                EventCriterion criterion) {
                super(id, player);
                this.criterion = criterion;
            }

            EventCriterion criterion() {
                return this.criterion;
            }

            @Override
            public JsonObject func_230240_a_(ConditionArraySerializer context) {
                JsonObject json = super.func_230240_a_(context);
                json.addProperty("event", this.criterion.event());
                json.addProperty("count", this.criterion.count());
                return json;
            }
        }
    }

    // Lazily linked string-concatenation call sites and bootstrap handles, cached once per cell.
    private static final class Linkage {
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
            cells.compareAndSet(cell, null, built);
            Linkage installed = cells.get(cell);
            return installed;
        }

        Object get() {
            if(this.error != null) throw this.error;
            return this.value;
        }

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
            _error.initCause(_note.getCause() == null ? _note : _note.getCause());
            return _error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable _unexpected) throws T {
            throw (T) _unexpected;
        }
    }
}

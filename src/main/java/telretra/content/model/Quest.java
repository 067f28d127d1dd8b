/*
 * Holds one validated, read-only quest from the content data, with either a single Event goal or a
 * Run goal that asMission turns into a one-bot construction Mission. The static available method
 * takes every quest plus the set of finished ids and returns the open ones, ordered by order and
 * then id. Equality, hash code and string form for Quest and Run go through call sites built on
 * first use and kept in the shared Linkage.cells array. Cells 0 to 3 belong to Quest and 4 to 7 to
 * Run. Once a cell is filled, whether with a call site or an error, every later call reuses it.
 */
package telretra.content.model;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.i18n.MessageKey;

/**
 * A quest: a short goal with a reward. A quest has **exactly one goal**, which is either an
 * {@link Event} or a {@link Run} (it is played through the {@link Mission} model).
 *
 * <p>{@link #requires()} forms the chain: {@link #available} offers precisely those quests whose
 * requirements have been met, in the declared order.
 *
 * <p>A quest carries its own schema counter.
 */
@RecordInfo({
    "schemaVersion", "id", "order", "title", "text", "hint", "reward", "codex", "event", "run",
    "requires", "icon", "subject"
})
public final class Quest {

    /** Schema version understood by this implementation. */
    public static final int CURRENT_SCHEMA_VERSION = 1;
    // Taken as given; the constructor does not compare it with CURRENT_SCHEMA_VERSION.
    private final int schemaVersion;
    private final ContentId id;
    // Checked to be at least 1, and used as the first sort key in available.
    private final int order;
    private final MessageKey title;
    private final MessageKey text;
    private final MessageKey hint;
    // Holds the constructor's unmodifiable LinkedHashMap copy, so the entries keep the caller's
    // iteration order and the caller's map can change without affecting the quest.
    private final Map<ContentId, Integer> reward;
    private final List<ContentReference> codex;
    // Exactly one of event and run is non-null, as the constructor enforces.
    private final @Nullable Event event;
    private final @Nullable Run run;
    // Ids matched through toString against the done set in available; an empty list means no
    // prerequisite.
    private final List<ContentId> requires;
    /** Icon shown in the quest's list entry. Optional. */
    private final @Nullable ContentId icon;
    /**
     * The object the quest's event has to concern. Optional: without it, any object is accepted.
     */
    private final @Nullable ContentId subject;

    /** The two shapes of a quest — exactly one of them is set. */
    public Quest(
            int schemaVersion,
            ContentId id,
            int order,
            MessageKey title,
            MessageKey text,
            MessageKey hint,
            Map<ContentId, Integer> reward,
            List<ContentReference> codex,
            @Nullable Event event,
            @Nullable Run run,
            List<ContentId> requires,
            @Nullable ContentId icon,
            @Nullable ContentId subject) {
        // The parameters are replaced by their copies before the checks, so the fields below are
        // assigned the copies and never the caller's collections.
        reward = Collections.unmodifiableMap(new LinkedHashMap<>(reward));
        codex = RuntimeCompat.listCopyOf(codex);
        requires = RuntimeCompat.listCopyOf(requires);
        if (order < 1) {
            throw new IllegalArgumentException("order starts at 1");
        }
        // True when both goals are null or both are set, for example event PLACE_MINER together
        // with a non-null run; a quest with only one of the two passes.
        if ((event == null) == (run == null)) {
            throw new IllegalArgumentException("A quest has exactly one goal: an event or a run");
        }
        this.schemaVersion = schemaVersion;
        this.id = id;
        this.order = order;
        this.title = title;
        this.text = text;
        this.hint = hint;
        this.reward = reward;
        this.codex = codex;
        this.event = event;
        this.run = run;
        this.requires = requires;
        this.icon = icon;
        this.subject = subject;
    }

    /** A quest without a subject. */
    public Quest(
            int schemaVersion,
            ContentId id,
            int order,
            MessageKey title,
            MessageKey text,
            MessageKey hint,
            Map<ContentId, Integer> reward,
            List<ContentReference> codex,
            @Nullable Event event,
            @Nullable Run run,
            List<ContentId> requires,
            @Nullable ContentId icon) {
        // A null subject makes waitsFor accept the event for any object.
        this(schemaVersion, id, order, title, text, hint, reward, codex, event, run, requires, icon, null);
    }
    /** A quest without requirements, icon or subject. */
    public Quest(
            int schemaVersion,
            ContentId id,
            int order,
            MessageKey title,
            MessageKey text,
            MessageKey hint,
            Map<ContentId, Integer> reward,
            List<ContentReference> codex,
            @Nullable Event event,
            @Nullable Run run) {
        // With an empty requires list, available offers the quest as soon as its own id is not in
        // the done set, because allMatch on an empty stream is true.
        this(schemaVersion, id, order, title, text, hint, reward, codex, event, run, RuntimeCompat.listOf(), null);
    }

    /**
     * Whether the quest belongs to the **tutorial**, i.e. its id path starts with
     * {@code tutorial/}.
     */
    public boolean tutorial() {
        // The trailing slash matters: the path "tutorial/first" counts, while "tutorials/first" or
        // a bare "tutorial" does not.
        return id.path().startsWith("tutorial/");
    }

    /**
     * Whether the given event closes the quest, in the context of the given object.
     * {@link #subject()} set restricts the event to that object — so "learn <em>this</em> text"
     * is checked, not merely "learn <em>a</em> text". Quests without a subject accept whichever
     * object is at hand.
     */
    public boolean waitsFor(Event event, @Nullable ContentId subject) {
        // Enum constants are compared by identity. For a run quest this.event is null, so a
        // non-null event never matches. For example, with subject X set, waitsFor(LEARN_CODE, X)
        // is true but waitsFor(LEARN_CODE, Y) is false.
        return this.event == event && (this.subject == null || this.subject.equals(subject));
    }

    /**
     * Which of the given quests are currently available — all that no requirement still stands in
     * the way of, and that have not themselves been completed, in the declared order.
     */
    public static List<Quest> available(Collection<Quest> quests, Set<String> done) {
        // Quests and requirements are matched as id strings, so done must hold ContentId.toString
        // forms. For example, if done holds only A's id, then A is dropped as finished and B,
        // which requires A, is kept. C, which requires A and B, waits, and the result is ordered
        // by order and then by id.
        return RuntimeCompat.streamToList(quests.stream()
                .filter(quest -> !done.contains(quest.id().toString()))
                .filter(quest ->
                        quest.requires().stream().allMatch(r -> done.contains(r.toString())))
                .sorted(Comparator.comparingInt(Quest::order).thenComparing(Quest::id)));
    }

    /** A single action that ends a quest without a run. */
    public enum Event {
        PLACE_TERMINAL,
        PLACE_MINER,
        READ_CODEX,
        INSTALL,
        LEARN_CODE,
        COPY_CODE;

        /** Wire representation: {@code snake_case} in JSON, uppercase in Java. */
        public String jsonName() {
            // Locale.ROOT keeps the case change independent of the default locale, so
            // PLACE_TERMINAL always becomes place_terminal.
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        public static Event fromJson(String name) {
            // This reverses jsonName. An unknown name makes Enum.valueOf throw
            // IllegalArgumentException, and a null name fails with NullPointerException at
            // toUpperCase.
            return Event.valueOf(name.toUpperCase(java.util.Locale.ROOT));
        }
    }

    /** Goal shape run: the task played as a mission. */
    @RecordInfo({"model", "profile", "reference", "inventory", "maxTicks", "objectives", "arena"})
    public static final class Run {
        private final ContentId model;
        private final ContentId profile;
        private final String reference;
        private final Map<ContentId, Integer> inventory;
        // Must be at least 1; passed on as the Mission constraint limit.
        private final int maxTicks;
        // Must not be empty, as the constructor checks.
        private final List<Objective> objectives;
        private final Arena arena;
        public Run(
                ContentId model,
                ContentId profile,
                String reference,
                Map<ContentId, Integer> inventory,
                int maxTicks,
                List<Objective> objectives,
                Arena arena) {
            // Same copy-then-assign pattern as Quest: the inventory keeps its order and is
            // read-only.
            inventory = Collections.unmodifiableMap(new LinkedHashMap<>(inventory));
            objectives = RuntimeCompat.listCopyOf(objectives);
            // The check runs on the copied list, so whatever listCopyOf returns is what gets
            // validated and stored.
            if (objectives.isEmpty()) {
                throw new IllegalArgumentException("A run quest needs at least one objective");
            }
            if (maxTicks < 1) {
                throw new IllegalArgumentException("max_ticks starts at 1");
            }
            this.model = model;
            this.profile = profile;
            this.reference = reference;
            this.inventory = inventory;
            this.maxTicks = maxTicks;
            this.objectives = objectives;
            this.arena = arena;
        }

        /** Name of the run's single bot. */
        public static final String SPAWN = "bot";
        /** Content id of the sandbox. */
        public static final ContentId SANDBOX = new ContentId("telretra", "sandbox");

        /** The run as a single-bot construction {@link Mission} for the given quest. */
        public Mission asMission(Quest quest) {
            // The mission reuses the quest's id, title and text; the run supplies the profile,
            // arena id, model, inventory, objectives, tick limit and reference. The only bot is
            // named SPAWN, and the only variant is Mission.Variant.DEFAULT.
            return new Mission(
                    1,
                    quest.id(),
                    1,
                    1,
                    1,
                    Mission.Type.CONSTRUCTION,
                    quest.title(),
                    quest.text(),
                    RuntimeCompat.listOf(),
                    RuntimeCompat.listOf(),
                    profile,
                    new Mission.ArenaReference(arena.id(), false, false),
                    RuntimeCompat.listOf(new Mission.Bot(model, "main.c", 1, 16, inventory, null, SPAWN)),
                    objectives,
                    new Mission.Constraints(maxTicks, RuntimeCompat.listOf(), RuntimeCompat.listOf()),
                    RuntimeCompat.listOf(),
                    new Mission.Tests(reference, RuntimeCompat.listOf()),
                    RuntimeCompat.listOf(),
                    RuntimeCompat.listOf(Mission.Variant.DEFAULT),
                    null,
                    RuntimeCompat.listOf());
        }

        public ContentId model() {
            return model;
        }

        public ContentId profile() {
            return profile;
        }

        public String reference() {
            return reference;
        }

        public Map<ContentId, Integer> inventory() {
            return inventory;
        }

        public int maxTicks() {
            return maxTicks;
        }

        public List<Objective> objectives() {
            return objectives;
        }

        public Arena arena() {
            return arena;
        }

        @Override
        public final String toString() {
            // All three object methods of Run use cells 4 to 7, separate from Quest's, so the two
            // classes link independently.
            return recordToString(this);
        }
        @Override
        public final int hashCode() {
            return recordHashCode(this);
        }
        @Override
        public final boolean equals(Object o) {
            return recordEquals(this, o);
        }

        // Record methods are linked lazily through RuntimeCompat.recordBootstrap; cells 4 to 7
        // cache the call sites (or the linkage error) for this class.
        private static String recordToString(Run run) {
            // The unsynchronized null check can let two threads build a call site at once.
            // Linkage.keep still makes both use whichever result was stored first.
            Linkage linked = Linkage.cells.get(4);
            if (linked == null) {
                try {
                    linked = Linkage.keep(4,
                            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(),
                                    Run.class, "model;profile;reference;inventory;maxTicks;objectives;arena"), null);
                } catch (LinkageError error) {
                    // A failed link is stored as well, so every later toString rethrows the same
                    // error instead of trying to link again.
                    linked = Linkage.keep(4, null, error);
                }
            }
            try {
                // invokeExact needs the exact static types: the argument is typed Run and the
                // result is cast to String, matching toStringType. Any other shape throws
                // WrongMethodTypeException.
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(run);
            } catch (Throwable thrown) {
                // Passes on whatever the target throws without wrapping it.
                throw Linkage.pass(thrown);
            }
        }

        private static MethodHandle bootstrapHandle() {
            // Cell 5 caches the lookup of RuntimeCompat.recordBootstrap for Run's three call
            // sites; Quest keeps its own copy in cell 1.
            Linkage linked = Linkage.cells.get(5);
            if (linked == null) {
                try {
                    linked = Linkage.keep(5,
                            MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()),
                            null);
                } catch (ReflectiveOperationException error) {
                    // A reflective exception is turned into the matching LinkageError, so the cell
                    // only ever holds LinkageError failures.
                    linked = Linkage.keep(5, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(5, null, error);
                }
            }
            // Throws the stored error when the lookup failed; the callers above then catch it and
            // store it in their own cell.
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            // Lookup, name, type and trailing arguments: the signature findStatic needs to locate
            // recordBootstrap.
            Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType toStringType() {
            // Linkage.site compares the built target's type with this value, so it must match the
            // cast and arguments used at the invokeExact call.
            Class<?>[] parameters = { Run.class };
            return MethodType.methodType(String.class, parameters);
        }

        private static int recordHashCode(Run run) {
            Linkage linked = Linkage.cells.get(6);
            if (linked == null) {
                try {
                    linked = Linkage.keep(6,
                            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(),
                                    Run.class, "model;profile;reference;inventory;maxTicks;objectives;arena"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(6, null, error);
                }
            }
            try {
                // The int cast and the Run argument must match hashCodeType, (Run)int, or
                // invokeExact throws.
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(run);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            Class<?>[] parameters = { Run.class };
            return MethodType.methodType(int.class, parameters);
        }

        private static boolean recordEquals(Run run, Object other) {
            Linkage linked = Linkage.cells.get(7);
            if (linked == null) {
                try {
                    linked = Linkage.keep(7,
                            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(),
                                    Run.class, "model;profile;reference;inventory;maxTicks;objectives;arena"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(7, null, error);
                }
            }
            try {
                // The other object is passed as Object, matching the (Run, Object)boolean
                // equalsType, so a null or foreign object is handled by the linked target.
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(run, other);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            Class<?>[] parameters = { Run.class, Object.class };
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    public int schemaVersion() {
        return schemaVersion;
    }

    public ContentId id() {
        return id;
    }

    public int order() {
        return order;
    }

    public MessageKey title() {
        return title;
    }

    public MessageKey text() {
        return text;
    }

    public MessageKey hint() {
        return hint;
    }

    public Map<ContentId, Integer> reward() {
        // Returns the stored read-only view, so callers cannot change a quest's reward through it.
        return reward;
    }

    public List<ContentReference> codex() {
        return codex;
    }

    public @Nullable Event event() {
        return event;
    }

    public @Nullable Run run() {
        return run;
    }

    public List<ContentId> requires() {
        return requires;
    }

    public @Nullable ContentId icon() {
        return icon;
    }

    public @Nullable ContentId subject() {
        return subject;
    }

    @Override
    public final String toString() {
        // Quest's object methods use cells 0 to 3; the component string lists all thirteen names
        // in declaration order.
        return recordToString(this);
    }

    @Override
    public final int hashCode() {
        return recordHashCode(this);
    }

    @Override
    public final boolean equals(Object o) {
        return recordEquals(this, o);
    }

    // Record methods are linked lazily through RuntimeCompat.recordBootstrap; cells 0 to 3
    // cache the call sites (or the linkage error) for this class.
    private static String recordToString(Quest quest) {
        // Works the same way as Run's version: a lazy, race-tolerant fill of cell 0, then a call
        // through the cached site.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), Quest.class,
                                "schemaVersion;id;order;title;text;hint;reward;codex;event;run;requires;icon;subject"),
                        null);
            } catch (LinkageError error) {
                // Stored so that every later toString fails with this same error.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The cast and the Quest argument must match toStringType exactly for invokeExact.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(quest);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Converts lookup failures such as NoSuchMethodException into a LinkageError
                // before storing them.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType toStringType() {
        Class<?>[] parameters = { Quest.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static int recordHashCode(Quest quest) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(), Quest.class,
                                "schemaVersion;id;order;title;text;hint;reward;codex;event;run;requires;icon;subject"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            // The int cast and the Quest argument must match hashCodeType exactly for invokeExact.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(quest);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType hashCodeType() {
        Class<?>[] parameters = { Quest.class };
        return MethodType.methodType(int.class, parameters);
    }

    private static boolean recordEquals(Quest quest, Object other) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(), Quest.class,
                                "schemaVersion;id;order;title;text;hint;reward;codex;event;run;requires;icon;subject"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The Quest and Object arguments and the boolean cast match equalsType.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(quest, other);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType equalsType() {
        Class<?>[] parameters = { Quest.class, Object.class };
        return MethodType.methodType(boolean.class, parameters);
    }

    // Holds one cached result per cell, either a linked value or the LinkageError raised while
    // building it.
    private static final class Linkage {
        /**
         * Eight cells: 0 to 3 serve Quest (toString, bootstrap handle, hashCode, equals) and 4 to
         * 7 serve Run in the same order.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(8);
        /**
         * Exactly one is meaningful: error is non-null on failure; otherwise value holds the
         * result.
         */
        final Object value; final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty cell, and the method then rereads it. A thread
            // that lost a race gets the winner's entry, so all threads share one result per cell.
            cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell);
        }
        /**
         * Rethrows the stored error on every call, so a cell never retries linking.
         */
        Object get() { if (error != null) throw error; return value; }
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name, method type and then the trailing bootstrap
                // arguments, so arguments[2] is the expected MethodType.
                Object made = bootstrap.invokeWithArguments(arguments);
                // A bootstrap result that is not a CallSite is refused before it reaches the cell.
                if (!(made instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                // A target whose type differs from the requested one would make every later
                // invokeExact fail, so it is refused here. Errors pass through unchanged, and any
                // other throwable is wrapped in BootstrapMethodError.
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return made;
            } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause, for example from class initialization, is returned as it is.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            // IncompatibleClassChangeError is the fallback, and the later checks overwrite it: an
            // IllegalAccessException becomes IllegalAccessError, a NoSuchMethodException becomes
            // NoSuchMethodError and a NoSuchFieldException becomes NoSuchFieldError.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            // The cause is the original exception's cause when it has one, and otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause()); return error;
        }
        /**
         * The cast to T is erased, so any throwable, checked ones included, leaves unchanged. The
         * RuntimeException return type lets callers write throw Linkage.pass(thrown), and it never
         * actually returns.
         */
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }

}

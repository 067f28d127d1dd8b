package telretra.lang.profile;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;

/**
 * Declares what a piece of code is allowed to use - which language
 * features, which headers, and which library functions. A profile can also
 * name, for each restriction, the reference where it is lifted.
 *
 * <p>A profile can be built from scratch or extend another one
 * ({@link #extending(String, LanguageProfile)}), starting from a copy of its
 * permissions.
 *
 * <p>Profiles are immutable, and two profiles are equal when their contents
 * are equal.
 */
public final class LanguageProfile {

    /** The id of the unrestricted profile built by {@link #everything()}. */
    public static final String SANDBOX_ID = "sandbox";

    private final String id;
    private final @Nullable String baseId;
    private final Set<LanguageFeature> features;
    private final Set<String> headers;
    private final Set<String> functions;
    private final boolean unrestrictedLibrary;
    private final Map<LanguageFeature, String> featureUnlocks;
    private final Map<String, String> headerUnlocks;
    private final Map<String, String> functionUnlocks;
    private final Map<LanguageFeature, LanguageFeature> alternatives;
    private final Map<String, String> excludedFunctions;

    LanguageProfile(Builder builder) {
        id = builder.id;
        baseId = builder.baseId;
        features = Collections.unmodifiableSet(EnumSet.copyOf(builder.features));
        headers = Collections.unmodifiableSet(new LinkedHashSet<>(builder.headers));
        functions = Collections.unmodifiableSet(new LinkedHashSet<>(builder.functions));
        unrestrictedLibrary = builder.unrestrictedLibrary;
        featureUnlocks =
                Collections.unmodifiableMap(new EnumMap<>(builder.featureUnlocks));
        headerUnlocks =
                Collections.unmodifiableMap(new LinkedHashMap<>(builder.headerUnlocks));
        functionUnlocks =
                Collections.unmodifiableMap(new LinkedHashMap<>(builder.functionUnlocks));
        alternatives =
                Collections.unmodifiableMap(new EnumMap<>(builder.alternatives));
        excludedFunctions =
                Collections.unmodifiableMap(new LinkedHashMap<>(builder.excludedFunctions));
    }

    /** Creates a builder for a profile with the given id. */
    public static Builder builder(String id) {
        return new Builder(id, null);
    }

    /**
     * Creates a builder seeded with the permissions of a base profile. The
     * {@link #baseId()} of the result is the base profile's id.
     */
    public static Builder extending(String id, LanguageProfile base) {
        Builder builder = new Builder(id, base.id);
        builder.features.addAll(base.features);
        builder.headers.addAll(base.headers);
        builder.functions.addAll(base.functions);
        builder.unrestrictedLibrary = base.unrestrictedLibrary;
        builder.featureUnlocks.putAll(base.featureUnlocks);
        builder.headerUnlocks.putAll(base.headerUnlocks);
        builder.functionUnlocks.putAll(base.functionUnlocks);
        builder.alternatives.putAll(base.alternatives);
        builder.excludedFunctions.putAll(base.excludedFunctions);
        return builder;
    }

    /** The unrestricted profile. */
    public static LanguageProfile everything() {
        return builder(SANDBOX_ID)
                .features(EnumSet.allOf(LanguageFeature.class))
                .unrestrictedLibrary()
                .build();
    }

    public String id() {
        return id;
    }

    /** The id of the profile this one extends, if any. */
    public Optional<String> baseId() {
        return Optional.ofNullable(baseId);
    }

    public Set<LanguageFeature> features() {
        return features;
    }

    public Set<String> headers() {
        return headers;
    }

    public Set<String> functions() {
        return functions;
    }

    /** Whether every header, and every function not explicitly excluded, is allowed. */
    public boolean hasUnrestrictedLibrary() {
        return unrestrictedLibrary;
    }

    public boolean allows(LanguageFeature feature) {
        return features.contains(feature);
    }

    public boolean allowsHeader(String header) {
        return unrestrictedLibrary || headers.contains(header);
    }

    public boolean allowsFunction(String name) {
        return !excludedFunctions.containsKey(name)
                && (unrestrictedLibrary || functions.contains(name));
    }

    /** The reference where a feature is unlocked, if known. */
    public Optional<String> unlockOf(LanguageFeature feature) {
        return Optional.ofNullable(featureUnlocks.get(feature));
    }

    /** The reference where a header is unlocked, if known. */
    public Optional<String> unlockOfHeader(String header) {
        return Optional.ofNullable(headerUnlocks.get(header));
    }

    /**
     * The reference where a function is unlocked, if known; the reference of
     * an explicit exclusion takes precedence.
     */
    public Optional<String> unlockOfFunction(String name) {
        String excluded = excludedFunctions.get(name);
        return excluded != null ? Optional.of(excluded) : Optional.ofNullable(functionUnlocks.get(name));
    }

    /** A feature suggested in place of a locked one, if the profile names one. */
    public Optional<LanguageFeature> alternativeOf(LanguageFeature locked) {
        return Optional.ofNullable(alternatives.get(locked));
    }

    /** Locked features mapped to their suggested alternatives. */
    public Map<LanguageFeature, LanguageFeature> alternatives() {
        return alternatives;
    }

    /** The explicitly excluded functions and the reference given for each. */
    public Map<String, String> excludedFunctions() {
        return excludedFunctions;
    }

    /** Features mapped to the references where they are unlocked. */
    public Map<LanguageFeature, String> featureUnlocks() {
        return featureUnlocks;
    }

    /** Headers mapped to the references where they are unlocked. */
    public Map<String, String> headerUnlocks() {
        return headerUnlocks;
    }

    /** Functions mapped to the references where they are unlocked. */
    public Map<String, String> functionUnlocks() {
        return functionUnlocks;
    }

    /** The features this profile does not permit, in declaration order. */
    public Set<LanguageFeature> lockedFeatures() {
        EnumSet<LanguageFeature> locked = EnumSet.allOf(LanguageFeature.class);
        locked.removeAll(features);
        return Collections.unmodifiableSet(locked);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (!(other instanceof LanguageProfile that)) {
            return false;
        }
        return id.equals(that.id)
                && Objects.equals(baseId, that.baseId)
                && features.equals(that.features)
                && headers.equals(that.headers)
                && functions.equals(that.functions)
                && unrestrictedLibrary == that.unrestrictedLibrary
                && featureUnlocks.equals(that.featureUnlocks)
                && headerUnlocks.equals(that.headerUnlocks)
                && functionUnlocks.equals(that.functionUnlocks)
                && alternatives.equals(that.alternatives)
                && excludedFunctions.equals(that.excludedFunctions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, baseId, features, headers, functions,
                unrestrictedLibrary, featureUnlocks, headerUnlocks, functionUnlocks,
                alternatives, excludedFunctions);
    }

    @Override
    public String toString() {
        return describe(id);
    }

    private static String describe(String id) {
        Linkage linked = Linkage.cache.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        0,
                        Linkage.site(
                                concatBootstrap(),
                                MethodHandles.lookup(),
                                "makeConcatWithConstants",
                                describeType(),
                                "LanguageProfile[\u0001]"),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle concatBootstrap() {
        Linkage linked = Linkage.cache.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                                RuntimeCompat.class,
                                "makeConcatWithConstants",
                                bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            String.class,
            Object[].class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType describeType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(String.class, parameters);
    }

    /** Builds a {@link LanguageProfile}. */
    public static final class Builder {

        final String id;
        final @Nullable String baseId;
        final Set<LanguageFeature> features = EnumSet.noneOf(LanguageFeature.class);
        final Set<String> headers = new LinkedHashSet<>();
        final Set<String> functions = new LinkedHashSet<>();
        boolean unrestrictedLibrary;
        final Map<LanguageFeature, String> featureUnlocks = new EnumMap<>(LanguageFeature.class);
        final Map<String, String> headerUnlocks = new LinkedHashMap<>();
        final Map<String, String> functionUnlocks = new LinkedHashMap<>();
        final Map<LanguageFeature, LanguageFeature> alternatives = new EnumMap<>(LanguageFeature.class);
        final Map<String, String> excludedFunctions = new LinkedHashMap<>();

        Builder(String id, @Nullable String baseId) {
            if (RuntimeCompat.stringIsBlank(id)) {
                throw new IllegalArgumentException("A profile needs an id");
            }
            this.id = id;
            this.baseId = baseId;
        }

        public Builder feature(LanguageFeature feature) {
            features.add(feature);
            return this;
        }

        public Builder features(Set<LanguageFeature> added) {
            features.addAll(added);
            return this;
        }

        public Builder features(LanguageFeature... added) {
            features.addAll(RuntimeCompat.listOf(added));
            return this;
        }

        public Builder header(String header) {
            headers.add(header);
            return this;
        }

        public Builder headers(List<String> added) {
            headers.addAll(added);
            return this;
        }

        public Builder function(String name) {
            functions.add(name);
            return this;
        }

        public Builder functions(List<String> added) {
            functions.addAll(added);
            return this;
        }

        public Builder unrestrictedLibrary() {
            unrestrictedLibrary = true;
            return this;
        }

        public Builder unlock(LanguageFeature feature, String unit) {
            featureUnlocks.put(feature, unit);
            return this;
        }

        public Builder unlockHeader(String header, String unit) {
            headerUnlocks.put(header, unit);
            return this;
        }

        public Builder unlockFunction(String name, String unit) {
            functionUnlocks.put(name, unit);
            return this;
        }

        /** Declares that {@code locked} may be replaced by {@code suggested}. */
        public Builder alternative(LanguageFeature locked, LanguageFeature suggested) {
            alternatives.put(locked, suggested);
            return this;
        }

        /** Explicitly excludes a function and records the reference reported for it. */
        public Builder excludeFunction(String name, String unit) {
            excludedFunctions.put(name, unit);
            return this;
        }

        public LanguageProfile build() {
            return new LanguageProfile(this);
        }
    }

    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cache = new AtomicReferenceArray<>(2);
        final @Nullable Object value;
        final @Nullable LinkageError error;

        Linkage(@Nullable Object value, @Nullable LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, @Nullable Object value, @Nullable LinkageError error) {
            cache.compareAndSet(slot, null, new Linkage(value, error));
            return cache.get(slot);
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
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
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
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

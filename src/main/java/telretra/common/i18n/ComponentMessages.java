package telretra.common.i18n;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.IFormattableTextComponent;

import telretra.common.TelretraMod;
import telretra.common.content.LoadedContent;
import telretra.common.terminal.ProgramCompiler;
import telretra.compat.RuntimeCompat;
import telretra.compat.locale.ClientLocale;
import telretra.compat.text.Texts;
import telretra.compat.world.Levels;
import telretra.i18n.MessageKey;
import telretra.i18n.Messages;
import telretra.i18n.TelretraLocale;

/**
 * The server-side delivery of {@link Messages}: a message is formatted to a single string in one locale
 * and wrapped as a literal component.
 *
 * <p>A message that cannot be delivered — a vanilla key, missing from every catalogue, or with arguments
 * that do not fit its message — is warned about once per key and falls back to the key itself.</p>
 */
public final class ComponentMessages {

    /** Keys already warned about this session, so a broken key is logged only once. */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();
    private final Messages messages;

    private ComponentMessages(final Messages messages) {
        this.messages = messages;
    }

    public static ComponentMessages of(final Messages messages) {
        return new ComponentMessages(messages);
    }

    /** A player-facing messages service in an already-resolved locale. */
    public static ComponentMessages of(final TelretraLocale locale) {
        return of(ProgramCompiler.messages(locale));
    }

    /** The messages service for the player's own locale, taken from the loaded content of the player's server. */
    public static ComponentMessages forPlayer(final ServerPlayerEntity player) {
        return of(LoadedContent.of(Levels.of(player).func_73046_m()).messages(locale(player)));
    }

    /** The player's client locale resolved to a {@link TelretraLocale}. */
    public static TelretraLocale locale(final ServerPlayerEntity player) {
        return ProgramCompiler.localeOf(ClientLocale.of(player));
    }

    /**
     * True when a key belongs to the vanilla passthrough (see {@link MessageKey#isVanilla}): its
     * <em>value</em> is a vanilla translation key, not anything in the ICU catalogue. Such keys belong in
     * {@link Texts#translatable}; routing one through {@link #text} yields the raw key.
     */
    public static boolean isVanillaKey(final MessageKey key) {
        return key.isVanilla();
    }

    /** The locale messages are formatted in. */
    public TelretraLocale locale() {
        return messages.locale();
    }

    /**
     * Formats the message to a single string in {@link #locale()}, or the key if it cannot.
     */
    public String text(final MessageKey key, final Map<String, ?> arguments) {
        if (isVanillaKey(key)) {
            // Vanilla keys are not in the catalogue: warn once and fall back to the key.
            warnOnce(key, "is a vanilla %s key, not an ICU one: use Texts.translatable");
            return key.value();
        }
        final Optional<String> formatted;
        try {
            formatted = messages.format(key, arguments);
        } catch (final IllegalArgumentException badArguments) {
            // Arguments that do not fit the message only cost this one line, rendered as the key.
            warnOnce(key, reasonText(badArguments.getMessage()));
            return key.value();
        }
        if (RuntimeCompat.optionalIsEmpty(formatted)) {
            // An empty result means the key is in no catalogue at all.
            warnOnce(key, "is missing from every catalogue");
            return key.value();
        }
        return formatted.get();
    }

    /**
     * Formats the message as a literal component.
     */
    public IFormattableTextComponent literal(final MessageKey key, final Map<String, ?> arguments) {
        // Trailing whitespace is stripped; leading whitespace is kept.
        return Texts.literal(RuntimeCompat.stringStripTrailing(text(key, arguments)));
    }

    /** The message keys already warned about this session. */
    static Set<String> warned() {
        return Collections.unmodifiableSet(WARNED);
    }

    private static void warnOnce(final MessageKey key, final String reason) {
        if (WARNED.add(key.value())) {
            TelretraMod.LOGGER.warn("Message key {} {}; rendered as the key", key, reason);
        }
    }

    // The reason text comes from a string-concatenation call site, linked once through
    // RuntimeCompat.makeConcatWithConstants and cached.
    private static String reasonText(final String badArguments) {
        Linkage linked = cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", reasonType(),
                        "does not fit its arguments: \u0001"), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(badArguments);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle concatBootstrap() {
        Linkage linked = cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", bootstrapType()),
                        null);
            } catch (final ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, String.class, Object[].class);
    }

    private static MethodType reasonType() {
        return MethodType.methodType(String.class, String.class);
    }

    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

    private static final class Linkage {
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int which, final Object value, final LinkageError error) {
            cells.compareAndSet(which, null, new Linkage(value, error));
            return cells.get(which);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(final java.lang.invoke.MethodHandle bootstrap, final Object... args) {
            try {
                final Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final java.lang.invoke.MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(final ReflectiveOperationException thrown) {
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

        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

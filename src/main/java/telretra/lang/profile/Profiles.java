package telretra.lang.profile;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.api.ApiFunctionInfo;
import telretra.lang.api.ApiFunctions;

/**
 * Catalog of teaching profiles (chapters and sandbox). Chapter order and content come from {@link #ACTS}.
 */
public final class Profiles {

    /**
     * Act 1 chapter definitions.
     */
    private static final List<Chapter> ACT1_CHAPTERS = RuntimeCompat.listOf(
        new Chapter(
            1,
            RuntimeCompat.setOf(
                LanguageFeature.FUNCTION_DEFINITION,
                LanguageFeature.RETURN_STATEMENT,
                LanguageFeature.INT_TYPE,
                LanguageFeature.VOID_TYPE,
                LanguageFeature.FUNCTION_CALL,
                LanguageFeature.STRING_LITERAL,
                LanguageFeature.INCLUDE_DIRECTIVE
            ),
            RuntimeCompat.listOf(
                "stdio.h",
                "telretra/bot.h",
                "telretra/blocks.h"
            ),
            RuntimeCompat.listOf("printf", "puts", "putchar", "bot_move_forward", "bot_turn_left", "bot_turn_right", "bot_dig", "bot_place", "bot_say", "bot_wait")
        ),
        new Chapter(
            2,
            RuntimeCompat.setOf(
                LanguageFeature.VARIABLE_DECLARATION,
                LanguageFeature.ASSIGNMENT,
                LanguageFeature.ARITHMETIC_OPERATOR,
                LanguageFeature.REMAINDER_OPERATOR,
                LanguageFeature.COMPOUND_ASSIGNMENT,
                LanguageFeature.INCREMENT_DECREMENT,
                LanguageFeature.CHAR_TYPE,
                LanguageFeature.SHORT_TYPE,
                LanguageFeature.LONG_TYPE,
                LanguageFeature.LONG_LONG_TYPE,
                LanguageFeature.UNSIGNED_TYPE,
                LanguageFeature.SIGNED_TYPE,
                LanguageFeature.FLOAT_TYPE,
                LanguageFeature.DOUBLE_TYPE,
                LanguageFeature.LONG_DOUBLE_TYPE,
                LanguageFeature.BOOL_TYPE,
                LanguageFeature.CHARACTER_CONSTANT,
                LanguageFeature.FLOATING_CONSTANT,
                LanguageFeature.DIGIT_SEPARATOR,
                LanguageFeature.CONST_QUALIFIER,
                LanguageFeature.OBJECT_LIKE_MACRO
            ),
            RuntimeCompat.listOf("stdbool.h"),
            RuntimeCompat.listOf("bot_facing", "bot_read_int")
        ),
        new Chapter(
            3,
            RuntimeCompat.setOf(
                LanguageFeature.IF_STATEMENT,
                LanguageFeature.ELSE_CLAUSE,
                LanguageFeature.COMPARISON_OPERATOR,
                LanguageFeature.LOGICAL_OPERATOR,
                LanguageFeature.SWITCH_STATEMENT,
                LanguageFeature.CASE_LABEL,
                LanguageFeature.BREAK_STATEMENT,
                LanguageFeature.CONDITIONAL_OPERATOR,
                LanguageFeature.ATTRIBUTE
            ),
            RuntimeCompat.listOf(),
            RuntimeCompat.listOf("bot_look", "bot_inspect", "bot_use")
        ),
        new Chapter(
            4,
            RuntimeCompat.setOf(
                LanguageFeature.FOR_STATEMENT,
                LanguageFeature.WHILE_STATEMENT,
                LanguageFeature.DO_STATEMENT,
                LanguageFeature.CONTINUE_STATEMENT,
                LanguageFeature.COMMA_OPERATOR
            ),
            RuntimeCompat.listOf(),
            RuntimeCompat.listOf()
        ),
        new Chapter(
            5,
            RuntimeCompat.setOf(
                LanguageFeature.FUNCTION_PROTOTYPE,
                LanguageFeature.PARAMETER
            ),
            RuntimeCompat.listOf(),
            RuntimeCompat.listOf()
        ),
        new Chapter(
            6,
            RuntimeCompat.setOf(
                LanguageFeature.ARRAY_1D,
                LanguageFeature.ARRAY_MULTIDIMENSIONAL,
                LanguageFeature.INITIALIZER_LIST,
                LanguageFeature.SUBSCRIPT_EXPRESSION
            ),
            RuntimeCompat.listOf("telretra/world.h"),
            RuntimeCompat.listOf("world_block_at")
        ),
        new Chapter(
            7,
            RuntimeCompat.setOf(),
            RuntimeCompat.listOf("string.h"),
            RuntimeCompat.listOf("strlen", "strcmp", "strncmp", "strcpy", "strncpy", "strcat", "strncat")
        ),
        new Chapter(
            8,
            RuntimeCompat.setOf(
                LanguageFeature.BITWISE_OPERATOR,
                LanguageFeature.SHIFT_OPERATOR,
                LanguageFeature.BINARY_LITERAL
            ),
            RuntimeCompat.listOf("limits.h", "stdint.h"),
            RuntimeCompat.listOf()
        )
    );

    /**
     * Act 2 chapter definitions.
     */
    private static final List<Chapter> ACT2_CHAPTERS = RuntimeCompat.listOf(
        new Chapter(
            1,
            RuntimeCompat.setOf(
                LanguageFeature.POINTER_TYPE,
                LanguageFeature.ADDRESS_OF_OPERATOR,
                LanguageFeature.DEREFERENCE_OPERATOR,
                LanguageFeature.NULLPTR_CONSTANT,
                LanguageFeature.SIZEOF_OPERATOR
            ),
            RuntimeCompat.listOf("stddef.h"),
            RuntimeCompat.listOf("scanf", "getchar", "bot_position")
        ),
        new Chapter(
            2,
            RuntimeCompat.setOf(),
            RuntimeCompat.listOf(),
            RuntimeCompat.listOf()
        ),
        new Chapter(
            3,
            RuntimeCompat.setOf(
                LanguageFeature.STRUCT_TYPE,
                LanguageFeature.MEMBER_ACCESS,
                LanguageFeature.TYPEDEF_DECLARATION,
                LanguageFeature.ENUM_TYPE,
                LanguageFeature.ENUM_FIXED_UNDERLYING_TYPE,
                LanguageFeature.UNION_TYPE
            ),
            RuntimeCompat.listOf(),
            RuntimeCompat.listOf()
        ),
        new Chapter(
            4,
            RuntimeCompat.setOf(),
            RuntimeCompat.listOf(),
            RuntimeCompat.listOf()
        ),
        new Chapter(
            5,
            RuntimeCompat.setOf(),
            RuntimeCompat.listOf(),
            RuntimeCompat.listOf()
        ),
        new Chapter(
            6,
            RuntimeCompat.setOf(),
            RuntimeCompat.listOf("time.h"),
            RuntimeCompat.listOf("clock")
        ),
        new Chapter(
            7,
            RuntimeCompat.setOf(
                LanguageFeature.STATIC_ASSERT_DECLARATION
            ),
            RuntimeCompat.listOf("assert.h"),
            RuntimeCompat.listOf()
        ),
        new Chapter(
            8,
            RuntimeCompat.setOf(
                LanguageFeature.EMBED_DIRECTIVE
            ),
            RuntimeCompat.listOf("errno.h"),
            RuntimeCompat.listOf()
        ),
        new Chapter(
            9,
            RuntimeCompat.setOf(
                LanguageFeature.EXTERN_STORAGE,
                LanguageFeature.STATIC_STORAGE,
                LanguageFeature.FUNCTION_LIKE_MACRO,
                LanguageFeature.VARIADIC_MACRO,
                LanguageFeature.CONDITIONAL_COMPILATION,
                LanguageFeature.PRAGMA_DIRECTIVE,
                LanguageFeature.FUNCTION_POINTER_TYPE,
                LanguageFeature.TYPEOF_SPECIFIER,
                LanguageFeature.AUTO_TYPE,
                LanguageFeature.SEPARATE_COMPILATION
            ),
            RuntimeCompat.listOf(),
            RuntimeCompat.listOf()
        )
    );

    private static final List<List<Chapter>> ACTS = RuntimeCompat.listOf(ACT1_CHAPTERS, ACT2_CHAPTERS);

    private static final List<LanguageProfile> CHAPTER_LIST = buildChapters();

    private static final List<LanguageProfile> ACT1_LIST = RuntimeCompat.<LanguageProfile>listCopyOf(
        CHAPTER_LIST.subList(0, ACT1_CHAPTERS.size()));

    private static final List<LanguageProfile> ACT2_LIST = RuntimeCompat.<LanguageProfile>listCopyOf(
        CHAPTER_LIST.subList(ACT1_CHAPTERS.size(), CHAPTER_LIST.size()));

    public static final LanguageProfile ACT1_CH1 = ACT1_LIST.get(0);
    public static final LanguageProfile ACT1_CH2 = ACT1_LIST.get(1);
    public static final LanguageProfile ACT1_CH3 = ACT1_LIST.get(2);
    public static final LanguageProfile ACT1_CH4 = ACT1_LIST.get(3);
    public static final LanguageProfile ACT1_CH5 = ACT1_LIST.get(4);
    public static final LanguageProfile ACT1_CH6 = ACT1_LIST.get(5);
    public static final LanguageProfile ACT1_CH7 = ACT1_LIST.get(6);
    public static final LanguageProfile ACT1_CH8 = ACT1_LIST.get(7);

    public static final List<LanguageProfile> ACT1 = ACT1_LIST;

    public static final LanguageProfile ACT2_CH1 = ACT2_LIST.get(0);
    public static final LanguageProfile ACT2_CH2 = ACT2_LIST.get(1);
    public static final LanguageProfile ACT2_CH3 = ACT2_LIST.get(2);
    public static final LanguageProfile ACT2_CH4 = ACT2_LIST.get(3);
    public static final LanguageProfile ACT2_CH5 = ACT2_LIST.get(4);
    public static final LanguageProfile ACT2_CH6 = ACT2_LIST.get(5);
    public static final LanguageProfile ACT2_CH7 = ACT2_LIST.get(6);
    public static final LanguageProfile ACT2_CH8 = ACT2_LIST.get(7);
    public static final LanguageProfile ACT2_CH9 = ACT2_LIST.get(8);

    public static final List<LanguageProfile> ACT2 = ACT2_LIST;

    public static final LanguageProfile SANDBOX = LanguageProfile.everything();

    private Profiles() {
    }

    public static String chapterId(final int chapter) {
        return chapterId(1, chapter);
    }

    public static String chapterId(final int act, final int chapter) {
        return formatChapterId(act, chapter);
    }

    public static String chapterReference(final String chapterId) {
        return formatChapterReference(chapterId);
    }

    public static String actReference(final int act) {
        return formatActReference(act);
    }

    public static Optional<LanguageProfile> byId(final String id) {
        if (SANDBOX.id().equals(id)) {
            return Optional.of(SANDBOX);
        }
        return CHAPTER_LIST.stream()
            .filter(profile -> profile.id().equals(id))
            .findFirst();
    }

    private static List<LanguageProfile> buildChapters() {
        final LanguageProfile.Builder starterBuilder = LanguageProfile.builder(chapterId(1, 1));
        for (LanguageFeature feature : LanguageFeature.values()) {
            final int actNumber = feature.stage().number();
            starterBuilder.unlock(feature, actReference(actNumber));
        }
        for (ApiFunctionInfo function : ApiFunctions.ALL) {
            starterBuilder.unlockFunction(function.name(), function.unlock());
        }
        for (int act = 1; act <= ACTS.size(); act++) {
            final List<Chapter> chapters = ACTS.get(act - 1);
            for (Chapter chapter : chapters) {
                final int chapterNumber = chapter.number();
                final String reference = chapterReference(chapterId(act, chapterNumber));
                for (LanguageFeature feature : chapter.features()) {
                    starterBuilder.unlock(feature, reference);
                }
                for (String header : chapter.headers()) {
                    starterBuilder.unlockHeader(header, reference);
                }
                for (String function : chapter.functions()) {
                    starterBuilder.unlockFunction(function, reference);
                }
            }
        }

        final List<LanguageProfile> chapters = new ArrayList<>();
        for (int act = 1; act <= ACTS.size(); act++) {
            final List<Chapter> actChapters = ACTS.get(act - 1);
            for (Chapter chapter : actChapters) {
                final LanguageProfile.Builder builder = chapters.isEmpty()
                    ? starterBuilder
                    : LanguageProfile.extending(chapterId(act, chapter.number()), RuntimeCompat.getLast(chapters));
                if (act == 1 && chapter.number() == 4) {
                    builder.alternative(LanguageFeature.ARRAY_1D, LanguageFeature.VARIABLE_DECLARATION);
                }
                chapters.add(
                    builder
                        .features(chapter.features())
                        .headers(chapter.headers())
                        .functions(chapter.functions())
                        .build()
                );
            }
        }
        return RuntimeCompat.<LanguageProfile>listCopyOf(chapters);
    }

    private static String formatChapterId(final int act, final int chapter) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.bootstrap(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", MethodType.methodType(String.class, int.class, int.class), "act\u0001.ch\u0001"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(act, chapter);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle concatBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class)), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static String formatChapterReference(final String chapterId) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.bootstrap(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", MethodType.methodType(String.class, String.class), "chapter:\u0001"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(chapterId);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String formatActReference(final int act) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.bootstrap(concatBootstrap(), MethodHandles.lookup(), "makeConcatWithConstants", MethodType.methodType(String.class, int.class), "act:\u0001"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(act);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Chapter feature unlocks.
     */
    @RecordInfo({"number", "features", "headers", "functions"})
    private static final class Chapter {
        private final int number;
        private final Set<LanguageFeature> features;
        private final List<String> headers;
        private final List<String> functions;

        Chapter(
            final int number,
            final Set<LanguageFeature> features,
            final List<String> headers,
            final List<String> functions
        ) {
            final EnumSet<LanguageFeature> copy = features.isEmpty()
                ? EnumSet.noneOf(LanguageFeature.class)
                : EnumSet.copyOf(features);
            this.number = number;
            this.features = copy;
            this.headers = headers;
            this.functions = functions;
        }

        public int number() {
            return number;
        }

        public Set<LanguageFeature> features() {
            return features;
        }

        public List<String> headers() {
            return headers;
        }

        public List<String> functions() {
            return functions;
        }

        @Override
        public final String toString() {
            return recordToString(this);
        }

        @Override
        public final int hashCode() {
            return recordHashCode(this);
        }

        @Override
        public final boolean equals(final Object other) {
            return recordEquals(this, other);
        }

        private static String recordToString(final Chapter rec) {
            Linkage linked = Linkage.cells.get(4);
            if (linked == null) {
                try {
                    linked = Linkage.keep(4, Linkage.bootstrap(recordBootstrap(), MethodHandles.lookup(), "toString", MethodType.methodType(String.class, Chapter.class), Chapter.class, "number;features;headers;functions"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(4, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(rec);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodHandle recordBootstrap() {
            Linkage linked = Linkage.cells.get(5);
            if (linked == null) {
                try {
                    linked = Linkage.keep(5, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class)), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(5, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(5, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static int recordHashCode(final Chapter rec) {
            Linkage linked = Linkage.cells.get(6);
            if (linked == null) {
                try {
                    linked = Linkage.keep(6, Linkage.bootstrap(recordBootstrap(), MethodHandles.lookup(), "hashCode", MethodType.methodType(int.class, Chapter.class), Chapter.class, "number;features;headers;functions"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(6, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(rec);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static boolean recordEquals(final Chapter rec, final Object other) {
            Linkage linked = Linkage.cells.get(7);
            if (linked == null) {
                try {
                    linked = Linkage.keep(7, Linkage.bootstrap(recordBootstrap(), MethodHandles.lookup(), "equals", MethodType.methodType(boolean.class, Chapter.class, Object.class), Chapter.class, "number;features;headers;functions"), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(7, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(rec, other);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }
    }

    /**
     * Lazily linked call sites and bootstrap handles, one cell per site; a failed link is kept and rethrown.
     */
    private static final class Linkage {
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        private final Object value;
        private final LinkageError error;

        private Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        private static Object bootstrap(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        private static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        private static LinkageError failure(final ReflectiveOperationException thrown) {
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

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Builds, once, the block palette: a fixed list of language sentences plus statement and value
 * call forms for each library function, whose prototypes come from preprocessing, parsing and
 * analysing a synthetic unit that includes every standard header and every library function's
 * header. The same pass records enum cases, object-like header macros and the loaded header names,
 * which alternatives() later uses to offer replacement text for one field of a block. live()
 * separately turns completion items of the edited file into transient entries. visible(), locked()
 * and live() filter entries through allows() against a LanguageProfile, while alternatives()
 * applies its own lock test per choice. A built Palette holds only copied, unmodifiable
 * collections.
 */
package telretra.lang.blocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

import telretra.lang.ast.AssignmentOperator;
import telretra.lang.ast.BinaryOperator;
import telretra.lang.ast.TranslationUnit;
import telretra.lang.ast.UnaryOperator;
import telretra.lang.diag.DiagnosticCollector;
import telretra.lang.edit.CompletionItem;
import telretra.lang.edit.CompletionList;
import telretra.lang.edit.IncludeResolverFactory;
import telretra.lang.edit.LibraryFunction;
import telretra.lang.edit.LibraryIndex;
import telretra.lang.lex.Token;
import telretra.lang.libc.StandardHeaders;
import telretra.lang.parse.Parsers;
import telretra.lang.preprocess.MacroDefinition;
import telretra.lang.preprocess.Preprocessor;
import telretra.lang.preprocess.PreprocessorOptions;
import telretra.lang.profile.FeatureDetector;
import telretra.lang.profile.LanguageFeature;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.sema.FunctionSymbol;
import telretra.lang.sema.SemanticAnalyzer;
import telretra.lang.sema.SemanticModel;
import telretra.lang.sema.Symbol;
import telretra.lang.sema.TypedefSymbol;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.types.CType;
import telretra.lang.types.DataLayout;
import telretra.lang.types.EnumType;
import telretra.lang.types.FunctionType;
import telretra.lang.types.IntegerKind;
import telretra.lang.types.IntegerType;
import telretra.lang.types.PointerType;
import telretra.lang.types.StructType;
import telretra.lang.types.TagDeclaration;
import telretra.lang.types.UnionType;
import telretra.lang.types.VoidType;

/**
 * The C block palette: the fixed language sentences, the call forms of every
 * library function, and entries projected from the completions of the file being
 * edited.
 */
public final class Palette {

    /**
     * Prefix of every palette message key.
     */
    public static final String KEY_PREFIX = "ui.telretra.blocks.";

    public static final String LOCKED_KEY = KEY_PREFIX + "locked";

    /**
     * Matches one placeholder in braces, capturing what is inside them.
     */
    public static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]*)}");

    /**
     * Consulted by categoryOf only after the telretra/ and stdio.h header checks, so a memory
     * function declared in stdio.h would still land in TEXT_AND_CONSOLE.
     */
    private static final List<String> MEMORY_FUNCTIONS = List.of("malloc", "calloc", "realloc", "free");
    /**
     * Both the test for whether a field is a type keyword and the candidate list in keywords();
     * its order is the order in which type alternatives are offered. Every word here needs an
     * entry in KEYWORD_FEATURES for typeFeatures to work.
     */
    private static final List<String> TYPE_KEYWORDS = List.of("void", "char", "short", "int", "long", "float", "double", "bool", "signed", "unsigned");
    /**
     * Order matters: keywords() takes subList(0, 2) to offer only static and extern for functions
     * and prototypes, so those two must stay first.
     */
    private static final List<String> STORAGE_CLASSES = List.of("static", "extern", "register", "thread_local", "constexpr");
    /**
     * Order matters: keywords() drops restrict by taking subList(0, 2) when the field is not after
     * a pointer star, so restrict must stay last.
     */
    private static final List<String> QUALIFIERS = List.of("const", "volatile", "restrict");
    private static final List<String> FUNCTION_SPECIFIERS = List.of("inline", "_Noreturn");

    /**
     * Each spelling is normalised by sorting its words, so membership ignores word order. For
     * example "unsigned long int" is stored as "int long unsigned", and a field set ["long",
     * "unsigned", "int"] sorts to the same string and is accepted. Repeated words survive the
     * sort, so "long long" stays distinct from "long".
     */
    private static final Set<String> VALID_TYPES = Stream.of(
            "void", "char", "signed char", "unsigned char", "short", "signed short", "short int", "signed short int",
            "unsigned short", "unsigned short int", "int", "signed", "signed int", "unsigned", "unsigned int",
            "long", "signed long", "long int", "signed long int", "unsigned long", "unsigned long int",
            "long long", "signed long long", "long long int", "signed long long int",
            "unsigned long long", "unsigned long long int", "float", "double", "long double", "bool").map(type -> sortedWords(List.of(type.split(" ")))).collect(Collectors.toUnmodifiableSet());
    /**
     * The detail of a function-like macro: its parameter list, optionally followed by
     * its replacement.
     */
    private static final Pattern FUNCTION_LIKE_DETAIL = Pattern.compile(
            "\\((?:[A-Za-z_]\\w*(?:, [A-Za-z_]\\w*)*(?:, \\.\\.\\.)?|\\.\\.\\.)?\\)(?: .*)?");
    /**
     * A type spelling that names a struct or union, not a pointer, array or function.
     */
    private static final Pattern AGGREGATE = Pattern.compile("(?:(?:const|volatile) )*(?:struct|union) [^*\\[(]*");
    /**
     * Maps every single keyword the alternatives logic may offer to the one feature it needs. Each
     * word in the four keyword lists must be present, since a missing one yields null and both
     * Set.of and EnumSet.add reject a null element with a NullPointerException.
     */
    private static final Map<String, LanguageFeature> KEYWORD_FEATURES = Map.ofEntries(
            Map.entry("void", LanguageFeature.VOID_TYPE),
            Map.entry("char", LanguageFeature.CHAR_TYPE),
            Map.entry("short", LanguageFeature.SHORT_TYPE),
            Map.entry("int", LanguageFeature.INT_TYPE),
            Map.entry("long", LanguageFeature.LONG_TYPE),
            Map.entry("float", LanguageFeature.FLOAT_TYPE),
            Map.entry("double", LanguageFeature.DOUBLE_TYPE),
            Map.entry("bool", LanguageFeature.BOOL_TYPE),
            Map.entry("signed", LanguageFeature.SIGNED_TYPE),
            Map.entry("unsigned", LanguageFeature.UNSIGNED_TYPE),
            Map.entry("static", LanguageFeature.STATIC_STORAGE),
            Map.entry("extern", LanguageFeature.EXTERN_STORAGE),
            Map.entry("register", LanguageFeature.REGISTER_STORAGE),
            Map.entry("thread_local", LanguageFeature.THREAD_LOCAL_STORAGE),
            Map.entry("constexpr", LanguageFeature.CONSTEXPR_STORAGE),
            Map.entry("const", LanguageFeature.CONST_QUALIFIER),
            Map.entry("volatile", LanguageFeature.VOLATILE_QUALIFIER),
            Map.entry("restrict", LanguageFeature.RESTRICT_QUALIFIER),
            Map.entry("inline", LanguageFeature.INLINE_SPECIFIER),
            Map.entry("_Noreturn", LanguageFeature.NORETURN_SPECIFIER));

    /**
     * Sorted by category at build time; the order within a category is the insertion order,
     * because the sort is stable.
     */
    private final List<PaletteEntry> entries;
    /**
     * Keyed by library function name, and holds only functions whose prototype was found in the
     * analysed unit.
     */
    private final Map<String, List<Parameter>> parameters;
    /**
     * Keyed either by "enum tag" or by a typedef name, so a typedef'd named enum appears under
     * both keys with the same case list.
     */
    private final Map<String, List<String>> enumerations;
    /**
     * Object-like header macros by name; when a name is defined twice, the later definition
     * replaces the earlier one during the build.
     */
    private final Map<String, LibraryMacro> macros;
    /**
     * Header names of every file the source manager loaded apart from the synthetic main file,
     * including headers pulled in indirectly.
     */
    private final List<String> headers;

    private Palette(List<PaletteEntry> entries, Map<String, List<Parameter>> parameters,
                    Map<String, List<String>> enumerations, Map<String, LibraryMacro> macros, List<String> headers) {
        // The copies are unmodifiable and reject null elements. Map.copyOf does not keep the
        // LinkedHashMap insertion order, so iteration over parameters, enumerations and macros
        // follows no particular order.
        this.entries = List.copyOf(entries);
        this.parameters = Map.copyOf(parameters);
        this.enumerations = Map.copyOf(enumerations);
        this.macros = Map.copyOf(macros);
        this.headers = List.copyOf(headers);
    }

    /**
     * Builds the palette from the standard headers and the library index: the fixed
     * sentences and the call forms of every library function.
     */
    public static Palette standard(LibraryIndex library) {
        // The constructor reference serves as the IncludeResolverFactory; standard(library,
        // includes) calls it with its own SourceManager, so each build gets a fresh resolver.
        return standard(library, StandardHeaders::new);
    }

    /**
     * Package-private so another include resolver factory can be supplied in place of
     * StandardHeaders while the rest of the build stays identical.
     */
    static Palette standard(LibraryIndex library, IncludeResolverFactory includes) {
        // one translation unit including every standard header and every library function's header
        Set<String> included = new LinkedHashSet<>(StandardHeaders.NAMES);
        library.functions().forEach(function -> included.add(function.header()));

        // Produces one line per header, for example "#include <stdio.h>\n"; the whole text becomes
        // the synthetic main file.
        StringBuilder text = new StringBuilder();
        included.forEach(header -> text.append("#include <").append(header).append(">\n"));

        // The order matters: the main file must be registered before the preprocessor is built
        // over the same SourceManager. Parsing drives the preprocessor, and analysis runs over the
        // parsed unit. Diagnostics are gathered but never inspected, so header errors do not stop
        // the build.
        SourceManager sources = new SourceManager();
        SourceFile main = sources.add("palette.c", text.toString());
        DiagnosticCollector diagnostics = new DiagnosticCollector();
        Preprocessor preprocessor = new Preprocessor(sources, includes.create(sources), PreprocessorOptions.defaults(), diagnostics);
        TranslationUnit unit = Parsers.parse(main, preprocessor, diagnostics);
        SemanticModel model = SemanticAnalyzer.analyze(unit, new DataLayout(), diagnostics);

        // the enum cases, whether declared by tag or behind a typedef
        Map<String, List<String>> enumerations = new LinkedHashMap<>();
        // Only named enum tags are recorded here, under "enum " plus the tag; an anonymous enum is
        // reachable only through the typedef loop below.
        for (TagDeclaration tag : model.tags()) {
            if (tag.kind() == TagDeclaration.Kind.ENUM && tag.name().isPresent()) {
                enumerations.put("enum " + tag.name().get(), enumeratorNames(tag));
            }
        }
        // Runs after the tag loop; a typedef name has no space, so it can never overwrite an "enum
        // tag" key.
        for (Symbol symbol : model.fileScope().symbols()) {
            if (symbol instanceof TypedefSymbol typedef && typedef.type() instanceof EnumType enumType) {
                enumerations.put(typedef.name(), enumeratorNames(enumType.declaration()));
            }
        }

        // the object-like macros the headers themselves define, with the header each one came from
        Map<String, LibraryMacro> macros = new LinkedHashMap<>();
        // Skips builtin macros, function-like macros and any definition without a source span,
        // because the header name is taken from the file that holds the span.
        for (MacroDefinition macro : preprocessor.macroTable().definitions()) {
            if (macro.builtin() || macro.isFunctionLike() || macro.span().isNone()) {
                continue;
            }
            SourceFile file = sources.get(macro.span().sourceId());
            // Joins the replacement token texts with single spaces, so replacement tokens "(",
            // "1", ")" give the expansion "( 1 )". alternatives() compares that string against
            // candidate keys.
            macros.put(macro.name(),
                    new LibraryMacro(headerName(file), macro.replacement().stream().map(Token::text).collect(Collectors.joining(" "))));
        }

        List<String> headers = new ArrayList<>();
        for (SourceFile file : sources.files()) {
            // The synthetic main file is left out; it is not a header and its path would otherwise
            // appear as an include choice.
            if (file.id() != main.id()) {
                headers.add(headerName(file));
            }
        }

        Map<String, FunctionType> prototypes = new LinkedHashMap<>();
        for (FunctionSymbol function : model.functionDeclarations()) {
            // putIfAbsent keeps the first declaration of a redeclared function, so later
            // redeclarations never replace its type.
            prototypes.putIfAbsent(function.name(), function.type());
        }

        // The static sentences come first, then the call forms in library order. The category sort
        // is stable and follows the enum's declaration order, so within each category the static
        // entries stay ahead of the library calls.
        List<PaletteEntry> entries = new ArrayList<>(staticEntries());
        Map<String, List<Parameter>> parameters = new LinkedHashMap<>();
        for (LibraryFunction function : library.functions()) {
            // A function without a found prototype gets no parameters entry and an empty fixed
            // list, so callEntries yields only the statement form "name();".
            @Nullable FunctionType prototype = prototypes.get(function.name());
            List<Parameter> fixed = prototype == null ? List.of() : parametersOf(function, prototype);
            if (prototype != null) {
                parameters.put(function.name(), fixed);
            }
            entries.addAll(callEntries(function, prototype, fixed));
        }
        entries.sort(Comparator.comparing(PaletteEntry::category));
        return new Palette(entries, parameters, enumerations, macros, headers);
    }

    /**
     * Every palette entry: the fixed sentences and the call forms of every library
     * function, sorted by category.
     */
    public List<PaletteEntry> entries() {
        // The list is unmodifiable, as copied in the constructor.
        return entries;
    }

    /**
     * The entries the given language profile allows, in the palette's order.
     */
    public List<PaletteEntry> visible(LanguageProfile profile) {
        // The filter keeps the palette order.
        return entries.stream().filter(entry -> allows(profile, entry)).toList();
    }

    /**
     * How many entries of one category the profile does not allow.
     */
    public int locked(PaletteCategory category, LanguageProfile profile) {
        // Counts the entries of the category that allows() rejects; the result is zero when every
        // entry of that category is allowed.
        return (int) entries.stream().filter(entry -> entry.category() == category && !allows(profile, entry)).count();
    }

    /**
     * Projects language-service completion candidates into palette entries.
     */
    public static List<PaletteEntry> live(CompletionList completions, LanguageProfile profile) {
        // Each completion item is turned into zero or more entries according to its kind, and all
        // of them are filtered by the profile at the end.
        List<PaletteEntry> live = new ArrayList<>();
        for (CompletionItem item : completions.items()) {
            String name = item.label();
            switch (item.kind()) {
                case VARIABLE, PARAMETER -> {
                    // For variables and parameters the detail holds the type spelling. An item
                    // without one gets no entries at all, not even the read entry.
                    String type = item.detail();
                    if (type.isEmpty()) {
                        break;
                    }
                    // Every typed variable gets a read entry. The set entry depends on
                    // isAssignable, and the change entry additionally excludes function pointers,
                    // void * and nullptr_t. For example, detail "const char *" is assignable,
                    // because the const applies to the pointee, so it gets all three entries.
                    live.add(liveEntry("get." + name, PaletteCategory.VARIABLES, BlockKind.NAME, name, Set.of()));
                    if (isAssignable(type)) {
                        live.add(liveEntry("set." + name, PaletteCategory.VARIABLES, BlockKind.SET,
                                name + " = ${value:0};", LanguageFeature.ASSIGNMENT));
                        if (!type.contains("(*)(") && !type.equals("void *") && !type.equals("nullptr_t")) {
                            live.add(liveEntry("change." + name, PaletteCategory.VARIABLES, BlockKind.CHANGE,
                                    name + " += ${value:1};", LanguageFeature.COMPOUND_ASSIGNMENT));
                        }
                    }
                }
                // Function items can yield two entries: a statement form and, unless the return
                // type is void, a value form.
                case FUNCTION -> live.addAll(projectCalls(item));
                case TYPEDEF -> live.add(liveEntry("type." + name, PaletteCategory.TYPES, BlockKind.TYPE, name, Set.of()));
                case ENUM_CONSTANT -> live.add(liveEntry("enumerator." + name, PaletteCategory.VARIABLES, BlockKind.NAME, name, Set.of()));
                case MACRO -> {
                    // A function-like macro's detail starts with a parenthesised parameter list,
                    // such as "(x, y) ((x)+(y))", and is skipped. Detail "10" does not match and
                    // yields a macro-use entry.
                    if (!FUNCTION_LIKE_DETAIL.matcher(item.detail()).matches()) {
                        live.add(liveEntry("macro." + name, PaletteCategory.VARIABLES, BlockKind.MACRO_USE, name, Set.of()));
                    }
                }
                // Every other completion kind yields no palette entry.
                default -> {
                }
            }
        }
        // Live entries carry no headers or functions, so only their features decide whether the
        // profile keeps them.
        return live.stream().filter(entry -> allows(profile, entry)).toList();
    }

    /**
     * A library function's parameters, if its prototype was found.
     */
    public Optional<List<Parameter>> parameters(String function) {
        // Empty when the function is not in the library or its prototype was not found in the
        // analysed unit.
        return Optional.ofNullable(parameters.get(function));
    }

    /**
     * The selectable cases of an enum type, by name as written (<code>"enum foo"</code>)
     * or by its typedef.
     */
    public List<String> choices(String type) {
        // An unknown type or a non-enum type gets an empty list.
        return enumerations.getOrDefault(type, List.of());
    }

    /**
     * The alternatives that can stand in for one field: an operator for the other
     * operators of its block, a keyword for the keywords that keep the declaration
     * valid, a header for the other known headers, a library macro for its siblings
     * from the same header, an enumerator for the other enumerators of its enum, and
     * one boolean literal for the other. Each choice carries the language features it
     * needs; choices the profile locks are left out, except the current text. The list
     * is empty when there is nothing to switch to.
     */
    public List<Choice> alternatives(Block block, int field, LanguageProfile profile) {
        // The field index must be valid for the block's field list, or get throws
        // IndexOutOfBoundsException.
        Field current = block.fields().get(field);
        String text = current.text();
        Map<String, Set<LanguageFeature>> candidates = new LinkedHashMap<>();

        switch (current.role()) {
            case OPERATOR -> operators(block, candidates);
            case KEYWORD -> keywords(block, field, candidates);
            case HEADER -> {
                // Candidates are wrapped in angle brackets; the lock check later strips the first
                // and last character to get the bare header name back.
                if (block.kind() == BlockKind.INCLUDE) {
                    // any header the build knows, whether or not the active profile allows it
                    headers.forEach(header -> candidates.put("<" + header + ">", Set.of()));
                }
            }
            case NAME -> {
                @Nullable LibraryMacro used = macros.get(text);
                if (block.kind() == BlockKind.MACRO_USE && used != null) {
                    // A macro use can stand in only for a sibling from the same header
                    // that shares its prefix up to the first underscore.
                    String prefix = text.substring(0, text.indexOf('_') + 1);
                    macros.forEach((name, other) -> {
                        if (other.header().equals(used.header()) && !prefix.isEmpty() && name.startsWith(prefix)) {
                            candidates.put(name, Set.of());
                        }
                    });
                } else if (block.kind() == BlockKind.NAME) {
                    // The first enumerator list that contains the text supplies the candidates. A
                    // typedef'd enum appears under two keys with identical lists, so stopping at
                    // the first avoids no loss.
                    for (List<String> enumerators : enumerations.values()) {
                        if (enumerators.contains(text)) {
                            enumerators.forEach(name -> candidates.put(name, Set.of()));
                            break;
                        }
                    }
                }
            }
            case LITERAL -> {
                // Only a BOOLEAN literal block has alternatives; other literal blocks fall through
                // with no candidates.
                if (block.kind() == BlockKind.BOOLEAN) {
                    candidates.put("true", Set.of(LanguageFeature.BOOL_TYPE));
                    candidates.put("false", Set.of(LanguageFeature.BOOL_TYPE));
                }
            }
            default -> {
            }
        }
        // Returns before the current text is added, so a field with no candidates never gets a
        // lone self-choice.
        if (candidates.isEmpty()) {
            return List.of();
        }
        // The current text is always a choice; a macro takes the features of its expansion.
        if (!candidates.containsKey(text)) {
            // A macro inherits the features of the candidate whose key equals its expansion text,
            // or none if no key matches; text that is not a macro needs no features.
            @Nullable LibraryMacro macro = macros.get(text);
            candidates.put(text, macro == null ? Set.<LanguageFeature>of() : candidates.getOrDefault(macro.expansion(), Set.of()));
        }
        // One candidate means it is the current text alone, which leaves nothing to switch to.
        if (candidates.size() < 2) {
            return List.of();
        }
        List<Choice> choices = new ArrayList<>();
        candidates.forEach((choice, features) -> {
            // && binds tighter than ||: a choice is locked when any of its features is disallowed,
            // or when it is a header the profile rejects once the angle brackets are stripped, so
            // "<stdio.h>" is checked as "stdio.h".
            boolean locked = !features.stream().allMatch(profile::allows)
                    || current.role() == FieldRole.HEADER && !profile.allowsHeader(choice.substring(1, choice.length() - 1));
            // A locked current text stays in the list, marked locked, so the field can still show
            // what it holds.
            if (!locked || choice.equals(text)) {
                choices.add(new Choice(choice, features, locked));
            }
        });
        return choices;
    }

    private static void operators(Block block, Map<String, Set<LanguageFeature>> into) {
        // A block with any CONDITION slot is treated as logical, which switches both binary and
        // unary blocks to the logical operator set.
        boolean logical = block.slots().stream().anyMatch(slot -> slot.shape() == SlotShape.CONDITION);
        switch (block.kind()) {
            case BINARY -> {
                for (BinaryOperator operator : BinaryOperator.values()) {
                    LanguageFeature feature = FeatureDetector.operatorFeature(operator);
                    // a condition slot offers only the logical operators, any other slot only the rest
                    if (feature == LanguageFeature.LOGICAL_OPERATOR == logical) {
                        into.put(operator.punctuator().spelling(), Set.of(feature));
                    }
                }
            }
            case UNARY -> {
                // Unary blocks get ! in a logical block and -, + and ~ otherwise.
                List<UnaryOperator> shape = logical ? List.of(UnaryOperator.LOGICAL_NOT)
                        : List.of(UnaryOperator.MINUS, UnaryOperator.PLUS, UnaryOperator.BITWISE_NOT);
                shape.forEach(operator -> into.put(operator.punctuator().spelling(),
                        Set.of(FeatureDetector.operatorFeature(operator))));
            }
            case ASSIGN, CHANGE -> {
                for (AssignmentOperator operator : AssignmentOperator.values()) {
                    // a change block offers only the compound operators
                    if (block.kind() == BlockKind.ASSIGN || operator.isCompound()) {
                        into.put(operator.punctuator().spelling(),
                                EnumSet.copyOf(FeatureDetector.operatorFeatures(operator)));
                    }
                }
            }
            case INCREMENT, INCREMENT_STATEMENT -> {
                // Increment blocks switch only between ++ and --, and both need the same feature.
                into.put("++", Set.of(LanguageFeature.INCREMENT_DECREMENT));
                into.put("--", Set.of(LanguageFeature.INCREMENT_DECREMENT));
            }
            case MEMBER_ACCESS -> {
                // Member access switches only between . and ->.
                into.put(".", Set.of(LanguageFeature.MEMBER_ACCESS));
                into.put("->", Set.of(LanguageFeature.MEMBER_ACCESS));
            }
            default -> {
            }
        }
    }

    /**
     * The keyword alternatives of one field, each with the features it needs.
     */
    private static void keywords(Block block, int field, Map<String, Set<LanguageFeature>> into) {
        // For a type keyword field, each TYPE_KEYWORDS word is tried together with the block's
        // other type keyword fields. For fields "unsigned int" with the field on "unsigned",
        // others is ["int"], and only "short int", "long int", "signed int" and "unsigned int" are
        // valid, so the offers are short, long, signed and unsigned.
        String text = block.fields().get(field).text();
        if (TYPE_KEYWORDS.contains(text)) {
            // One field swaps for another type keyword only when the whole set stays spellable.
            List<String> others = new ArrayList<>();
            for (int i = 0; i < block.fields().size(); i++) {
                Field other = block.fields().get(i);
                // Only keyword fields that are type keywords join the combination, so storage
                // classes and qualifiers in the same declaration do not affect which types are
                // valid.
                if (i != field && other.role() == FieldRole.KEYWORD && TYPE_KEYWORDS.contains(other.text())) {
                    others.add(other.text());
                }
            }
            for (String word : TYPE_KEYWORDS) {
                List<String> type = new ArrayList<>(others);
                type.add(word);
                typeFeatures(type).ifPresent(features -> into.put(word, features));
            }
            return;
        }
        List<String> words;
        if (STORAGE_CLASSES.contains(text)) {
            // a function takes only static or extern
            words = block.kind() != BlockKind.FUNCTION && block.kind() != BlockKind.PROTOTYPE ? STORAGE_CLASSES
                    : STORAGE_CLASSES.subList(0, 2);
        } else if (QUALIFIERS.contains(text)) {
            // restrict only after a pointer star
            words = afterPointer(block, field) ? QUALIFIERS : QUALIFIERS.subList(0, 2);
        } else if (FUNCTION_SPECIFIERS.contains(text)) {
            words = FUNCTION_SPECIFIERS;
        } else {
            // A keyword outside the four lists, or a non-keyword text, leaves the map untouched
            // and so yields no alternatives.
            return;
        }
        // Each keyword needs exactly its own feature, taken from KEYWORD_FEATURES.
        words.forEach(keyword -> {
            LanguageFeature feature = KEYWORD_FEATURES.get(keyword);
            into.put(keyword, Set.of(feature));
        });
    }

    /**
     * Returns empty for an invalid combination, which keeps that word out of the alternatives.
     * Otherwise it collects the features each word needs, and the EnumSet merges duplicates.
     */
    private static Optional<Set<LanguageFeature>> typeFeatures(List<String> words) {
        if (!VALID_TYPES.contains(sortedWords(words))) {
            return Optional.empty();
        }
        Set<LanguageFeature> features = EnumSet.noneOf(LanguageFeature.class);
        // The count of "long" words decides which long feature applies. "long long int" has two
        // longs, so both add LONG_LONG_TYPE and int adds INT_TYPE. In "long double" both words add
        // LONG_DOUBLE_TYPE, giving a one-element set.
        long longs = words.stream().filter("long"::equals).count();
        for (String word : words) {
            switch (word) {
                case "long" -> features.add(words.contains("double") ? LanguageFeature.LONG_DOUBLE_TYPE
                        : longs == 2 ? LanguageFeature.LONG_LONG_TYPE : LanguageFeature.LONG_TYPE);
                case "double" -> features.add(longs == 0 ? LanguageFeature.DOUBLE_TYPE : LanguageFeature.LONG_DOUBLE_TYPE);
                default -> features.add(KEYWORD_FEATURES.get(word));
            }
        }
        return Optional.of(features);
    }

    /**
     * Canonical form for VALID_TYPES lookups, for example "unsigned long" becomes "long unsigned".
     */
    private static String sortedWords(List<String> words) {
        return words.stream().sorted().collect(Collectors.joining(" "));
    }

    /**
     * Whether the field follows a pointer star with only keyword fields between them.
     */
    private static boolean afterPointer(Block block, int field) {
        // Walks left from the field: a POINTER field answers true, a KEYWORD field is skipped, and
        // anything else, or reaching the start, answers false. For fields "int", "*", "const" with
        // field 2, index 1 is the pointer, so the answer is true.
        for (int i = field - 1; i >= 0; i--) {
            FieldRole role = block.fields().get(i).role();
            if (role == FieldRole.POINTER) {
                return true;
            }
            if (role != FieldRole.KEYWORD) {
                return false;
            }
        }
        return false;
    }

    /**
     * All three sets must pass, and an empty set passes, since allMatch on an empty stream is
     * true. So an entry with no features, headers or functions is visible under every profile.
     */
    private static boolean allows(LanguageProfile profile, PaletteEntry entry) {
        return entry.features().stream().allMatch(profile::allows)
                && entry.headers().stream().allMatch(profile::allowsHeader)
                && entry.functions().stream().allMatch(profile::allowsFunction);
    }

    /**
     * Builds the call text with one placeholder per fixed parameter. For a parameter named s of
     * type const char *, the text is "puts(${s:\"\"})", and the features are FUNCTION_CALL plus
     * STRING_LITERAL from its default.
     */
    private static List<PaletteEntry> callEntries(LibraryFunction function, @Nullable FunctionType prototype, List<Parameter> fixed) {
        StringBuilder call = new StringBuilder(function.name()).append('(');
        Set<LanguageFeature> features = EnumSet.of(LanguageFeature.FUNCTION_CALL);
        for (int i = 0; i < fixed.size(); i++) {
            Parameter parameter = fixed.get(i);
            call.append(i == 0 ? "" : ", ").append("${").append(parameter.name()).append(':').append(parameter.defaultText()).append('}');
            @Nullable LanguageFeature feature = defaultFeature(parameter.defaultText());
            if (feature != null) {
                features.add(feature);
            }
        }
        call.append(')');
        // Assumes the doc key starts with "doc." and cuts those four characters, so "doc.x" yields
        // the entry id "x".
        String id = function.docKey().substring("doc.".length());
        PaletteCategory category = categoryOf(function);
        List<PaletteEntry> calls = new ArrayList<>();
        // The statement form is always added. The value form, with id suffix ".value", is added
        // only when the prototype is known and does not return void, so functions without a
        // prototype get only the statement form.
        calls.add(new PaletteEntry(id, category, kindKey(BlockKind.CALL_STATEMENT), call + ";", features,
                Set.of(function.header()), Set.of(function.name()), BlockKind.CALL_STATEMENT));
        if (prototype != null && !(prototype.returnType() instanceof VoidType)) {
            calls.add(new PaletteEntry(id + ".value", category, kindKey(BlockKind.CALL), call.toString(), features,
                    Set.of(function.header()), Set.of(function.name()), BlockKind.CALL));
        }
        return calls;
    }

    private static PaletteCategory categoryOf(LibraryFunction function) {
        // The checks run in order: a telretra/ header wins over stdio.h, and malloc, calloc, realloc
        // and free go to MEMORY only when neither applies.
        if (function.header().startsWith("telretra/")) {
            return PaletteCategory.AUTOMATON;
        }
        if (function.header().equals("stdio.h")) {
            return PaletteCategory.TEXT_AND_CONSOLE;
        }
        return MEMORY_FUNCTIONS.contains(function.name()) ? PaletteCategory.MEMORY : PaletteCategory.C_LIBRARY;
    }

    /**
     * The prototype's parameters, each with its spelled type, a default value and, for
     * an enum, its enumerators; an unnamed one is called argN.
     */
    private static List<Parameter> parametersOf(LibraryFunction function, FunctionType prototype) {
        // Spelled parameter texts are matched to prototype parameters by position; a prototype
        // parameter beyond the spelled list gets an empty spelling.
        List<String> spellings = function.parameters();
        List<Parameter> parameters = new ArrayList<>();
        for (int i = 0; i < prototype.parameters().size(); i++) {
            FunctionType.Parameter parameter = prototype.parameters().get(i);
            String spelling = i < spellings.size() ? spellings.get(i) : "";
            @Nullable String name = parameter.name();
            // A named parameter's spelling has its name removed to leave the type, so "const char
            // *s" with name s gives "const char *". An unnamed parameter keeps its spelling as is.
            String type = name == null ? spelling : withoutName(spelling, name);
            List<String> choices = parameter.type() instanceof EnumType enumType ? enumeratorNames(enumType.declaration())
                    : List.of();
            // The fallback name counts from one, so the third unnamed parameter is called "arg3".
            parameters.add(new Parameter(name == null ? "arg" + (i + 1) : name, type, defaultOf(parameter.type(), type, choices), choices));
        }
        return parameters;
    }

    /**
     * A parameter's default text: an empty string for a const character pointer,
     * stdout for a FILE pointer, the first enumerator of an enum, a zeroed compound
     * literal for a struct or union, and 0 otherwise.
     */
    private static String defaultOf(CType type, String spelling, List<String> choices) {
        // The cases are tried in order. A const character pointer wins over the FILE test, and a
        // non-const "char *" falls to "0". An enum without enumerators also gets "0", and a struct
        // spelled "struct tm" gets "(struct tm){0}".
        return switch (type) {
            case PointerType pointer when isCharacter(pointer.pointee()) && pointer.pointee().qualifiers().isConst() -> "\"\"";
            case PointerType ignored when spelling.startsWith("FILE") -> "stdout";
            case EnumType ignored when !choices.isEmpty() -> choices.getFirst();
            case EnumType ignored -> "0";
            case StructType ignored -> "(" + spelling + "){0}";
            case UnionType ignored -> "(" + spelling + "){0}";
            default -> "0";
        };
    }

    /**
     * The feature a parameter's default text needs, if any.
     */
    private static @Nullable LanguageFeature defaultFeature(String text) {
        // Mirrors the defaults defaultOf produces: the empty string literal needs STRING_LITERAL,
        // and any default starting with "(" is a compound literal. Defaults such as "stdout", an
        // enumerator or "0" add no feature.
        if (text.equals("\"\"")) {
            return LanguageFeature.STRING_LITERAL;
        }
        return text.startsWith("(") ? LanguageFeature.COMPOUND_LITERAL : null;
    }

    private static boolean isCharacter(CType type) {
        // Only the three char kinds count, so a const pointer to another integer type does not get
        // the empty-string default.
        return type instanceof IntegerType integer && (integer.kind() == IntegerKind.CHAR
                || integer.kind() == IntegerKind.SIGNED_CHAR || integer.kind() == IntegerKind.UNSIGNED_CHAR);
    }

    /**
     * The parameter spelling without its name, cut at the last whole-word occurrence so
     * a type name that merely contains it stays intact.
     */
    private static String withoutName(String spelling, String name) {
        // Searches backwards from the last occurrence and accepts the first one bounded by
        // non-identifier characters. In "int x[xmax]" with name x, the matches at 9 and 6 touch
        // identifier characters, and the one at 4 is cut, giving "int [xmax]". When no whole-word
        // match exists, the spelling is returned unchanged.
        for (int at = spelling.lastIndexOf(name); at >= 0; at = spelling.lastIndexOf(name, at - 1)) {
            int after = at + name.length();
            if ((at == 0 || !isIdentifierPart(spelling.charAt(at - 1)))
                    && (after == spelling.length() || !isIdentifierPart(spelling.charAt(after)))) {
                return (spelling.substring(0, at) + spelling.substring(after)).strip();
            }
        }
        return spelling;
    }

    private static boolean isIdentifierPart(char c) {
        // Character.isLetterOrDigit also accepts non-ASCII letters and digits, so they count as
        // identifier characters here too.
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private static List<String> enumeratorNames(TagDeclaration enumeration) {
        // Keeps declaration order, so the first enumerator becomes the default value of an enum
        // parameter.
        return enumeration.enumerators().stream().map(TagDeclaration.Enumerator::name).toList();
    }

    private static String headerName(SourceFile file) {
        // Paths outside the prefix, such as headers from elsewhere, are returned whole.
        String path = file.path();
        // Headers served under "<telretra>/" lose that prefix. For example, "<telretra>/stdio.h" becomes
        // "stdio.h", the form used for function headers and profile header checks.
        return path.startsWith("<telretra>/") ? path.substring("<telretra>/".length()) : path;
    }

    /**
     * Whether a variable of the given type spelling can be assigned: not an array, not
     * const-qualified, and not a struct or union.
     */
    private static boolean isAssignable(String type) {
        // "int [3]" counts as an array, while "int (*)[3]", a pointer to an array, does not.
        boolean array = type.endsWith("]") && !type.contains("(*)");
        // "int *const" (a const pointer) and "const int" count as constant, but "const char *"
        // does not, because only the pointee is const.
        boolean constant = type.endsWith("const") || type.startsWith("const ") && !type.contains("*");
        // AGGREGATE matches "struct point" but not "struct point *", so struct pointers stay
        // assignable.
        return !array && !constant && !AGGREGATE.matcher(type).matches();
    }

    private static PaletteEntry liveEntry(String id, PaletteCategory category, BlockKind kind, String template, LanguageFeature feature) {
        // Convenience overload for entries that need exactly one feature.
        return liveEntry(id, category, kind, template, Set.of(feature));
    }

    private static PaletteEntry liveEntry(String id, PaletteCategory category, BlockKind kind, String template, Set<LanguageFeature> features) {
        // Ids gain the "live." prefix, for example "live.get.count". The header and function sets
        // are left empty, so the profile gates these entries by feature alone.
        return new PaletteEntry("live." + id, category, kindKey(kind), template, features, Set.of(), Set.of(), kind);
    }

    private static List<PaletteEntry> projectCalls(CompletionItem item) {
        String name = item.label();
        StringBuilder call = new StringBuilder(name).append('(');
        Set<LanguageFeature> features = EnumSet.of(LanguageFeature.FUNCTION_CALL);
        int fixed = 0;
        // The completion detail is handed to LibraryFunction, whose parameters() gives the
        // parameter spellings; the other constructor arguments are left empty.
        for (String spelling : new LibraryFunction(name, "", item.detail(), "").parameters()) {
            if (spelling.equals("...")) {
                // Variadic "..." takes no placeholder, so a variadic function gets only its fixed
                // arguments.
                continue;
            }
            boolean aggregate = AGGREGATE.matcher(spelling).matches();
            if (aggregate) {
                features.add(LanguageFeature.COMPOUND_LITERAL);
            }
            // fixed is incremented before it is appended, so the first placeholder is arg1. "int
            // add(int a, int b)" gives "add(${arg1:0}, ${arg2:0})". A struct or union parameter
            // defaults to a zeroed compound literal instead of 0.
            call.append(fixed++ == 0 ? "" : ", ").append("${arg").append(fixed).append(':')
                    .append(aggregate ? "(" + spelling + "){0}" : "0").append('}');
        }
        call.append(')');
        List<PaletteEntry> calls = new ArrayList<>();
        calls.add(liveEntry("call." + name, PaletteCategory.FUNCTIONS, BlockKind.CALL_STATEMENT, call + ";", features));
        // Detects a void return by the detail's prefix, so "void reset(void)" gets only the
        // statement form.
        if (!item.detail().startsWith("void " + name + "(")) {
            calls.add(liveEntry("call." + name + ".value", PaletteCategory.FUNCTIONS, BlockKind.CALL, call.toString(), features));
        }
        return calls;
    }

    /**
     * The message key of a block kind: the first of its sentence keys.
     */
    static String kindKey(BlockKind kind) {
        // For IF this is the ".then" key, because sentenceKeys lists it first.
        return sentenceKeys(kind).get(0);
    }

    /**
     * The message keys of a block kind's sentences: one for most kinds, one per clause
     * for if and do-while.
     */
    public static List<String> sentenceKeys(BlockKind kind) {
        // Each key is KEY_PREFIX plus the kind's id, with a clause suffix only for IF and
        // DO_WHILE.
        String key = KEY_PREFIX + kind.id();
        return switch (kind) {
            case IF -> List.of(key + ".then", key + ".else_if", key + ".else");
            case DO_WHILE -> List.of(key + ".head", key + ".foot");
            default -> List.of(key);
        };
    }

    /**
     * A fixed sentence, keyed by its kind's message key when the id is the kind's own id
     * and by an entry key otherwise.
     */
    private static PaletteEntry entry(String id, PaletteCategory category, BlockKind kind, String template,
                                      LanguageFeature... features) {
        // Only an entry whose id equals its kind's id shares the kind's sentence key. For example,
        // "operators.remainder" is keyed "ui.telretra.blocks.entry.operators.remainder".
        String key = id.equals(kind.id()) ? kindKey(kind) : KEY_PREFIX + "entry." + id;
        // EnumSet.noneOf plus addAll handles entries with no features, since EnumSet.copyOf would
        // throw on an empty non-EnumSet collection.
        Set<LanguageFeature> needed = EnumSet.noneOf(LanguageFeature.class);
        needed.addAll(List.of(features));
        return new PaletteEntry(id, category, key, template, needed, Set.of(), Set.of(), kind);
    }

    /**
     * The sentences that exist before the library is read.
     */
    private static List<PaletteEntry> staticEntries() {
        // Placeholders read ${name:default}, and the list order is the order within each category
        // after the stable sort. Entries with no features, such as empty, raw and comment, pass
        // every profile. The include entry is built directly, so it is gated by
        // allowsHeader("stdio.h") instead of by a feature.
        return List.of(
                entry("if", PaletteCategory.CONTROL, BlockKind.IF, """
                        if (${condition:1}) {
                        ${body}}""", LanguageFeature.IF_STATEMENT),
                entry("control.if_else", PaletteCategory.CONTROL, BlockKind.IF, """
                        if (${condition:1}) {
                        ${body}} else {
                        }""", LanguageFeature.IF_STATEMENT, LanguageFeature.ELSE_CLAUSE),
                entry("while", PaletteCategory.CONTROL, BlockKind.WHILE, """
                        while (${condition:0}) {
                        ${body}}""", LanguageFeature.WHILE_STATEMENT),
                entry("do_while", PaletteCategory.CONTROL, BlockKind.DO_WHILE, """
                        do {
                        ${body}} while (${condition:0});""", LanguageFeature.DO_STATEMENT),
                entry("for", PaletteCategory.CONTROL, BlockKind.FOR, """
                        for (${init:int i = 0}; ${condition:i < 10}; ${step:i++}) {
                        ${body}}""", LanguageFeature.FOR_STATEMENT, LanguageFeature.VARIABLE_DECLARATION, LanguageFeature.INT_TYPE,
                        LanguageFeature.COMPARISON_OPERATOR, LanguageFeature.INCREMENT_DECREMENT),
                entry("switch", PaletteCategory.CONTROL, BlockKind.SWITCH, """
                        switch (${value:0}) {
                        ${body}}""", LanguageFeature.SWITCH_STATEMENT),
                entry("case", PaletteCategory.CONTROL, BlockKind.CASE, "case ${value:0}:", LanguageFeature.CASE_LABEL),
                entry("default", PaletteCategory.CONTROL, BlockKind.DEFAULT, "default:", LanguageFeature.CASE_LABEL),
                entry("break", PaletteCategory.CONTROL, BlockKind.BREAK, "break;", LanguageFeature.BREAK_STATEMENT),
                entry("continue", PaletteCategory.CONTROL, BlockKind.CONTINUE, "continue;", LanguageFeature.CONTINUE_STATEMENT),
                entry("return", PaletteCategory.CONTROL, BlockKind.RETURN, "return ${value:0};", LanguageFeature.RETURN_STATEMENT),
                entry("goto", PaletteCategory.CONTROL, BlockKind.GOTO, "goto ${name:end};", LanguageFeature.GOTO_STATEMENT),
                entry("label", PaletteCategory.CONTROL, BlockKind.LABEL, "${name:end}:", LanguageFeature.GOTO_STATEMENT),
                entry("compound", PaletteCategory.CONTROL, BlockKind.COMPOUND, """
                        {
                        ${body}}"""),
                entry("empty", PaletteCategory.CONTROL, BlockKind.EMPTY, ";"),
                entry("expression_statement", PaletteCategory.CONTROL, BlockKind.EXPRESSION_STATEMENT, "${value:0};"),

                entry("binary", PaletteCategory.OPERATORS, BlockKind.BINARY, "${left:1} + ${right:1}", LanguageFeature.ARITHMETIC_OPERATOR),
                entry("unary", PaletteCategory.OPERATORS, BlockKind.UNARY, "-${operand:1}", LanguageFeature.ARITHMETIC_OPERATOR),
                entry("operators.remainder", PaletteCategory.OPERATORS, BlockKind.BINARY, "${left:7} % ${right:2}", LanguageFeature.REMAINDER_OPERATOR),
                entry("operators.compare", PaletteCategory.OPERATORS, BlockKind.BINARY, "${left:1} < ${right:2}", LanguageFeature.COMPARISON_OPERATOR),
                entry("operators.and", PaletteCategory.OPERATORS, BlockKind.BINARY, "${left:1} && ${right:1}", LanguageFeature.LOGICAL_OPERATOR),
                entry("operators.not", PaletteCategory.OPERATORS, BlockKind.UNARY, "!${operand:0}", LanguageFeature.LOGICAL_OPERATOR),
                entry("operators.bits", PaletteCategory.OPERATORS, BlockKind.BINARY, "${left:6} & ${right:3}", LanguageFeature.BITWISE_OPERATOR),
                entry("operators.shift", PaletteCategory.OPERATORS, BlockKind.BINARY, "${left:1} << ${right:2}", LanguageFeature.SHIFT_OPERATOR),
                entry("conditional", PaletteCategory.OPERATORS, BlockKind.CONDITIONAL, "${condition:1} ? ${then:1} : ${else:0}",
                        LanguageFeature.CONDITIONAL_OPERATOR),
                entry("comma", PaletteCategory.ADVANCED, BlockKind.COMMA, "${left:0}, ${right:1}", LanguageFeature.COMMA_OPERATOR),

                entry("variable", PaletteCategory.VARIABLES, BlockKind.VARIABLE, "int x = ${initializer:0};",
                        LanguageFeature.VARIABLE_DECLARATION, LanguageFeature.INT_TYPE),
                entry("declarator", PaletteCategory.VARIABLES, BlockKind.DECLARATOR, "y = ${initializer:0}", LanguageFeature.VARIABLE_DECLARATION),
                entry("set", PaletteCategory.VARIABLES, BlockKind.SET, "${target:x} = ${value:0};", LanguageFeature.ASSIGNMENT),
                entry("change", PaletteCategory.VARIABLES, BlockKind.CHANGE, "${target:x} += ${value:1};", LanguageFeature.COMPOUND_ASSIGNMENT),
                entry("increment_statement", PaletteCategory.VARIABLES, BlockKind.INCREMENT_STATEMENT, "${target:x}++;", LanguageFeature.INCREMENT_DECREMENT),
                entry("assign", PaletteCategory.VARIABLES, BlockKind.ASSIGN, "${target:x} = ${value:0}", LanguageFeature.ASSIGNMENT),
                entry("increment", PaletteCategory.VARIABLES, BlockKind.INCREMENT, "${operand:x}++", LanguageFeature.INCREMENT_DECREMENT),
                entry("name", PaletteCategory.VARIABLES, BlockKind.NAME, "${name:x}"),
                entry("integer", PaletteCategory.VARIABLES, BlockKind.INTEGER, "0"),
                entry("floating", PaletteCategory.VARIABLES, BlockKind.FLOATING, "1.5", LanguageFeature.FLOATING_CONSTANT),
                entry("boolean", PaletteCategory.VARIABLES, BlockKind.BOOLEAN, "true", LanguageFeature.BOOL_TYPE),
                entry("values.binary", PaletteCategory.VARIABLES, BlockKind.INTEGER, "0b1010", LanguageFeature.BINARY_LITERAL),
                entry("values.separated", PaletteCategory.VARIABLES, BlockKind.INTEGER, "1'000'000", LanguageFeature.DIGIT_SEPARATOR),
                entry("variables.const", PaletteCategory.VARIABLES, BlockKind.VARIABLE, "const int c = ${initializer:0};",
                        LanguageFeature.VARIABLE_DECLARATION, LanguageFeature.CONST_QUALIFIER, LanguageFeature.INT_TYPE),
                entry("variables.static", PaletteCategory.VARIABLES, BlockKind.VARIABLE, "static int counter = ${initializer:0};",
                        LanguageFeature.VARIABLE_DECLARATION, LanguageFeature.STATIC_STORAGE, LanguageFeature.INT_TYPE),
                entry("variables.extern", PaletteCategory.ADVANCED, BlockKind.VARIABLE, "extern int shared;",
                        LanguageFeature.VARIABLE_DECLARATION, LanguageFeature.EXTERN_STORAGE, LanguageFeature.INT_TYPE),
                entry("variables.constexpr", PaletteCategory.VARIABLES, BlockKind.VARIABLE, "constexpr int limit = ${initializer:10};",
                        LanguageFeature.VARIABLE_DECLARATION, LanguageFeature.CONSTEXPR_STORAGE, LanguageFeature.INT_TYPE),
                entry("variables.auto", PaletteCategory.VARIABLES, BlockKind.VARIABLE, "auto y = ${initializer:0};",
                        LanguageFeature.VARIABLE_DECLARATION, LanguageFeature.AUTO_TYPE),
                entry("variables.thread_local", PaletteCategory.ADVANCED, BlockKind.VARIABLE, "thread_local int per_thread;",
                        LanguageFeature.VARIABLE_DECLARATION, LanguageFeature.THREAD_LOCAL_STORAGE, LanguageFeature.INT_TYPE),
                entry("variables.register", PaletteCategory.ADVANCED, BlockKind.VARIABLE, "register int r = ${initializer:0};",
                        LanguageFeature.VARIABLE_DECLARATION, LanguageFeature.REGISTER_STORAGE, LanguageFeature.INT_TYPE),
                entry("variables.volatile", PaletteCategory.ADVANCED, BlockKind.VARIABLE, "volatile int v = ${initializer:0};",
                        LanguageFeature.VARIABLE_DECLARATION, LanguageFeature.VOLATILE_QUALIFIER, LanguageFeature.INT_TYPE),

                entry("function", PaletteCategory.FUNCTIONS, BlockKind.FUNCTION, """
                        void my_function(void) {
                        ${body}}""", LanguageFeature.FUNCTION_DEFINITION, LanguageFeature.VOID_TYPE),
                entry("prototype", PaletteCategory.FUNCTIONS, BlockKind.PROTOTYPE, "void my_prototype(void);",
                        LanguageFeature.FUNCTION_PROTOTYPE, LanguageFeature.VOID_TYPE),
                entry("parameter", PaletteCategory.FUNCTIONS, BlockKind.PARAMETER, "int value", LanguageFeature.PARAMETER, LanguageFeature.INT_TYPE),
                entry("functions.variadic", PaletteCategory.ADVANCED, BlockKind.PROTOTYPE, "int my_sum(int count, ...);",
                        LanguageFeature.FUNCTION_PROTOTYPE, LanguageFeature.PARAMETER, LanguageFeature.VARIADIC_PARAMETERS, LanguageFeature.INT_TYPE),
                entry("functions.inline", PaletteCategory.ADVANCED, BlockKind.FUNCTION, """
                        static inline void my_inline(void) {
                        ${body}}""", LanguageFeature.FUNCTION_DEFINITION, LanguageFeature.STATIC_STORAGE, LanguageFeature.INLINE_SPECIFIER,
                        LanguageFeature.VOID_TYPE),
                entry("functions.noreturn", PaletteCategory.ADVANCED, BlockKind.PROTOTYPE, "_Noreturn void my_stop(void);",
                        LanguageFeature.FUNCTION_PROTOTYPE, LanguageFeature.NORETURN_SPECIFIER, LanguageFeature.VOID_TYPE),

                entry("string", PaletteCategory.TEXT_AND_CONSOLE, BlockKind.STRING, "\"Hello\"", LanguageFeature.STRING_LITERAL),
                entry("character", PaletteCategory.TEXT_AND_CONSOLE, BlockKind.CHARACTER, "'A'", LanguageFeature.CHARACTER_CONSTANT),

                entry("arrays.array", PaletteCategory.ARRAYS_AND_POINTERS, BlockKind.VARIABLE, "int values[${size:3}];",
                        LanguageFeature.VARIABLE_DECLARATION, LanguageFeature.INT_TYPE, LanguageFeature.ARRAY_1D),
                entry("arrays.grid", PaletteCategory.ARRAYS_AND_POINTERS, BlockKind.VARIABLE, "int grid[${size:3}][3];",
                        LanguageFeature.VARIABLE_DECLARATION, LanguageFeature.INT_TYPE, LanguageFeature.ARRAY_MULTIDIMENSIONAL),
                entry("subscript", PaletteCategory.ARRAYS_AND_POINTERS, BlockKind.SUBSCRIPT, "${array:a}[${index:0}]", LanguageFeature.SUBSCRIPT_EXPRESSION),
                entry("initializer_list", PaletteCategory.ARRAYS_AND_POINTERS, BlockKind.INITIALIZER_LIST, "{1, 2, 3}", LanguageFeature.INITIALIZER_LIST),
                entry("pointers.pointer", PaletteCategory.ARRAYS_AND_POINTERS, BlockKind.VARIABLE, "int *ptr = ${initializer:nullptr};",
                        LanguageFeature.VARIABLE_DECLARATION, LanguageFeature.INT_TYPE, LanguageFeature.POINTER_TYPE, LanguageFeature.NULLPTR_CONSTANT),
                entry("nullptr", PaletteCategory.ARRAYS_AND_POINTERS, BlockKind.NULLPTR, "nullptr", LanguageFeature.NULLPTR_CONSTANT),
                entry("address_of", PaletteCategory.ARRAYS_AND_POINTERS, BlockKind.ADDRESS_OF, "&${operand:x}", LanguageFeature.ADDRESS_OF_OPERATOR),
                entry("dereference", PaletteCategory.ARRAYS_AND_POINTERS, BlockKind.DEREFERENCE, "*${operand:p}", LanguageFeature.DEREFERENCE_OPERATOR),
                entry("pointers.restrict", PaletteCategory.ADVANCED, BlockKind.VARIABLE, "int *restrict q = ${initializer:nullptr};",
                        LanguageFeature.VARIABLE_DECLARATION, LanguageFeature.INT_TYPE, LanguageFeature.POINTER_TYPE,
                        LanguageFeature.RESTRICT_QUALIFIER, LanguageFeature.NULLPTR_CONSTANT),
                entry("pointers.function", PaletteCategory.ADVANCED, BlockKind.VARIABLE, "int (*operation)(int) = ${initializer:nullptr};",
                        LanguageFeature.VARIABLE_DECLARATION, LanguageFeature.INT_TYPE, LanguageFeature.FUNCTION_POINTER_TYPE,
                        LanguageFeature.PARAMETER, LanguageFeature.NULLPTR_CONSTANT),

                entry("sizeof", PaletteCategory.MEMORY, BlockKind.SIZEOF, "sizeof(${operand:x})", LanguageFeature.SIZEOF_OPERATOR),

                entry("type", PaletteCategory.TYPES, BlockKind.TYPE, "int", LanguageFeature.INT_TYPE),
                entry("types.char", PaletteCategory.TYPES, BlockKind.TYPE, "char", LanguageFeature.CHAR_TYPE),
                entry("types.short", PaletteCategory.TYPES, BlockKind.TYPE, "short", LanguageFeature.SHORT_TYPE),
                entry("types.long", PaletteCategory.TYPES, BlockKind.TYPE, "long", LanguageFeature.LONG_TYPE),
                entry("types.long_long", PaletteCategory.TYPES, BlockKind.TYPE, "long long", LanguageFeature.LONG_LONG_TYPE),
                entry("types.unsigned", PaletteCategory.TYPES, BlockKind.TYPE, "unsigned", LanguageFeature.UNSIGNED_TYPE),
                entry("types.signed", PaletteCategory.TYPES, BlockKind.TYPE, "signed", LanguageFeature.SIGNED_TYPE),
                entry("types.float", PaletteCategory.TYPES, BlockKind.TYPE, "float", LanguageFeature.FLOAT_TYPE),
                entry("types.double", PaletteCategory.TYPES, BlockKind.TYPE, "double", LanguageFeature.DOUBLE_TYPE),
                entry("types.long_double", PaletteCategory.TYPES, BlockKind.TYPE, "long double", LanguageFeature.LONG_DOUBLE_TYPE),
                entry("types.bool", PaletteCategory.TYPES, BlockKind.TYPE, "bool", LanguageFeature.BOOL_TYPE),
                entry("types.void", PaletteCategory.TYPES, BlockKind.TYPE, "void", LanguageFeature.VOID_TYPE),
                entry("cast", PaletteCategory.TYPES, BlockKind.CAST, "(double)${operand:1}", LanguageFeature.CAST_EXPRESSION, LanguageFeature.DOUBLE_TYPE),
                entry("typedef", PaletteCategory.TYPES, BlockKind.TYPEDEF, "typedef int number;", LanguageFeature.TYPEDEF_DECLARATION, LanguageFeature.INT_TYPE),
                entry("struct", PaletteCategory.TYPES, BlockKind.STRUCT, """
                        struct my_point {
                            int x;
                        ${body}};""", LanguageFeature.STRUCT_TYPE, LanguageFeature.INT_TYPE),
                entry("union", PaletteCategory.TYPES, BlockKind.UNION, """
                        union my_number {
                            int i;
                        ${body}};""", LanguageFeature.UNION_TYPE, LanguageFeature.INT_TYPE),
                entry("member", PaletteCategory.TYPES, BlockKind.MEMBER, "int y;", LanguageFeature.STRUCT_TYPE, LanguageFeature.INT_TYPE),
                entry("member_access", PaletteCategory.TYPES, BlockKind.MEMBER_ACCESS, "${object:s}.x", LanguageFeature.MEMBER_ACCESS),
                entry("enum", PaletteCategory.TYPES, BlockKind.ENUM, """
                        enum my_color {
                            MY_RED,
                        ${body}};""", LanguageFeature.ENUM_TYPE),
                entry("enumerator", PaletteCategory.TYPES, BlockKind.ENUMERATOR, "MY_BLUE", LanguageFeature.ENUM_TYPE),
                entry("types.enum_fixed", PaletteCategory.ADVANCED, BlockKind.ENUM, """
                        enum my_small : char {
                            MY_SMALL,
                        ${body}};""", LanguageFeature.ENUM_TYPE, LanguageFeature.ENUM_FIXED_UNDERLYING_TYPE, LanguageFeature.CHAR_TYPE),
                entry("compound_literal", PaletteCategory.ADVANCED, BlockKind.COMPOUND_LITERAL, "(int){0}",
                        LanguageFeature.COMPOUND_LITERAL, LanguageFeature.INT_TYPE),
                entry("designation", PaletteCategory.ADVANCED, BlockKind.DESIGNATION, ".x = ${initializer:0}", LanguageFeature.DESIGNATED_INITIALIZER),
                entry("bit_int", PaletteCategory.ADVANCED, BlockKind.BIT_INT, "_BitInt(${size:8})", LanguageFeature.BIT_INT_TYPE),
                entry("typeof", PaletteCategory.ADVANCED, BlockKind.TYPEOF, "typeof(${operand:x})", LanguageFeature.TYPEOF_SPECIFIER),

                new PaletteEntry("include", PaletteCategory.PREPROCESSOR, kindKey(BlockKind.INCLUDE), "#include <stdio.h>",
                        Set.of(), Set.of("stdio.h"), Set.of(), BlockKind.INCLUDE),
                entry("define", PaletteCategory.PREPROCESSOR, BlockKind.DEFINE, "#define MY_LIMIT 10", LanguageFeature.OBJECT_LIKE_MACRO),
                entry("undef", PaletteCategory.PREPROCESSOR, BlockKind.UNDEF, "#undef MY_LIMIT", LanguageFeature.OBJECT_LIKE_MACRO),
                entry("preprocessor.function_macro", PaletteCategory.PREPROCESSOR, BlockKind.DEFINE,
                        "#define MY_TWICE(v) ((v) * 2)", LanguageFeature.FUNCTION_LIKE_MACRO),
                entry("preprocessor.variadic_macro", PaletteCategory.ADVANCED, BlockKind.DEFINE, "#define MY_SHOW(...) printf(__VA_ARGS__)",
                        LanguageFeature.FUNCTION_LIKE_MACRO, LanguageFeature.VARIADIC_MACRO),
                entry("conditional_line", PaletteCategory.PREPROCESSOR, BlockKind.CONDITIONAL_LINE, """
                        #ifdef MY_LIMIT
                        ${body}#endif""", LanguageFeature.CONDITIONAL_COMPILATION),
                entry("preprocessor.else", PaletteCategory.PREPROCESSOR, BlockKind.CONDITIONAL_LINE, "#else"),
                entry("preprocessor.endif", PaletteCategory.PREPROCESSOR, BlockKind.CONDITIONAL_LINE, "#endif"),
                entry("pragma", PaletteCategory.PREPROCESSOR, BlockKind.PRAGMA, "#pragma once", LanguageFeature.PRAGMA_DIRECTIVE),
                entry("preprocessor.pragma_operator", PaletteCategory.PREPROCESSOR, BlockKind.PRAGMA, "_Pragma(\"once\")", LanguageFeature.PRAGMA_DIRECTIVE),
                entry("embed", PaletteCategory.PREPROCESSOR, BlockKind.EMBED, "#embed \"r.bin\"", LanguageFeature.EMBED_DIRECTIVE),
                entry("error", PaletteCategory.PREPROCESSOR, BlockKind.ERROR, "#error stop here"),
                entry("warning", PaletteCategory.PREPROCESSOR, BlockKind.WARNING, "#warning check this"),
                entry("line", PaletteCategory.PREPROCESSOR, BlockKind.LINE, "#line 1"),

                entry("alignof", PaletteCategory.ADVANCED, BlockKind.ALIGNOF, "alignof(int)", LanguageFeature.ALIGNOF_OPERATOR, LanguageFeature.INT_TYPE),
                entry("generic", PaletteCategory.ADVANCED, BlockKind.GENERIC, "_Generic(${value:0}, int: 1, default: 0)",
                        LanguageFeature.GENERIC_SELECTION, LanguageFeature.INT_TYPE),
                entry("association", PaletteCategory.ADVANCED, BlockKind.ASSOCIATION, "double: ${value:2}",
                        LanguageFeature.GENERIC_SELECTION, LanguageFeature.DOUBLE_TYPE),
                entry("static_assert", PaletteCategory.ADVANCED, BlockKind.STATIC_ASSERT, "static_assert(${condition:1});",
                        LanguageFeature.STATIC_ASSERT_DECLARATION),
                entry("attribute_declaration", PaletteCategory.ADVANCED, BlockKind.ATTRIBUTE_DECLARATION, "[[]];", LanguageFeature.ATTRIBUTE),

                entry("raw", PaletteCategory.RAW, BlockKind.RAW, ""),
                entry("comment", PaletteCategory.COMMENT, BlockKind.COMMENT, "// note"));
    }

    /**
     * An object-like macro of a library header.
     *
     * @param header    the header that defines the macro
     * @param expansion the macro's replacement tokens, joined by spaces
     */
    private record LibraryMacro(String header, String expansion) {
    }

}

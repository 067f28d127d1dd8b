/*
 * Models mission objectives as a sealed family of records, one per JSON type, so a switch over
 * Objective can cover every permitted kind. Each record returns a fixed type string, checks its
 * numbers in a compact constructor and copies its lists and maps into unmodifiable ones, so an
 * objective cannot change once it is built. World objectives name an arena region and most carry a
 * Display. Program objectives hold limits or expected values that a run is measured against.
 */
package telretra.content.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import telretra.content.ContentId;

/**
 * One thing a mission asks of a run, by its JSON {@code type}. The world objectives name an arena
 * region; the program objectives read the run's statistics.
 */
public sealed interface Objective permits Objective.RegionMatches, Objective.ChestContains,
        Objective.EntityPresent, Objective.EntityAbsent, Objective.MaxCycles, Objective.MaxMemory,
        Objective.MaxLines, Objective.RequiredConstructs, Objective.ForbiddenConstructs,
        Objective.NoUndefinedBehaviour, Objective.FunctionTests, Objective.Invariants,
        Objective.ConsoleOutput, Objective.BotInventory {

    /** The JSON {@code type} of this objective, such as {@code region_matches}. */
    String type();

    /**
     * How the objective shows in the arena.
     *
     * @param hologram whether missing blocks are shown as holograms
     * @param marker how the objective's region is marked
     */
    record Display(boolean hologram, Marker marker) {
        /** A hologram and an outline, as a document without {@code display} gets. */
        public static final Display DEFAULT = new Display(true, Marker.OUTLINE);

        /**
         * Only two markers exist, and DEFAULT picks OUTLINE.
         */
        public enum Marker {
            OUTLINE, NONE
        }
    }

    /** The blocks of a region match a target pattern, up to {@code tolerance} wrong blocks. */
    record RegionMatches(String region, ContentId target, int tolerance, Display display) implements Objective {
        public RegionMatches {
            // A tolerance of 0 demands an exact match, and a tolerance of 2 lets up to two blocks
            // differ; only negative values throw.
            if (tolerance < 0) {
                throw new IllegalArgumentException("tolerance must not be negative, got " + tolerance);
            }
        }

        @Override
        public String type() {
            // Each type string equals the JSON type value it stands for, so renaming one changes
            // which documents match the record.
            return "region_matches";
        }
    }

    /** The container at a region's minimum corner holds at least these items. */
    record ChestContains(String region, Map<ContentId, Integer> items, Display display) implements Objective {
        public ChestContains {
            // The insertion-ordered copy keeps the items in the order given, and later changes to
            // the passed map cannot reach the objective.
            items = Collections.unmodifiableMap(new LinkedHashMap<>(items));
        }

        @Override
        public String type() {
            return "chest_contains";
        }
    }

    /** At least {@code count} entities of a type stand in a region. */
    record EntityPresent(ContentId entity, String region, int count, Display display) implements Objective {
        public EntityPresent {
            // A count of 0 would be met by any region; the none case is covered by EntityAbsent.
            if (count < 1) {
                throw new IllegalArgumentException("count must be positive, got " + count);
            }
        }

        @Override
        public String type() {
            return "entity_present";
        }
    }

    /** No entity of a type stands in a region. */
    record EntityAbsent(ContentId entity, String region) implements Objective {
        /**
         * Unlike EntityPresent, it takes no Display and no count.
         */
        @Override
        public String type() {
            return "entity_absent";
        }
    }

    /** The run takes at most this many VM cycles. */
    record MaxCycles(long cycles) implements Objective {
        @Override
        public String type() {
            return "max_cycles";
        }
    }

    /** The run's memory peak stays within this many bytes. */
    record MaxMemory(long bytes) implements Objective {
        @Override
        public String type() {
            return "max_memory";
        }
    }

    /** The program has at most this many source lines. */
    record MaxLines(int lines) implements Objective {
        @Override
        public String type() {
            return "max_lines";
        }
    }

    /** The program uses every one of these language features. */
    record RequiredConstructs(List<String> features) implements Objective {
        public RequiredConstructs {
            // copyOf also rejects null feature names with NullPointerException, and the same holds
            // for ForbiddenConstructs.
            features = List.copyOf(features);
        }

        @Override
        public String type() {
            return "required_constructs";
        }
    }

    /** The program uses none of these language features. */
    record ForbiddenConstructs(List<String> features) implements Objective {
        public ForbiddenConstructs {
            features = List.copyOf(features);
        }

        @Override
        public String type() {
            return "forbidden_constructs";
        }
    }

    /** The run shows no undefined behaviour. */
    record NoUndefinedBehaviour() implements Objective {
        @Override
        public String type() {
            // The JSON name is the short no_ub, not a form of the record's name.
            return "no_ub";
        }
    }

    /** A function of the program returns the expected value for each case. */
    record FunctionTests(String function, List<FunctionTestCase> visible, List<FunctionTestCase> hidden)
            implements Objective {
        public FunctionTests {
            visible = List.copyOf(visible);
            hidden = List.copyOf(hidden);
        }

        @Override
        public String type() {
            return "function_tests";
        }
    }

    /** Expressions that hold throughout the run; only the VM can check them. */
    record Invariants(List<String> expressions) implements Objective {
        public Invariants {
            expressions = List.copyOf(expressions);
        }

        @Override
        public String type() {
            return "invariants";
        }
    }

    /** A bot's console shows the expected lines, exactly or in order among others. */
    record ConsoleOutput(int bot, List<String> expected, Match match) implements Objective {
        public ConsoleOutput {
            // Index 0 is accepted as the first bot; a negative index throws before expected is
            // copied.
            if (bot < 0) {
                throw new IllegalArgumentException("bot must not be negative, got " + bot);
            }
            expected = List.copyOf(expected);
        }

        @Override
        public String type() {
            return "console_output";
        }

        /** How the console is compared with the expected lines. */
        public enum Match {
            /** Line for line, nothing more and nothing less. */
            EXACT,
            /** The expected lines appear in order, other lines between them allowed. */
            LINES_IN_ORDER;

            public String jsonName() {
                // EXACT becomes exact and LINES_IN_ORDER becomes lines_in_order. For expected
                // lines a and c, a console showing a, b, c passes LINES_IN_ORDER but fails EXACT.
                return name().toLowerCase(Locale.ROOT);
            }

            public static Match fromJson(String name) {
                // lines_in_order upper-cases to LINES_IN_ORDER; an unknown name makes valueOf
                // throw IllegalArgumentException.
                return Match.valueOf(name.toUpperCase(Locale.ROOT));
            }
        }
    }

    /** The mission's bots hold at least {@code count} of an item between them. */
    record BotInventory(ContentId item, int count) implements Objective {
        @Override
        public String type() {
            return "bot_inventory";
        }
    }

    /**
     * One call of a function test: the arguments and the expected result, each written as a C
     * integer constant.
     */
    record FunctionTestCase(List<String> arguments, String expected) {
        public FunctionTestCase {
            arguments = List.copyOf(arguments);
        }

        /**
         * The value of a decimal, hexadecimal ({@code 0x}) or octal (leading {@code 0}) integer
         * with an optional sign, or empty when the text is not one.
         */
        public static Optional<Long> value(String text) {
            // Long.decode allows no surrounding whitespace, so stripping lets " 42 " read as 42.
            String trimmed = text.strip();
            // Long.decode would read a leading # as hexadecimal, turning #1F into 31, so any # is
            // refused first.
            if (trimmed.isEmpty() || trimmed.contains("#")) {
                return Optional.empty();
            }
            try {
                // decode handles the sign and the prefixes: -0x10 gives -16, 010 gives 8 and 10
                // gives 10. A value beyond the long range throws, and the catch turns it into
                // empty.
                return Optional.of(Long.decode(trimmed));
            } catch (NumberFormatException notNumber) {
                return Optional.empty();
            }
        }
    }
}

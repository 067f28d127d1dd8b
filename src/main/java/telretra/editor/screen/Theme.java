/*
 * Supplies the editor's colours: each Theme instance maps every Role to an ARGB int and every
 * palette category to a block fill, and the four instances are built once during class
 * initialisation from the tables below. Callers obtain a theme through resolve, then ask it for
 * role colours, syntax-style colours or block fills. The label ink for a block is not stored but
 * derived by comparing the fill's relative luminance with a fixed threshold. Marker glyphs are
 * shared by all themes, so a category keeps the same shape whichever theme is active.
 */
package telretra.editor.screen;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import telretra.compat.RuntimeCompat;
import telretra.editor.model.Highlighter;
import telretra.lang.blocks.PaletteCategory;

/**
 * An editor colour theme: a fixed mapping from every {@link Role} to an ARGB colour, plus per
 * block-category fill colours.
 *
 * <p>Four themes ship: {@code dark}, {@code light} and both high-contrast variants.
 * {@link #resolve} picks one from the theme choice and the contrast setting.
 */
public final class Theme {

    /** The roles a theme colours. */
    public enum Role {
        /**
         * Adding a role means adding an entry to each of the four theme maps, because the
         * constructor counts entries against Role.values() and throws during class initialisation
         * when any map is short.
         */
        BACKGROUND, GUTTER, LINE_NUMBER, TEXT,
        KEYWORD, NUMBER, STRING, COMMENT, PREPROCESSOR,
        ERROR, WARNING, NOTE, LOCKED, SELECTION, CARET, FOCUS, PANEL, LINK, STATUS,
        POPUP, POPUP_SELECTED,
        INPUT_BOX
    }

    /** The block-category fills, in {@link PaletteCategory} order. */
    private static final Map<PaletteCategory, Integer> FILLS = perCategory(
        0xFFB0DB07, 0xFFF51303, 0xFF68DAA8, 0xFF40B8FB,
        0xFF2410F9, 0xFF30937E, 0xFF286BEF, 0xFF5D2300,
        0xFF207EA1, 0xFF3E2E83, 0xFF86B059, 0xFF120DAF,
        0xFF004B50, 0xFF88C9DA);

    /** The block-category fills of the high-contrast themes, in {@link PaletteCategory} order. */
    private static final Map<PaletteCategory, Integer> HIGH_CONTRAST_FILLS = perCategory(
        0xFFE8C809, 0xFFA80B0B, 0xFF0CE2DF, 0xFF06D2FF,
        0xFF0508F7, 0xFFF3AE8D, 0xFF444BB3, 0xFF740440,
        0xFFC59733, 0xFF2B05B1, 0xFF6D006A, 0xFF49A1FA,
        0xFF850A26, 0xFFF176A3);

    /** The category marker glyphs, so a category is not signified by colour alone. */
    private static final Map<PaletteCategory, String> GLYPHS = perCategory(
        "\u25CF", "\u25B2", "\u25C6", "\u2605", "\u2665", "\u2663", "\u2660", "\u266A",
        "\u263C", "\u271A", "\u25A0", "\u25CB", "\u25A1", "\u25B3");

    /** Ink on dark fills. */
    private static final int LIGHT_INK = 0xFFFFFFFF;

    /** Ink on all other fills. */
    private static final int DARK_INK = 0xFF101010;

    /** Luminance below which a fill gets light ink. */
    private static final double INK_THRESHOLD = 0.1907;

    /**
     * Pairs values with categories by position in PaletteCategory.values(), so the first value
     * goes to the first declared category, and so on. Reordering the enum silently reassigns fills
     * and glyphs. A count mismatch throws while the class is being initialised.
     */
    @SafeVarargs
    private static <T> Map<PaletteCategory, T> perCategory(T... values) {
        PaletteCategory[] categories = PaletteCategory.values();
        if (values.length != categories.length) {
            throw new IllegalArgumentException("one value per palette category");
        }
        // An EnumMap keeps entries in enum declaration order and rejects null keys.
        Map<PaletteCategory, T> map = new EnumMap<>(PaletteCategory.class);
        for (int i = 0; i < categories.length; i++) {
            map.put(categories[i], values[i]);
        }
        return map;
    }

    /**
     * Linear-light weights for red, green and blue, in the same order in which luminance extracts
     * the channels (red first).
     */
    private static final double[] LUMA = {0.2126, 0.7152, 0.0722};

    /** The dark theme. */
    public static final Theme DARK = new Theme("dark", RuntimeCompat.mapOfEntries(
        RuntimeCompat.mapEntry(Role.BACKGROUND, 0xFF10161C), RuntimeCompat.mapEntry(Role.GUTTER, 0xFF18212A),
        RuntimeCompat.mapEntry(Role.LINE_NUMBER, 0xFF9A9A9A), RuntimeCompat.mapEntry(Role.TEXT, 0xFFD4D4D4),
        RuntimeCompat.mapEntry(Role.KEYWORD, 0xFF56B4E9), RuntimeCompat.mapEntry(Role.NUMBER, 0xFFF0E442),
        RuntimeCompat.mapEntry(Role.STRING, 0xFFE69F00), RuntimeCompat.mapEntry(Role.COMMENT, 0xFF24A87E),
        RuntimeCompat.mapEntry(Role.PREPROCESSOR, 0xFFCC79A7), RuntimeCompat.mapEntry(Role.ERROR, 0xFFFF7A5C),
        RuntimeCompat.mapEntry(Role.WARNING, 0xFFF0E442), RuntimeCompat.mapEntry(Role.NOTE, 0xFF56B4E9),
        RuntimeCompat.mapEntry(Role.LOCKED, 0xFF7A7A7A), RuntimeCompat.mapEntry(Role.SELECTION, 0x804A6DA8),
        RuntimeCompat.mapEntry(Role.CARET, 0xFFE0E0E0), RuntimeCompat.mapEntry(Role.FOCUS, 0xFF5CF2FF),
        RuntimeCompat.mapEntry(Role.PANEL, 0xFF141C24), RuntimeCompat.mapEntry(Role.LINK, 0xFF56B4E9),
        RuntimeCompat.mapEntry(Role.STATUS, 0xFFB0B0B0),
        RuntimeCompat.mapEntry(Role.POPUP, 0xF01A2530), RuntimeCompat.mapEntry(Role.POPUP_SELECTED, 0xFF094771),
        RuntimeCompat.mapEntry(Role.INPUT_BOX, 0xFF000000)), FILLS);

    /** The light theme. */
    public static final Theme LIGHT = new Theme("light", RuntimeCompat.mapOfEntries(
        RuntimeCompat.mapEntry(Role.BACKGROUND, 0xFFFAFAFA), RuntimeCompat.mapEntry(Role.GUTTER, 0xFFEDEDED),
        RuntimeCompat.mapEntry(Role.LINE_NUMBER, 0xFF666666), RuntimeCompat.mapEntry(Role.TEXT, 0xFF1E1E1E),
        RuntimeCompat.mapEntry(Role.KEYWORD, 0xFF00639B), RuntimeCompat.mapEntry(Role.NUMBER, 0xFF6B5D00),
        RuntimeCompat.mapEntry(Role.STRING, 0xFF8A4500), RuntimeCompat.mapEntry(Role.COMMENT, 0xFF007A5A),
        RuntimeCompat.mapEntry(Role.PREPROCESSOR, 0xFF8E2E6E), RuntimeCompat.mapEntry(Role.ERROR, 0xFFB00020),
        RuntimeCompat.mapEntry(Role.WARNING, 0xFF7A5C00), RuntimeCompat.mapEntry(Role.NOTE, 0xFF00639B),
        RuntimeCompat.mapEntry(Role.LOCKED, 0xFF767676), RuntimeCompat.mapEntry(Role.SELECTION, 0x80A6C8FF),
        RuntimeCompat.mapEntry(Role.CARET, 0xFF1E1E1E), RuntimeCompat.mapEntry(Role.FOCUS, 0xFF00639B),
        RuntimeCompat.mapEntry(Role.PANEL, 0xFFF0F0F0), RuntimeCompat.mapEntry(Role.LINK, 0xFF00639B),
        RuntimeCompat.mapEntry(Role.STATUS, 0xFF444444),
        RuntimeCompat.mapEntry(Role.POPUP, 0xF0FFFFFF), RuntimeCompat.mapEntry(Role.POPUP_SELECTED, 0xFFCCE4F7),
        RuntimeCompat.mapEntry(Role.INPUT_BOX, 0xFFFFFFFF)), FILLS);

    /** High contrast on black. */
    public static final Theme HIGH_CONTRAST_DARK = new Theme("high-contrast dark", RuntimeCompat.mapOfEntries(
        RuntimeCompat.mapEntry(Role.BACKGROUND, 0xFF000000), RuntimeCompat.mapEntry(Role.GUTTER, 0xFF101010),
        RuntimeCompat.mapEntry(Role.LINE_NUMBER, 0xFFC0C0C0), RuntimeCompat.mapEntry(Role.TEXT, 0xFFFFFFFF),
        RuntimeCompat.mapEntry(Role.KEYWORD, 0xFF8AD4FF), RuntimeCompat.mapEntry(Role.NUMBER, 0xFFFFF200),
        RuntimeCompat.mapEntry(Role.STRING, 0xFFFFB000), RuntimeCompat.mapEntry(Role.COMMENT, 0xFF5CE0B8),
        RuntimeCompat.mapEntry(Role.PREPROCESSOR, 0xFFFFA0D8), RuntimeCompat.mapEntry(Role.ERROR, 0xFFFF8080),
        RuntimeCompat.mapEntry(Role.WARNING, 0xFFFFF200), RuntimeCompat.mapEntry(Role.NOTE, 0xFF8AD4FF),
        RuntimeCompat.mapEntry(Role.LOCKED, 0xFFA0A0A0), RuntimeCompat.mapEntry(Role.SELECTION, 0xA0005A9C),
        RuntimeCompat.mapEntry(Role.CARET, 0xFFFFFFFF), RuntimeCompat.mapEntry(Role.FOCUS, 0xFFFFFFFF),
        RuntimeCompat.mapEntry(Role.PANEL, 0xFF000000), RuntimeCompat.mapEntry(Role.LINK, 0xFF8AD4FF),
        RuntimeCompat.mapEntry(Role.STATUS, 0xFFE0E0E0),
        RuntimeCompat.mapEntry(Role.POPUP, 0xFF000000), RuntimeCompat.mapEntry(Role.POPUP_SELECTED, 0xFF004A80),
        RuntimeCompat.mapEntry(Role.INPUT_BOX, 0xFF000000)), HIGH_CONTRAST_FILLS);

    /** High contrast on white. */
    public static final Theme HIGH_CONTRAST_LIGHT = new Theme("high-contrast light", RuntimeCompat.mapOfEntries(
        RuntimeCompat.mapEntry(Role.BACKGROUND, 0xFFFFFFFF), RuntimeCompat.mapEntry(Role.GUTTER, 0xFFF0F0F0),
        RuntimeCompat.mapEntry(Role.LINE_NUMBER, 0xFF404040), RuntimeCompat.mapEntry(Role.TEXT, 0xFF000000),
        RuntimeCompat.mapEntry(Role.KEYWORD, 0xFF004A80), RuntimeCompat.mapEntry(Role.NUMBER, 0xFF4A4000),
        RuntimeCompat.mapEntry(Role.STRING, 0xFF6B3000), RuntimeCompat.mapEntry(Role.COMMENT, 0xFF005A40),
        RuntimeCompat.mapEntry(Role.PREPROCESSOR, 0xFF6A1E50), RuntimeCompat.mapEntry(Role.ERROR, 0xFF8B0000),
        RuntimeCompat.mapEntry(Role.WARNING, 0xFF5A4400), RuntimeCompat.mapEntry(Role.NOTE, 0xFF004A80),
        RuntimeCompat.mapEntry(Role.LOCKED, 0xFF595959), RuntimeCompat.mapEntry(Role.SELECTION, 0x80A6C8FF),
        RuntimeCompat.mapEntry(Role.CARET, 0xFF000000), RuntimeCompat.mapEntry(Role.FOCUS, 0xFF000000),
        RuntimeCompat.mapEntry(Role.PANEL, 0xFFFFFFFF), RuntimeCompat.mapEntry(Role.LINK, 0xFF004A80),
        RuntimeCompat.mapEntry(Role.STATUS, 0xFF202020),
        RuntimeCompat.mapEntry(Role.POPUP, 0xFFFFFFFF), RuntimeCompat.mapEntry(Role.POPUP_SELECTED, 0xFFB0D8FF),
        RuntimeCompat.mapEntry(Role.INPUT_BOX, 0xFFFFFFFF)), HIGH_CONTRAST_FILLS);

    /** All shipped themes. */
    public static final List<Theme> ALL = RuntimeCompat.listOf(DARK, LIGHT,
        HIGH_CONTRAST_DARK, HIGH_CONTRAST_LIGHT);

    /**
     * Display name; toString also returns it.
     */
    private final String name;
    /**
     * Exactly one entry per Role, which the constructor checks.
     */
    private final Map<Role, Integer> colors;
    /**
     * Shared with every theme built from the same fill table: the two standard themes use FILLS
     * and the two high-contrast ones use HIGH_CONTRAST_FILLS.
     */
    private final Map<PaletteCategory, Integer> blockFills;

    private Theme(String name, Map<Role, Integer> colors, Map<PaletteCategory, Integer> blockFills) {
        // The map is keyed by Role and cannot hold duplicate keys, so a size equal to the number
        // of roles means every role is present.
        if (colors.size() != Role.values().length) {
            throw new IllegalArgumentException("Theme " + name + " misses a role");
        }
        this.name = name;
        // EnumMap's copy constructor takes its own copy, so changes to the map passed in cannot
        // alter this theme.
        this.colors = new EnumMap<>(colors);
        this.blockFills = blockFills;
    }

    /** Resolve the theme for a theme choice and contrast setting. */
    public static Theme resolve(EditorSettings.ThemeChoice choice, boolean highContrast) {
        // This switch expression has no default, so a new ThemeChoice constant fails to compile
        // until it is handled here.
        return switch (choice) {
            case DARK -> highContrast ? HIGH_CONTRAST_DARK : DARK;
            case LIGHT -> highContrast ? HIGH_CONTRAST_LIGHT : LIGHT;
        };
    }

    public String name() {
        return name;
    }

    /** The colour for a role. */
    public int color(Role role) {
        // Never null for a real role after the constructor check. A null role finds no entry and
        // throws NullPointerException here.
        return Objects.requireNonNull(colors.get(role));
    }

    /** The fill colour for a block category. */
    public int blockFill(PaletteCategory category) {
        // perCategory fills every category, so this throws only for a null category.
        return Objects.requireNonNull(blockFills.get(category));
    }

    /** The ink (label text) colour on a category's fill: light on dark fills, dark on the rest. */
    public int blockInk(PaletteCategory category) {
        // Example: the fill 0xFF2410F9 gives channel contributions of about 0.0038 (red), 0.0037
        // (green) and 0.0684 (blue), for a total of about 0.076. That is below 0.1907, so its
        // label gets LIGHT_INK. A white fill gives 1.0 and gets DARK_INK.
        return luminance(blockFill(category)) < INK_THRESHOLD ? LIGHT_INK : DARK_INK;
    }

    /** Relative luminance in [0, 1] of an ARGB colour (alpha ignored). */
    private static double luminance(int argb) {
        double sum = 0;
        for (int i = 0; i < 3; i++) {
            // The shift is 16, 8 and then 0 for i = 0, 1, 2, which picks red, green and blue. The
            // 0xFF mask drops the alpha byte, so translucent fills are judged as if opaque.
            double c = ((argb >> (16 - 8 * i)) & 0xFF) / 255.0;
            // This is the sRGB transfer curve: small channel values are scaled linearly, and the
            // rest are raised to the power 2.4. The result lies in [0, 1] because the three
            // weights sum to 1.
            double linear = c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
            sum += LUMA[i] * linear;
        }
        return sum;
    }

    /** The category's marker glyph. */
    public static String glyph(PaletteCategory category) {
        // Glyphs do not depend on the theme, so this is static. It throws only for a null
        // category, since perCategory covers them all.
        return Objects.requireNonNull(GLYPHS.get(category));
    }

    /** True for roles drawn as text ink. */
    public static boolean isText(Role role) {
        // Background-like roles such as SELECTION, CARET, PANEL, POPUP and INPUT_BOX fall through
        // to false, as does LOCKED. Any role added later also returns false unless it is listed
        // here.
        switch (role) {
            case TEXT:
            case KEYWORD:
            case NUMBER:
            case STRING:
            case COMMENT:
            case PREPROCESSOR:
            case ERROR:
            case WARNING:
            case NOTE:
            case LINK:
            case STATUS:
            case LINE_NUMBER:
                return true;
            default:
                return false;
        }
    }

    /** True for the two high-contrast themes. */
    public boolean isHighContrast() {
        // Identity comparison is enough because the constructor is private and only the four
        // static instances exist.
        return this == HIGH_CONTRAST_DARK || this == HIGH_CONTRAST_LIGHT;
    }

    /** The syntax colour of a highlighter style. */
    public int color(Highlighter.Style style) {
        // Exhaustive over Highlighter.Style, so a new style must be mapped here before the code
        // compiles. IDENTIFIER and PUNCTUATOR share the plain text colour, and CHARACTER reuses
        // the string colour.
        return switch (style) {
            case KEYWORD                -> color(Role.KEYWORD);
            case IDENTIFIER, PUNCTUATOR -> color(Role.TEXT);
            case NUMBER                 -> color(Role.NUMBER);
            case STRING, CHARACTER      -> color(Role.STRING);
            case COMMENT                -> color(Role.COMMENT);
            case PREPROCESSOR           -> color(Role.PREPROCESSOR);
            case ERROR                  -> color(Role.ERROR);
            case LOCKED                 -> color(Role.LOCKED);
        };
    }

    @Override
    public String toString() {
        // Returns the bare name, such as "high-contrast dark", so a theme prints readably wherever
        // it is shown as text.
        return name;
    }
}

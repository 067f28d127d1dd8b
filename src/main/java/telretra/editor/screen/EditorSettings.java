package telretra.editor.screen;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraMod;
import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * The player's editor preferences: theme, font scale, the dyslexia-friendly font, the sidebar
 * panels' open state, and the block editor's view. They are saved to a small {@code .properties}
 * file so the player's choices survive closing and reopening Minecraft.
 *
 * <p>The view keeps a calculated default: a guided (novice) player starts half and half, and
 * anyone else starts text-only. A saved choice overrides it; a one-time toggle, the split, and the
 * run counter persist on their own.
 *
 * <p>Loading never fails: a missing or unreadable file falls back to the {@linkplain #DEFAULTS
 * defaults}.
 *
 * @param theme which colour scheme the editor uses
 * @param fontScale the font scale (one of {@link #FONT_SCALES})
 * @param dyslexicFont whether the editor draws in the dyslexia-friendly font
 * @param panelOpen whether the side panel is open or collapsed, a saved preference the same as the
 *     theme
 * @param view the saved view, or {@code null} for the novice-dependent default
 * @param blockRuns how many runs showed blocks, for the text-only archive nudge
 * @param archiveShown whether the archive affordance was shown, which happens only once
 * @param splitPermille the split position in thousandths, kept across runs
 */
@RecordInfo({"theme", "fontScale", "dyslexicFont", "panelOpen", "view", "blockRuns", "archiveShown", "splitPermille"})
public record EditorSettings(
        ThemeChoice theme,
        float fontScale,
        boolean dyslexicFont,
        boolean panelOpen,
        @Nullable ViewChoice view,
        int blockRuns,
        boolean archiveShown,
        int splitPermille) {

    /** The font scales the editor offers. */
    public static final List<Float> FONT_SCALES = RuntimeCompat.listOf(1.0F, 1.25F, 1.5F, 2.0F);

    /** The block runs after which the editor nudges toward the block archive. */
    public static final int ARCHIVE_AFTER_RUNS = 10;

    /** The editor defaults: the dark theme at the base font scale. */
    public static final EditorSettings DEFAULTS =
            new EditorSettings(ThemeChoice.DARK, 1.0F, false, true, null, 0, false, 350);

    private static final String THEME = "theme";
    private static final String FONT_SCALE = "font_scale";
    private static final String DYSLEXIC_FONT = "dyslexic_font";
    private static final String PANEL_OPEN = "panel_open";
    private static final String VIEW = "view";
    private static final String BLOCK_RUNS = "block_runs";
    private static final String ARCHIVE_SHOWN = "archive_shown";
    private static final String SPLIT = "split_permille";

    /** Which palette the editor draws with. */
    public enum ThemeChoice {
        /** The dark palette. */
        DARK,
        /** The light palette. */
        LIGHT
    }

    /** Which programming surface the editor shows. */
    public enum ViewChoice {
        /** The text editor alone, the classic surface. */
        TEXT,
        /** The block editor alone, the visual surface. */
        BLOCKS,
        /** The split between them, the coexistence surface. */
        SPLIT
    }

    /**
     * Loads the settings from a properties file, or returns {@link #DEFAULTS} if the file is
     * missing, unreadable, or partly wrong. A single bad value never takes the others down with it.
     *
     * @param file the settings file
     * @return the saved settings, or the defaults
     */
    public static EditorSettings load(Path file) {
        var properties = new Properties();
        // A missing file or a directory at this path skips reading entirely, so every field takes
        // its default.
        if (Files.isRegularFile(file)) {
            try (var reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // If this throws partway through, the catch below only logs, and the record is
                // still built from whatever properties holds.
                properties.load(reader);
            } catch (IOException | IllegalArgumentException e) {
                TelretraMod.LOGGER.warn("Cannot read {}, using the default editor settings", file, e);
            }
        }
        // A key that is absent reads as "", and every parser below turns "" into that field's
        // default. Each field therefore falls back on its own, and one bad value leaves the others
        // intact.
        return new EditorSettings(
                theme(properties.getProperty(THEME, "")),
                fontScale(properties.getProperty(FONT_SCALE, "")),
                bool(properties.getProperty(DYSLEXIC_FONT, ""), DEFAULTS.dyslexicFont()),
                bool(properties.getProperty(PANEL_OPEN, ""), DEFAULTS.panelOpen()),
                view(properties.getProperty(VIEW, "")),
                blockRuns(properties.getProperty(BLOCK_RUNS, "")),
                bool(properties.getProperty(ARCHIVE_SHOWN, ""), DEFAULTS.archiveShown()),
                split(properties.getProperty(SPLIT, "")));
    }

    /**
     * Writes the settings to a properties file, creating its directory. A failure is only logged.
     *
     * @param file the settings file
     */
    public void save(Path file) {
        var lines = new ArrayList<String>();
        lines.add(THEME + "=" + theme.name().toLowerCase(Locale.ROOT));
        lines.add(FONT_SCALE + "=" + fontScale);
        lines.add(DYSLEXIC_FONT + "=" + dyslexicFont);
        lines.add(PANEL_OPEN + "=" + panelOpen);
        // A null view is left out of the file, so the reload gets null again and the view keeps
        // following the novice-dependent default instead of fixing one choice.
        if (view != null) {
            lines.add(VIEW + "=" + view.name().toLowerCase(Locale.ROOT));
        }
        // A zero count is omitted, and the reload yields 0 from the default.
        if (blockRuns > 0) {
            lines.add(BLOCK_RUNS + "=" + blockRuns);
        }
        // Only true is written. When the key is absent, the reload falls back to false.
        if (archiveShown) {
            lines.add(ARCHIVE_SHOWN + "=true");
        }
        // 350 is the default split and must match DEFAULTS and the fallback in split(). A split
        // left at 350 is not written, and the reload restores it from that fallback.
        if (splitPermille != 350) {
            lines.add(SPLIT + "=" + splitPermille);
        }
        try {
            // toAbsolutePath gives a bare relative file name a parent, so its directory can be
            // created.
            var parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // The keys are written in lower case, which matches what the parsers below accept.
            RuntimeCompat.filesWriteString(file, String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            TelretraMod.LOGGER.warn("Cannot save the editor settings to {}", file, e);
        }
    }

    /**
     * Returns these settings with another theme.
     *
     * @param chosen the theme to use
     * @return the settings with the new theme
     */
    public EditorSettings withTheme(ThemeChoice chosen) {
        return new EditorSettings(
                chosen, fontScale, dyslexicFont, panelOpen, view, blockRuns, archiveShown, splitPermille);
    }

    /**
     * Returns these settings with another font scale.
     *
     * @param chosen the font scale to use
     * @return the settings with the new font scale
     */
    public EditorSettings withFontScale(float chosen) {
        return new EditorSettings(
                theme, chosen, dyslexicFont, panelOpen, view, blockRuns, archiveShown, splitPermille);
    }

    /**
     * Steps the font scale to the next or previous value {@link #FONT_SCALES} offers.
     *
     * @param direction {@code +1} for the next value, {@code -1} for the previous
     * @return the settings with the stepped font scale
     */
    public EditorSettings stepFontScale(int direction) {
        // indexOf compares boxed floats exactly. A scale outside FONT_SCALES gives -1, which is
        // clamped to 0, so stepping +1 from it lands on 1.25.
        int index = Math.max(0, FONT_SCALES.indexOf(fontScale));
        // The step is clamped to both ends. Stepping +1 from 2.0 stays at 2.0, and stepping -1
        // from 1.0 stays at 1.0.
        int next = Math.max(0, Math.min(FONT_SCALES.size() - 1, index + direction));
        return withFontScale(FONT_SCALES.get(next));
    }

    /**
     * Returns these settings with or without the dyslexia-friendly font.
     *
     * @param enabled whether the dyslexia-friendly font is used
     * @return the settings with the new font choice
     */
    public EditorSettings withDyslexicFont(boolean enabled) {
        return new EditorSettings(
                theme, fontScale, enabled, panelOpen, view, blockRuns, archiveShown, splitPermille);
    }

    /**
     * Returns these settings with the sidebar open or collapsed, the saved preference the panels
     * remember across sessions.
     *
     * @param open whether the panels are open
     * @return the settings with the new panel state
     */
    public EditorSettings withPanelOpen(boolean open) {
        return new EditorSettings(
                theme, fontScale, dyslexicFont, open, view, blockRuns, archiveShown, splitPermille);
    }

    /**
     * Returns these settings with another view.
     *
     * @param chosen the view to show
     * @return the settings with the new view
     */
    public EditorSettings withView(ViewChoice chosen) {
        return new EditorSettings(
                theme, fontScale, dyslexicFont, panelOpen, chosen, blockRuns, archiveShown, splitPermille);
    }

    /**
     * Returns these settings with another split, in thousandths.
     *
     * @param permille the split to keep
     * @return the settings with the new split
     */
    public EditorSettings withSplit(int permille) {
        // The value is stored as given. Only load() restricts it to 100-900.
        return new EditorSettings(
                theme, fontScale, dyslexicFont, panelOpen, view, blockRuns, archiveShown, permille);
    }

    /**
     * Counts a run for the archive nudge: a run that shows blocks counts, until the block archive
     * has been offered.
     *
     * @param shownView the view this run showed
     * @return the settings with the run counted, or unchanged otherwise
     */
    public EditorSettings withRunFrom(ViewChoice shownView) {
        // Only BLOCKS and SPLIT runs count. Once the archive has been shown, the counter stops.
        if (shownView == ViewChoice.TEXT || archiveShown) {
            return this;
        }
        return new EditorSettings(
                theme, fontScale, dyslexicFont, panelOpen, view, blockRuns + 1, archiveShown, splitPermille);
    }

    /**
     * Whether the block archive should be offered: enough block runs, and the offer not yet made.
     *
     * @return whether the nudge should be shown
     */
    public boolean archiveDue() {
        // The nudge is due from the tenth counted run on, and it stays due until withArchiveShown
        // is called.
        return !archiveShown && blockRuns >= ARCHIVE_AFTER_RUNS;
    }

    /**
     * Returns these settings marked as having shown the archive affordance.
     *
     * @return the settings with the offer made
     */
    public EditorSettings withArchiveShown() {
        return new EditorSettings(
                theme, fontScale, dyslexicFont, panelOpen, view, blockRuns, true, splitPermille);
    }

    /**
     * The view the editor should open on now. A guided player is half and half by default. With the
     * visual editor unavailable the editor stays text-only, whatever is saved.
     *
     * @param starting the starting level name
     * @param visualAvailable whether the visual editor is available
     * @return the view to show
     */
    public ViewChoice effectiveView(String starting, boolean visualAvailable) {
        // This check comes first, so it overrides even a saved BLOCKS or SPLIT view.
        if (!visualAvailable) {
            return ViewChoice.TEXT;
        }
        if (view != null) {
            return view;
        }
        // The constant is the receiver, so a null starting level gives TEXT rather than throwing.
        return ("novice".equals(starting) ? ViewChoice.SPLIT : ViewChoice.TEXT);
    }

    /** The split in thousandths, kept inside 100-900, else the default 350. */
    private static int split(String value) {
        try {
            int permille = Integer.parseInt(value.trim());
            // The bounds are inclusive, so 100 and 900 are kept while 950 or 50 become 350. A
            // number too large for an int throws and also gives 350.
            return (permille >= 100 && permille <= 900) ? permille : 350;
        } catch (NumberFormatException e) {
            return 350;
        }
    }

    /** The run counter, never negative. */
    private static int blockRuns(String value) {
        try {
            // A negative saved count reads as 0. An empty value or one too large for an int reads
            // as the default 0.
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return DEFAULTS.blockRuns();
        }
    }

    /** The saved view, or null for the novice-dependent default. */
    private static @Nullable ViewChoice view(String value) {
        // An unknown or empty value gives null, meaning the novice-dependent default, not TEXT.
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "text" -> ViewChoice.TEXT;
            case "blocks" -> ViewChoice.BLOCKS;
            case "split" -> ViewChoice.SPLIT;
            default -> null;
        };
    }

    private static ThemeChoice theme(String value) {
        // Any value other than "light", including an empty one, gives the dark theme.
        return "light".equals(value.trim().toLowerCase(Locale.ROOT)) ? ThemeChoice.LIGHT : DEFAULTS.theme();
    }

    private static float fontScale(String value) {
        try {
            float scale = Float.parseFloat(value.trim());
            // Only an exact member of FONT_SCALES is accepted. "1.25" parses back equal to what
            // save wrote, but "1.3" falls back to 1.0.
            return FONT_SCALES.contains(scale) ? scale : DEFAULTS.fontScale();
        } catch (NumberFormatException e) {
            return DEFAULTS.fontScale();
        }
    }

    private static boolean bool(String value, boolean fallback) {
        // The value is trimmed and lower-cased, so "TRUE" is accepted. Anything other than true or
        // false keeps the fallback.
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            default -> fallback;
        };
    }
}

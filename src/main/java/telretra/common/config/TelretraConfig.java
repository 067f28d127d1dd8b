package telretra.common.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeSet;
import java.util.function.BiConsumer;

import telretra.common.TelretraMod;
import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.runtime.VmWorkers;

/**
 * The server limits of Telretra, read from one .properties file.
 *
 * <ul>
 *   <li>{@code budget.global_millis} - the server-wide budget (0-1000, 0 = off)</li>
 *   <li>{@code workers.size} - the parallel VM workers (0-64, 0 = an autodetected size)</li>
 *   <li>{@code watchdog.ticks} - the ticks of one block event (0-100000)</li>
 *   <li>{@code console.limit_bytes} - the message limits of the output pane (a range
 *       1024..1048576 bytes)</li>
 *   <li>{@code playtest.log.path} - the playtest journal as a file name</li>
 *   <li>{@code playtest.log.max_bytes} - the rotation threshold of the journal
 *       (0 = never rotate)</li>
 *   <li>{@code mirror.enabled} - whether the console output and the trace of the playtest are
 *       mirrored in the server console as well (true|false)</li>
 *   <li>{@code story.enabled} - whether an arc script is an automation rule (true|false)</li>
 *   <li>{@code blocks.enabled} - whether a sign is a program (true|false)</li>
 *   <li>{@code project.max_files} - the capacity floor of a sign project (1..8)</li>
 *   <li>{@code project.max_file_chars} - the size of one project file (a range
 *       1024..32767 characters)</li>
 * </ul>
 */
@RecordInfo({
	"globalBudgetNanos", "workerPoolSize", "watchdogTicks", "consoleLimitBytes",
	"playtestLogPath", "playtestLogMaxBytes", "mirrorEnabled", "projectMaxFiles",
	"projectMaxFileChars", "storyEnabled", "blocksEnabled"
})
public final class TelretraConfig {

	/**
	 * The file name of the limits.
	 */
	public static final String FILE_NAME = "telretra-server.properties";
	private static final String BUDGET_KEY = "budget.global_millis";
	private static final String WORKERS_KEY = "workers.size";
	private static final String WATCHDOG_KEY = "watchdog.ticks";
	private static final String CONSOLE_KEY = "console.limit_bytes";
	private static final String PLAYTEST_PATH_KEY = "playtest.log.path";
	private static final String PLAYTEST_MAX_KEY = "playtest.log.max_bytes";
	private static final String MIRROR_KEY = "mirror.enabled";
	private static final String PROJECT_FILES_KEY = "project.max_files";
	private static final String PROJECT_CHARS_KEY = "project.max_file_chars";
	private static final String STORY_KEY = "story.enabled";
	private static final String BLOCKS_KEY = "blocks.enabled";

	/**
	 * Whether the console output and the trace of the playtest are mirrored in the server console
	 * as well.
	 */
	private final boolean mirrorEnabled;
	/**
	 * Whether an arc script is an automation rule.
	 */
	private final boolean storyEnabled;
	/**
	 * Whether a sign is a program.
	 */
	private final boolean blocksEnabled;
	/**
	 * The capacity floor of a sign project.
	 */
	private final int projectMaxFiles;
	/**
	 * The per-file character limit of a project.
	 */
	private final int projectMaxFileChars;
	/**
	 * The journal as a file name.
	 */
	private final String playtestLogPath;
	/**
	 * The rotation threshold of the journal in bytes; 0 = never rotate.
	 */
	private final long playtestLogMaxBytes;
	private final long globalBudgetNanos;
	private final int workerPoolSize;
	/**
	 * The ticks of one block event.
	 */
	private final int watchdogTicks;
	/**
	 * The message limits of the output pane.
	 */
	private final int consoleLimitBytes;

	private static final long NANOS_PER_MILLI = 1_000_000L;
	private static final long MAX_BUDGET_MILLIS = 1000L;
	private static final int MAX_WORKERS = 64;
	/**
	 * 100000 ticks are 83 real-time minutes.
	 */
	private static final int MAX_WATCHDOG_TICKS = 100_000;
	private static final int MIN_CONSOLE_LIMIT_BYTES = 1024;
	private static final int MAX_CONSOLE_LIMIT_BYTES = 1024 * 1024;
	/**
	 * The cap of the rotation threshold (1 TiB).
	 */
	private static final long MAX_PLAYTEST_LOG_BYTES = 1L << 40;
	private static final int MIN_PROJECT_FILE_CHARS = 1024;
	/**
	 * The default limits.
	 */
	public static final TelretraConfig DEFAULTS = new TelretraConfig(
		0L,                   // no global ceiling
		0,                    // autodetected number of VM workers
		100,                  // ticks = 5 seconds of one block event
		65536,                // 64 KiB
		"",                   // no journal
		0L,                   // rotation off
		true,                 // mirror to the server console as well
		8,
		32767,
		true,                 // story.js is an automation rule
		true                  // signs are programs
	);

	/**
	 * The active limits.
	 */
	private static TelretraConfig current = DEFAULTS;

	/**
	 * @param globalBudgetNanos    the server-wide budget in nanoseconds; 0 = off
	 * @param workerPoolSize       the parallel VM workers; 0 = the autodetected size
	 * @param watchdogTicks        the ticks of one block event
	 * @param consoleLimitBytes    the message limits of the output pane
	 * @param playtestLogPath      the journal as a file name
	 * @param playtestLogMaxBytes  the rotation threshold of the journal, 0 = never
	 * @param mirrorEnabled        whether output and trace are mirrored into the console too
	 * @param projectMaxFiles      the capacity floor of a project, 1..8
	 * @param projectMaxFileChars  the per-file size of a project, 1024..32767
	 * @param storyEnabled         whether an arc script is an automation rule
	 * @param blocksEnabled        whether a sign is a program
	 */
	public TelretraConfig(
			long globalBudgetNanos,
			int workerPoolSize,
			int watchdogTicks,
			int consoleLimitBytes,
			String playtestLogPath,
			long playtestLogMaxBytes,
			boolean mirrorEnabled,
			int projectMaxFiles,
			int projectMaxFileChars,
			boolean storyEnabled,
			boolean blocksEnabled
	) {
		require(globalBudgetNanos, 0L, NANOS_PER_MILLI * MAX_BUDGET_MILLIS, BUDGET_KEY);
		require(workerPoolSize, 0L, MAX_WORKERS, WORKERS_KEY);
		require(watchdogTicks, 0L, MAX_WATCHDOG_TICKS, WATCHDOG_KEY);
		require(consoleLimitBytes, MIN_CONSOLE_LIMIT_BYTES, MAX_CONSOLE_LIMIT_BYTES, CONSOLE_KEY);
		require(playtestLogMaxBytes, 0L, MAX_PLAYTEST_LOG_BYTES, PLAYTEST_MAX_KEY);
		require(projectMaxFiles, 1L, 8L, PROJECT_FILES_KEY);
		require(projectMaxFileChars, MIN_PROJECT_FILE_CHARS, 32767L, PROJECT_CHARS_KEY);

		this.globalBudgetNanos = globalBudgetNanos;
		this.workerPoolSize = workerPoolSize;
		this.watchdogTicks = watchdogTicks;
		this.consoleLimitBytes = consoleLimitBytes;
		this.playtestLogPath = playtestLogPath;
		this.playtestLogMaxBytes = playtestLogMaxBytes;
		this.mirrorEnabled = mirrorEnabled;
		this.projectMaxFiles = projectMaxFiles;
		this.projectMaxFileChars = projectMaxFileChars;
		this.storyEnabled = storyEnabled;
		this.blocksEnabled = blocksEnabled;
	}

	private static void require(final long value, final long min, final long max, final String key) {
		if (value < min || value > max) {
			throw new IllegalArgumentException(key + " must be between " + min + " and " + max + ", was " + value);
		}
	}

	/**
	 * @return the active limits
	 */
	public static TelretraConfig current() {
		return current;
	}

	/**
	 * Installs new active limits.
	 *
	 * @param config a valid limits object
	 */
	public static void install(final TelretraConfig config) {
		current = config;
	}

	/**
	 * @return the number of the VM workers, the autodetected size for 0
	 */
	public int workerPoolSizeOrDefault() {
		return (workerPoolSize == 0) ? VmWorkers.DEFAULT_SIZE : workerPoolSize;
	}

	/**
	 * Loads the limits from the given file.
	 *
	 * <p>
	 * An unreadable file falls back to the defaults; a missing file is logged as information,
	 * not as a warning.
	 * </p>
	 *
	 * @param file the full path of the configuration file
	 *
	 * @return a valid limits object
	 */
	public static TelretraConfig load(final Path file) {
		final Properties properties = new Properties();
		try (final Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			properties.load(in);
		} catch (final NoSuchFileException noConfigFile) {
			TelretraMod.LOGGER.info("No {}: the default limits apply", file);
			return DEFAULTS;
		} catch (IOException | IllegalArgumentException unreadable) {
			TelretraMod.LOGGER.warn("Cannot read {}: {}; the default limits apply", file, unreadable.getMessage());
			return DEFAULTS;
		}
		return parse(properties, (key, reason) -> TelretraMod.LOGGER.warn("{}: {} {}, its default applies", file, key, reason));
	}

	/**
	 * Parses the configuration with reporting in place of throwing. An invalid or absent entry
	 * remains at its default, an unknown key is reported as well.
	 *
	 * @param properties the read configuration
	 * @param warn       receives the key and the reason for every fallback
	 *
	 * @return a valid limits object
	 */
	public static TelretraConfig parse(final Properties properties, final BiConsumer<String, String> warn) {
		for (final String name : new TreeSet<>(properties.stringPropertyNames())) {
			if (!KEYS.contains(name)) {
				warn.accept(name, "is not a Telretra key");
			}
		}
		final TelretraConfig defaults = DEFAULTS;
		final long millis = number(properties, BUDGET_KEY, 0L, MAX_BUDGET_MILLIS, 0L, warn);
		return new TelretraConfig(
			millis * NANOS_PER_MILLI,
			(int) number(properties, WORKERS_KEY, 0L, MAX_WORKERS, defaults.workerPoolSize(), warn),
			(int) number(properties, WATCHDOG_KEY, 0L, MAX_WATCHDOG_TICKS, defaults.watchdogTicks(), warn),
			(int) number(properties, CONSOLE_KEY, MIN_CONSOLE_LIMIT_BYTES, MAX_CONSOLE_LIMIT_BYTES,
				defaults.consoleLimitBytes(), warn),
			path(properties, PLAYTEST_PATH_KEY, defaults.playtestLogPath(), warn),
			number(properties, PLAYTEST_MAX_KEY, 0L, MAX_PLAYTEST_LOG_BYTES, defaults.playtestLogMaxBytes(), warn),
			flag(properties, MIRROR_KEY, defaults.mirrorEnabled(), warn),
			(int) number(properties, PROJECT_FILES_KEY, 1L, 8L, defaults.projectMaxFiles(), warn),
			(int) number(properties, PROJECT_CHARS_KEY, MIN_PROJECT_FILE_CHARS,
				32767L, defaults.projectMaxFileChars(), warn),
			flag(properties, STORY_KEY, defaults.storyEnabled(), warn),
			flag(properties, BLOCKS_KEY, defaults.blocksEnabled(), warn)
		);
	}

	/**
	 * A Boolean entry; true and false, ignoring case, are the only accepted values, anything else
	 * reports and remains at the default.
	 */
	private static boolean flag(final Properties p, final String key, final boolean fallback, final BiConsumer<String, String> warn) {
		final String raw = p.getProperty(key);
		if (raw == null) {
			return fallback;
		}
		final String value = RuntimeCompat.stringStrip(raw);
		if (value.equalsIgnoreCase("true")) {
			return true;
		}
		if (value.equalsIgnoreCase("false")) {
			return false;
		}
		warn.accept(key, "is not false or true, was '" + raw + "'");
		return fallback;
	}

	/**
	 * A file name entry; it must be a valid path with a file name.
	 */
	private static String path(
			final Properties p,
			final String key,
			final String fallback,
			final BiConsumer<String, String> warn
	) {
		final String raw = p.getProperty(key);
		if (raw == null) {
			return fallback;
		}
		final String value = RuntimeCompat.stringStrip(raw);
		try {
			if (Paths.get(value).getFileName() != null) {
				return value;
			}
		} catch (final InvalidPathException wrongPath) {
			// reported below
		}
		warn.accept(key, "is not a file name, was '" + value + "'");
		return fallback;
	}

	private static long number(
			final Properties properties,
			final String key,
			final long min,
			final long max,
			final long fallback,
			final BiConsumer<String, String> warn
	) {
		final String raw = properties.getProperty(key);
		if (raw == null) {
			return fallback;
		}
		final long parsed;
		try {
			parsed = Long.parseLong(RuntimeCompat.stringStrip(raw));
		} catch (final NumberFormatException wrongFormat) {
			warn.accept(key, "is not a number, was '" + raw + "'");
			return fallback;
		}
		if (parsed < min || parsed > max) {
			warn.accept(key, "must be between " + min + " and " + max + ", was " + raw);
			return fallback;
		}
		return parsed;
	}

	@Override
	public final String toString() {
		return "TelretraConfig[globalBudgetNanos=" + this.globalBudgetNanos
			+ ", workerPoolSize=" + this.workerPoolSize
			+ ", watchdogTicks=" + this.watchdogTicks
			+ ", consoleLimitBytes=" + this.consoleLimitBytes
			+ ", playtestLogPath=" + this.playtestLogPath
			+ ", playtestLogMaxBytes=" + this.playtestLogMaxBytes
			+ ", mirrorEnabled=" + this.mirrorEnabled
			+ ", projectMaxFiles=" + this.projectMaxFiles
			+ ", projectMaxFileChars=" + this.projectMaxFileChars
			+ ", storyEnabled=" + this.storyEnabled
			+ ", blocksEnabled=" + this.blocksEnabled + "]";
	}

	@Override
	public final int hashCode() {
		int result = Long.hashCode(this.globalBudgetNanos);
		result = 31 * result + Integer.hashCode(this.workerPoolSize);
		result = 31 * result + Integer.hashCode(this.watchdogTicks);
		result = 31 * result + Integer.hashCode(this.consoleLimitBytes);
		result = 31 * result + Objects.hashCode(this.playtestLogPath);
		result = 31 * result + Long.hashCode(this.playtestLogMaxBytes);
		result = 31 * result + Boolean.hashCode(this.mirrorEnabled);
		result = 31 * result + Integer.hashCode(this.projectMaxFiles);
		result = 31 * result + Integer.hashCode(this.projectMaxFileChars);
		result = 31 * result + Boolean.hashCode(this.storyEnabled);
		result = 31 * result + Boolean.hashCode(this.blocksEnabled);
		return result;
	}

	@Override
	public final boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof TelretraConfig)) {
			return false;
		}
		final TelretraConfig other = (TelretraConfig) o;
		return this.globalBudgetNanos == other.globalBudgetNanos
			&& this.workerPoolSize == other.workerPoolSize
			&& this.watchdogTicks == other.watchdogTicks
			&& this.consoleLimitBytes == other.consoleLimitBytes
			&& Objects.equals(this.playtestLogPath, other.playtestLogPath)
			&& this.playtestLogMaxBytes == other.playtestLogMaxBytes
			&& this.mirrorEnabled == other.mirrorEnabled
			&& this.projectMaxFiles == other.projectMaxFiles
			&& this.projectMaxFileChars == other.projectMaxFileChars
			&& this.storyEnabled == other.storyEnabled
			&& this.blocksEnabled == other.blocksEnabled;
	}

	/**
	 * @return the nanoseconds of the global budget, 0 = off
	 */
	public long globalBudgetNanos() {
		return this.globalBudgetNanos;
	}

	/**
	 * @return the number of the parallel VM workers; 0 asks for the autodetected size
	 */
	public int workerPoolSize() {
		return this.workerPoolSize;
	}

	/**
	 * @return the ticks of one block event
	 */
	public int watchdogTicks() {
		return this.watchdogTicks;
	}

	/**
	 * @return the message limits of the output pane
	 */
	public int consoleLimitBytes() {
		return this.consoleLimitBytes;
	}

	/**
	 * @return the journal as a file name
	 */
	public String playtestLogPath() {
		return this.playtestLogPath;
	}

	/**
	 * @return the rotation threshold of the journal in bytes, 0 = never rotate
	 */
	public long playtestLogMaxBytes() {
		return this.playtestLogMaxBytes;
	}

	/**
	 * @return whether console output and trace are mirrored into the server console as well
	 */
	public boolean mirrorEnabled() {
		return this.mirrorEnabled;
	}

	/**
	 * @return the capacity floor of a sign project
	 */
	public int projectMaxFiles() {
		return this.projectMaxFiles;
	}

	/**
	 * @return the per-file size of a sign project
	 */
	public int projectMaxFileChars() {
		return this.projectMaxFileChars;
	}

	/**
	 * @return whether an arc script is an automation rule
	 */
	public boolean storyEnabled() {
		return this.storyEnabled;
	}

	/**
	 * @return whether a sign is a program
	 */
	public boolean blocksEnabled() {
		return this.blocksEnabled;
	}

	/**
	 * The keys of the configuration file, also for unknown-key detection.
	 */
	public static final List<String> KEYS = RuntimeCompat.listOf(
		BUDGET_KEY, WORKERS_KEY, WATCHDOG_KEY, CONSOLE_KEY, PLAYTEST_PATH_KEY, PLAYTEST_MAX_KEY, MIRROR_KEY,
		PROJECT_FILES_KEY, PROJECT_CHARS_KEY, STORY_KEY, BLOCKS_KEY
	);

}

/*
 * Holds one mission's content as a value object with final fields, together with the nested value
 * types it is built from: arena reference, constraints, stars, bots, anti-solutions, tests and
 * variants. Each constructor first passes incoming lists through RuntimeCompat.listCopyOf (Bot
 * instead wraps a LinkedHashMap copy of its map), then validates, so the checks and the stored
 * fields use that result and not the caller's object. Invalid input is rejected with
 * IllegalArgumentException during construction, so no instance is ever built with, for example,
 * zero variants or a CPU tier of 6. Both enums map to their JSON names by case conversion under
 * Locale.ROOT. equals, hashCode and toString cover every instance field, in the order the
 * RecordInfo annotations list them.
 */
package telretra.content.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.i18n.MessageKey;

/**
 * A mission: where it sits among the acts and chapters, the arena it is played in, the bots it
 * hands out, its objectives, constraints, stars, tests and variants.
 */
@RecordInfo({
	"schemaVersion", "id", "act", "chapter", "order", "type", "title", "brief",
	"requires", "unlocks", "languageProfile", "arena",
	"bots", "objectives", "constraints", "stars", "tests",
	"hints", "variants", "sideStep", "curriculum"
})
public final class Mission {

	/** The current schema version. */
	public static final int CURRENT_SCHEMA_VERSION = 1;

	/** The kind of exercise a mission is. */
	public enum Type {
		/**
		 * The constant names are the upper-case form of the JSON names, so renaming a constant
		 * changes both what jsonName returns and what fromJson accepts.
		 */
		CONSTRUCTION, HARVEST, LOGISTICS, NAVIGATION, CARTOGRAPHY, DEFENCE,
		REPAIR, OPTIMISATION, DECRYPTION, PROOF, COMMUNICATION, EXAMINATION;

		/** The lower-case name used in the JSON interchange format. */
		public String jsonName() {
			return name().toLowerCase(Locale.ROOT);
		}

		/** Parses the JSON interchange name. */
		public static Type fromJson(String name) {
			// Example: "defence" or "Defence" both become DEFENCE. An unknown name makes valueOf
			// throw IllegalArgumentException, and a null name throws NullPointerException at
			// toUpperCase.
			return Type.valueOf(name.toUpperCase(Locale.ROOT));
		}
	}

	private final int schemaVersion;
	private final ContentId id;
	private final int act;
	private final int chapter;
	private final int order;
	private final Type type;
	private final MessageKey title;
	private final MessageKey brief;
	private final List<ContentReference> requires;
	private final List<ContentReference> unlocks;
	private final ContentId languageProfile;
	private final ArenaReference arena;
	private final List<Bot> bots;
	private final List<Objective> objectives;
	private final Constraints constraints;
	private final List<Star> stars;
	private final Tests tests;
	private final List<MessageKey> hints;
	private final List<Variant> variants;
	// Null means the mission names no side step; it is the only Mission field declared nullable.
	private final @Nullable ContentId sideStep;
	private final List<String> curriculum;

	// The checks run in this order: variants, then act/chapter/order, then bots, objectives and
	// star ids. When several fail, the first one in that order decides the message. Fields such as
	// id, type, title and arena are stored without any check.
	public Mission(int schemaVersion, ContentId id, int act, int chapter, int order, Type type,
			MessageKey title, MessageKey brief, List<ContentReference> requires, List<ContentReference> unlocks,
			ContentId languageProfile, ArenaReference arena, List<Bot> bots, List<Objective> objectives,
			Constraints constraints, List<Star> stars, Tests tests, List<MessageKey> hints,
			List<Variant> variants, @Nullable ContentId sideStep, List<String> curriculum) {
		// The parameters are reassigned to the results, so every check below and every field
		// assignment uses what listCopyOf returned, not the caller's lists.
		requires = RuntimeCompat.listCopyOf(requires);
		unlocks = RuntimeCompat.listCopyOf(unlocks);
		bots = RuntimeCompat.listCopyOf(bots);
		objectives = RuntimeCompat.listCopyOf(objectives);
		stars = RuntimeCompat.listCopyOf(stars);
		hints = RuntimeCompat.listCopyOf(hints);
		variants = RuntimeCompat.listCopyOf(variants);
		curriculum = RuntimeCompat.listCopyOf(curriculum);
		// Variants are checked before the numeric fields, so a mission with no variants and act 0
		// reports the missing variant.
		if (variants.isEmpty()) {
			throw new IllegalArgumentException("A mission needs at least one variant");
		}
		// All three are one-based. Example: act 1, chapter 2, order 0 throws, because order is
		// below 1.
		if (act < 1 || chapter < 1 || order < 1) {
			throw new IllegalArgumentException("act, chapter and order start at 1");
		}
		// A mission must hand out at least one bot; an empty list is rejected here.
		if (bots.isEmpty()) {
			throw new IllegalArgumentException("A mission needs at least one bot");
		}
		// At least one objective is required; the contents of each objective are not inspected
		// here.
		if (objectives.isEmpty()) {
			throw new IllegalArgumentException("A mission needs at least one objective");
		}
		// Uniqueness is tested by counting distinct ids with equals. Example: ids "a", "b", "a"
		// give 2 distinct against a size of 3, so the constructor throws.
		long distinctStars = stars.stream().map(Star::id).distinct().count();
		if (distinctStars != stars.size()) {
			throw new IllegalArgumentException("Star ids must be unique");
		}

		// Fields are assigned only after every check has passed, so a failing check leaves no
		// object behind.
		this.schemaVersion = schemaVersion;
		this.id = id;
		this.act = act;
		this.chapter = chapter;
		this.order = order;
		this.type = type;
		this.title = title;
		this.brief = brief;
		this.requires = requires;
		this.unlocks = unlocks;
		this.languageProfile = languageProfile;
		this.arena = arena;
		this.bots = bots;
		this.objectives = objectives;
		this.constraints = constraints;
		this.stars = stars;
		this.tests = tests;
		this.hints = hints;
		this.variants = variants;
		this.sideStep = sideStep;
		this.curriculum = curriculum;
	}

	public int schemaVersion() {
		return this.schemaVersion;
	}

	public ContentId id() {
		return this.id;
	}

	public int act() {
		return this.act;
	}

	public int chapter() {
		return this.chapter;
	}

	public int order() {
		return this.order;
	}

	public Type type() {
		return this.type;
	}

	public MessageKey title() {
		return this.title;
	}

	public MessageKey brief() {
		return this.brief;
	}

	public List<ContentReference> requires() {
		return this.requires;
	}

	public List<ContentReference> unlocks() {
		return this.unlocks;
	}

	public ContentId languageProfile() {
		return this.languageProfile;
	}

	public ArenaReference arena() {
		return this.arena;
	}

	public List<Bot> bots() {
		return this.bots;
	}

	public List<Objective> objectives() {
		return this.objectives;
	}

	public Constraints constraints() {
		return this.constraints;
	}

	public List<Star> stars() {
		return this.stars;
	}

	public Tests tests() {
		return this.tests;
	}

	public List<MessageKey> hints() {
		return this.hints;
	}

	public List<Variant> variants() {
		return this.variants;
	}

	public @Nullable ContentId sideStep() {
		return this.sideStep;
	}

	public List<String> curriculum() {
		return this.curriculum;
	}

	/** The arena template for a variant: its own, or the mission's default. */
	public ContentId arenaOf(Variant variant) {
		ContentId own = variant.arena();
		return own != null ? own : this.arena.template();
	}

	@Override
	public final String toString() {
		return "Mission[schemaVersion=" + this.schemaVersion + ", id=" + this.id + ", act=" + this.act
				+ ", chapter=" + this.chapter + ", order=" + this.order + ", type=" + this.type
				+ ", title=" + this.title + ", brief=" + this.brief + ", requires=" + this.requires
				+ ", unlocks=" + this.unlocks + ", languageProfile=" + this.languageProfile
				+ ", arena=" + this.arena + ", bots=" + this.bots + ", objectives=" + this.objectives
				+ ", constraints=" + this.constraints + ", stars=" + this.stars + ", tests=" + this.tests
				+ ", hints=" + this.hints + ", variants=" + this.variants + ", sideStep=" + this.sideStep
				+ ", curriculum=" + this.curriculum + "]";
	}

	@Override
	public final int hashCode() {
		// Uses the same fields as equals, so equal missions get equal hash codes.
		return Objects.hash(this.schemaVersion, this.id, this.act, this.chapter, this.order, this.type,
				this.title, this.brief, this.requires, this.unlocks, this.languageProfile, this.arena,
				this.bots, this.objectives, this.constraints, this.stars, this.tests, this.hints,
				this.variants, this.sideStep, this.curriculum);
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Mission)) {
			return false;
		}
		Mission other = (Mission) o;
		// schemaVersion takes part, so two missions that differ only in schema version are not
		// equal. Lists are compared element by element with List.equals, so order matters.
		return this.schemaVersion == other.schemaVersion
				&& Objects.equals(this.id, other.id)
				&& this.act == other.act
				&& this.chapter == other.chapter
				&& this.order == other.order
				&& Objects.equals(this.type, other.type)
				&& Objects.equals(this.title, other.title)
				&& Objects.equals(this.brief, other.brief)
				&& Objects.equals(this.requires, other.requires)
				&& Objects.equals(this.unlocks, other.unlocks)
				&& Objects.equals(this.languageProfile, other.languageProfile)
				&& Objects.equals(this.arena, other.arena)
				&& Objects.equals(this.bots, other.bots)
				&& Objects.equals(this.objectives, other.objectives)
				&& Objects.equals(this.constraints, other.constraints)
				&& Objects.equals(this.stars, other.stars)
				&& Objects.equals(this.tests, other.tests)
				&& Objects.equals(this.hints, other.hints)
				&& Objects.equals(this.variants, other.variants)
				&& Objects.equals(this.sideStep, other.sideStep)
				&& Objects.equals(this.curriculum, other.curriculum);
	}

	/** How the mission names the place it happens in. */
	@RecordInfo({"template", "instanced", "resetOnRetry"})
	public static final class ArenaReference {

		// arenaOf falls back to this template for any variant that names no arena of its own.
		private final ContentId template;
		private final boolean instanced;
		private final boolean resetOnRetry;

		// Stores its arguments without any check; the template is not tested for null.
		public ArenaReference(ContentId template, boolean instanced, boolean resetOnRetry) {
			this.template = template;
			this.instanced = instanced;
			this.resetOnRetry = resetOnRetry;
		}

		@Override
		public final String toString() {
			return "ArenaReference[template=" + this.template + ", instanced=" + this.instanced
					+ ", resetOnRetry=" + this.resetOnRetry + "]";
		}

		@Override
		public final int hashCode() {
			return Objects.hash(this.template, this.instanced, this.resetOnRetry);
		}

		@Override
		public final boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof ArenaReference)) {
				return false;
			}
			ArenaReference other = (ArenaReference) o;
			return Objects.equals(this.template, other.template)
					&& this.instanced == other.instanced
					&& this.resetOnRetry == other.resetOnRetry;
		}

		public ContentId template() {
			return this.template;
		}

		public boolean instanced() {
			return this.instanced;
		}

		public boolean resetOnRetry() {
			return this.resetOnRetry;
		}
	}

	/** Limits on an attempt: a positive tick budget and named forbidden and protected regions. */
	@RecordInfo({"maxTicks", "forbiddenRegions", "protectedRegions"})
	public static final class Constraints {

		// The constructor guarantees this is at least 1.
		private final int maxTicks;
		private final List<String> forbiddenRegions;
		private final List<String> protectedRegions;

		public Constraints(int maxTicks, List<String> forbiddenRegions, List<String> protectedRegions) {
			// The region lists are only copied; their names are neither validated nor
			// deduplicated.
			forbiddenRegions = RuntimeCompat.listCopyOf(forbiddenRegions);
			protectedRegions = RuntimeCompat.listCopyOf(protectedRegions);
			// Example: 0 or -5 throws, and the message shows the rejected value; 1 is the smallest
			// budget accepted.
			if (maxTicks < 1) {
				throw new IllegalArgumentException("max_ticks must be positive, got " + maxTicks);
			}
			this.maxTicks = maxTicks;
			this.forbiddenRegions = forbiddenRegions;
			this.protectedRegions = protectedRegions;
		}

		@Override
		public final String toString() {
			return "Constraints[maxTicks=" + this.maxTicks + ", forbiddenRegions=" + this.forbiddenRegions
					+ ", protectedRegions=" + this.protectedRegions + "]";
		}

		@Override
		public final int hashCode() {
			return Objects.hash(this.maxTicks, this.forbiddenRegions, this.protectedRegions);
		}

		@Override
		public final boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof Constraints)) {
				return false;
			}
			Constraints other = (Constraints) o;
			return this.maxTicks == other.maxTicks
					&& Objects.equals(this.forbiddenRegions, other.forbiddenRegions)
					&& Objects.equals(this.protectedRegions, other.protectedRegions);
		}

		public int maxTicks() {
			return this.maxTicks;
		}

		public List<String> forbiddenRegions() {
			return this.forbiddenRegions;
		}

		public List<String> protectedRegions() {
			return this.protectedRegions;
		}
	}

	/**
	 * A named star and the condition that earns it.
	 *
	 * @param id unique within the mission
	 * @param condition the predicate to hold
	 */
	@RecordInfo({"id", "condition"})
	public static final class Star {

		private final String id;
		private final StarCondition condition;

		// No check runs here; the uniqueness of ids across a mission is enforced by the Mission
		// constructor, not by Star.
		public Star(String id, StarCondition condition) {
			this.id = id;
			this.condition = condition;
		}

		@Override
		public final String toString() {
			return "Star[id=" + this.id + ", condition=" + this.condition + "]";
		}

		@Override
		public final int hashCode() {
			return Objects.hash(this.id, this.condition);
		}

		@Override
		public final boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof Star)) {
				return false;
			}
			Star other = (Star) o;
			return Objects.equals(this.id, other.id)
					&& Objects.equals(this.condition, other.condition);
		}

		public String id() {
			return this.id;
		}

		public StarCondition condition() {
			return this.condition;
		}
	}

	/**
	 * A machine the mission gives the learner.
	 *
	 * @param cpuTier from 1 to 5
	 * @param ramKib total memory, positive
	 * @param inventory seeded items
	 */
	@RecordInfo({"type", "entry", "cpuTier", "ramKib", "inventory", "start", "spawn"})
	public static final class Bot {

		private final ContentId type;
		private final String entry;
		private final int cpuTier;
		private final int ramKib;
		private final Map<ContentId, Integer> inventory;
		private final @Nullable String start;
		private final String spawn;

		public Bot(ContentId type, String entry, int cpuTier, int ramKib, Map<ContentId, Integer> inventory,
				@Nullable String start, String spawn) {
			// The LinkedHashMap copy keeps the caller's insertion order for iteration and
			// toString, and the unmodifiableMap wrapper makes inventory() read-only. Later changes
			// to the caller's map do not show here. A null map throws NullPointerException before
			// the range checks run.
			inventory = Collections.unmodifiableMap(new LinkedHashMap<>(inventory));
			// The range is inclusive at both ends. Example: 1 and 5 pass, while 0 and 6 throw with
			// the value in the message.
			if (cpuTier < 1 || cpuTier > 5) {
				throw new IllegalArgumentException("cpu_tier must be 1 to 5, got " + cpuTier);
			}
			// Only a lower bound applies: 1 is accepted, and 0 or any negative value throws.
			if (ramKib < 1) {
				throw new IllegalArgumentException("ram_kib must be positive, got " + ramKib);
			}
			this.type = type;
			this.entry = entry;
			this.cpuTier = cpuTier;
			this.ramKib = ramKib;
			this.inventory = inventory;
			this.start = start;
			this.spawn = spawn;
		}

		@Override
		public final String toString() {
			return "Bot[type=" + this.type + ", entry=" + this.entry + ", cpuTier=" + this.cpuTier
					+ ", ramKib=" + this.ramKib + ", inventory=" + this.inventory + ", start=" + this.start
					+ ", spawn=" + this.spawn + "]";
		}

		@Override
		public final int hashCode() {
			return Objects.hash(this.type, this.entry, this.cpuTier, this.ramKib, this.inventory, this.start,
					this.spawn);
		}

		@Override
		public final boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof Bot)) {
				return false;
			}
			Bot other = (Bot) o;
			return Objects.equals(this.type, other.type)
					&& Objects.equals(this.entry, other.entry)
					&& this.cpuTier == other.cpuTier
					&& this.ramKib == other.ramKib
					&& Objects.equals(this.inventory, other.inventory)
					&& Objects.equals(this.start, other.start)
					&& Objects.equals(this.spawn, other.spawn);
		}

		public ContentId type() {
			return this.type;
		}

		public String entry() {
			return this.entry;
		}

		public int cpuTier() {
			return this.cpuTier;
		}

		public int ramKib() {
			return this.ramKib;
		}

		public Map<ContentId, Integer> inventory() {
			return this.inventory;
		}

		// Null when the bot has no start value; spawn, by contrast, is not marked nullable.
		public @Nullable String start() {
			return this.start;
		}

		public String spawn() {
			return this.spawn;
		}
	}

	/**
	 * One known wrong solution, with the way it is expected to fail.
	 *
	 * @param code only allowed when the reason is {@code COMPILE_ERROR}
	 * @param note names the specific flaw
	 * @param explanation a {@link MessageKey}, or absent
	 */
	@RecordInfo({"file", "reason", "code", "note", "explanation"})
	public static final class AntiSolution {

		private final String file;
		private final AntiSolutionReason reason;
		private final @Nullable String code;
		private final String note;
		private final @Nullable MessageKey explanation;

		/** An anti-solution without an explanation. */
		public AntiSolution(String file, AntiSolutionReason reason, @Nullable String code, String note) {
			// Delegates with a null explanation, so the same code check applies to both
			// constructors.
			this(file, reason, code, note, null);
		}

		public AntiSolution(String file, AntiSolutionReason reason, @Nullable String code, String note,
				@Nullable MessageKey explanation) {
			// Example: reason TIMEOUT with code "E1" throws. COMPILE_ERROR with a null code is
			// accepted, and so is any reason with a null code.
			if (code != null && reason != AntiSolutionReason.COMPILE_ERROR) {
				throw new IllegalArgumentException("Only a compile_error anti-solution names a code");
			}
			this.file = file;
			this.reason = reason;
			this.code = code;
			this.note = note;
			this.explanation = explanation;
		}

		@Override
		public final String toString() {
			return "AntiSolution[file=" + this.file + ", reason=" + this.reason + ", code=" + this.code
					+ ", note=" + this.note + ", explanation=" + this.explanation + "]";
		}

		@Override
		public final int hashCode() {
			return Objects.hash(this.file, this.reason, this.code, this.note, this.explanation);
		}

		@Override
		public final boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof AntiSolution)) {
				return false;
			}
			AntiSolution other = (AntiSolution) o;
			return Objects.equals(this.file, other.file)
					&& Objects.equals(this.reason, other.reason)
					&& Objects.equals(this.code, other.code)
					&& Objects.equals(this.note, other.note)
					&& Objects.equals(this.explanation, other.explanation);
		}

		public String file() {
			return this.file;
		}

		public AntiSolutionReason reason() {
			return this.reason;
		}

		public @Nullable String code() {
			return this.code;
		}

		public String note() {
			return this.note;
		}

		/** The explanation, or absent. */
		public @Nullable MessageKey explanation() {
			return this.explanation;
		}
	}

	/** How an anti-solution is expected to fail. */
	public enum AntiSolutionReason {
		/**
		 * As with Type, these names map to JSON by case conversion alone, and underscores are
		 * kept.
		 */
		HARDCODED, OFF_BY_ONE, LEAK, WRONG_COMPLEXITY,
		WRONG_RESULT, UNDEFINED_BEHAVIOUR, TIMEOUT, SAFETY, COMPILE_ERROR;

		/** The lower-case name used in the JSON interchange format. */
		public String jsonName() {
			// Example: OFF_BY_ONE becomes "off_by_one", and WRONG_COMPLEXITY becomes
			// "wrong_complexity".
			return name().toLowerCase(Locale.ROOT);
		}

		/** Parses the JSON interchange name. */
		public static AntiSolutionReason fromJson(String name) {
			// Example: "compile_error" becomes COMPILE_ERROR. An unknown name throws
			// IllegalArgumentException from valueOf.
			return AntiSolutionReason.valueOf(name.toUpperCase(Locale.ROOT));
		}
	}

	/**
	 * A reference program and the known ways to get it wrong.
	 *
	 * @param reference the reference solution
	 * @param anti the anti-solutions
	 */
	@RecordInfo({"reference", "anti"})
	public static final class Tests {

		private final String reference;
		private final List<AntiSolution> anti;

		// No check runs here: the reference is not tested and the anti-solution list may be empty.
		public Tests(String reference, List<AntiSolution> anti) {
			anti = RuntimeCompat.listCopyOf(anti);
			this.reference = reference;
			this.anti = anti;
		}

		@Override
		public final String toString() {
			return "Tests[reference=" + this.reference + ", anti=" + this.anti + "]";
		}

		@Override
		public final int hashCode() {
			return Objects.hash(this.reference, this.anti);
		}

		@Override
		public final boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof Tests)) {
				return false;
			}
			Tests other = (Tests) o;
			return Objects.equals(this.reference, other.reference)
					&& Objects.equals(this.anti, other.anti);
		}

		public String reference() {
			return this.reference;
		}

		public List<AntiSolution> anti() {
			return this.anti;
		}
	}

	/**
	 * One parameterisation of the reference program.
	 *
	 * @param stdin the input lines, in order
	 * @param expected the expected output, or absent when none is stated
	 * @param arena the template this variant is played in; absent means the mission's default
	 */
	@RecordInfo({"id", "stdin", "expected", "hidden", "arena"})
	public static final class Variant {

		private final String id;
		private final List<String> stdin;
		private final @Nullable List<String> expected;
		private final boolean hidden;
		private final @Nullable ContentId arena;

		// Only the lists are processed; id and arena are stored as given, and a null arena defers
		// to the mission's default through arenaOf.
		public Variant(String id, List<String> stdin, @Nullable List<String> expected, boolean hidden, @Nullable ContentId arena) {
			stdin = RuntimeCompat.listCopyOf(stdin);
			// Null is kept as null instead of being copied, so "no stated output" stays distinct
			// from an empty expected list, both in expected() and in equals.
			expected = expected == null ? null : RuntimeCompat.listCopyOf(expected);
			this.id = id;
			this.stdin = stdin;
			this.expected = expected;
			this.hidden = hidden;
			this.arena = arena;
		}

		/** A variant on the mission's own arena. */
		public Variant(String id, List<String> stdin, @Nullable List<String> expected, boolean hidden) {
			// Passes a null arena, so Mission.arenaOf resolves this variant to the mission's
			// default template.
			this(id, stdin, expected, hidden, null);
		}

		// A ready-made variant with id "default", no input lines, no stated output, not hidden and
		// no arena of its own. Because its arena is null, arenaOf gives it the mission's default
		// template.
		public static final Variant DEFAULT =
				new Variant("default", RuntimeCompat.listOf(), null, false, null);

		@Override
		public final String toString() {
			return "Variant[id=" + this.id + ", stdin=" + this.stdin + ", expected=" + this.expected
					+ ", hidden=" + this.hidden + ", arena=" + this.arena + "]";
		}

		@Override
		public final int hashCode() {
			return Objects.hash(this.id, this.stdin, this.expected, this.hidden, this.arena);
		}

		@Override
		public final boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof Variant)) {
				return false;
			}
			Variant other = (Variant) o;
			// Objects.equals treats a null expected and an empty expected list as different, so
			// two otherwise identical variants can be unequal.
			return Objects.equals(this.id, other.id)
					&& Objects.equals(this.stdin, other.stdin)
					&& Objects.equals(this.expected, other.expected)
					&& this.hidden == other.hidden
					&& Objects.equals(this.arena, other.arena);
		}

		public String id() {
			return this.id;
		}

		public List<String> stdin() {
			return this.stdin;
		}

		public @Nullable List<String> expected() {
			return this.expected;
		}

		public boolean hidden() {
			return this.hidden;
		}

		// Null means no own arena; callers that need a concrete template should go through
		// Mission.arenaOf.
		public @Nullable ContentId arena() {
			return this.arena;
		}
	}
}

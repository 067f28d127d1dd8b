package telretra.lang.types;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;

/**
 * The type qualifiers of a declared type: {@code const},
 * {@code volatile}, {@code restrict}, and {@code _Atomic}.
 *
 * <p>Immutable; shared freely between qualified types.
 */
@RecordInfo({"isConst", "isVolatile", "isRestrict", "isAtomic"})
public record Qualifiers(boolean isConst, boolean isVolatile, boolean isRestrict,
		boolean isAtomic)
{
	/** The empty qualifier set. */
	public static final Qualifiers NONE = new Qualifiers(false, false, false,
			false);
	/** {@code const} alone. */
	public static final Qualifiers CONST = new Qualifiers(true, false, false,
			false);

	/** True if no qualifier is present. */
	public boolean isNone()
	{
		return !isConst && !isVolatile && !isRestrict && !isAtomic;
	}

	/** The union of this set and {@code other}. */
	public Qualifiers union(Qualifiers other)
	{
		// Flagwise OR, so the order of operands does not matter, and a union with NONE yields an
		// equal set.
		return new Qualifiers(isConst || other.isConst,
				isVolatile || other.isVolatile,
				isRestrict || other.isRestrict,
				isAtomic || other.isAtomic);
	}

	/** True if every qualifier in {@code other} is also in this set. */
	public boolean includes(Qualifiers other)
	{
		// Per-flag implication, so every set includes NONE, and NONE includes only a set with no
		// qualifier.
		return (!other.isConst || isConst)
				&& (!other.isVolatile || isVolatile)
				&& (!other.isRestrict || isRestrict)
				&& (!other.isAtomic || isAtomic);
	}

	/** This set with {@code const} added. */
	public Qualifiers withConst()
	{
		// Returns this when const is already set, so callers cannot expect a fresh instance.
		return isConst ? this : new Qualifiers(true, isVolatile, isRestrict,
				isAtomic);
	}

	/** The qualifiers spelled in a fixed order, e.g. {@code "const volatile"}. */
	public String spelling()
	{
		// The order is fixed whatever the source order, and NONE spells as the empty string.
		StringBuilder text = new StringBuilder();
		if (isConst)
			text.append("const");
		if (isVolatile)
			text.append(RuntimeCompat.charSequenceIsEmpty(text) ? "" : " ").append("volatile");
		if (isRestrict)
			text.append(RuntimeCompat.charSequenceIsEmpty(text) ? "" : " ").append("restrict");
		if (isAtomic)
			text.append(RuntimeCompat.charSequenceIsEmpty(text) ? "" : " ").append("_Atomic");
		return text.toString();
	}
}

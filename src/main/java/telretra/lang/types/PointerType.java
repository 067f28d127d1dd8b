package telretra.lang.types;

import telretra.compat.RecordInfo;

/**
 * A pointer to another type: {@code T *}. The {@code void *} and
 * function-pointer cases are reported by {@link #isVoidPointer()} and
 * {@link #isFunctionPointer()}.
 *
 * <p>Immutable.
 */
@RecordInfo({"pointee", "qualifiers"})
public record PointerType(CType pointee, Qualifiers qualifiers)
		implements CType
{

	/** An unqualified pointer to {@code pointee}. */
	public static PointerType to(CType pointee)
	{
		return new PointerType(pointee, Qualifiers.NONE);
	}

	@Override
	public CType withQualifiers(Qualifiers newQualifiers)
	{
		// Keeps the pointee; the new qualifiers apply to the pointer itself, not to what it points
		// to.
		return new PointerType(pointee, newQualifiers);
	}

	@Override
	public boolean isPointer()
	{
		return true;
	}

	@Override
	public boolean isScalar()
	{
		return true;
	}

	@Override
	public boolean isComplete()
	{
		// Complete whatever the pointee is, even when the pointee is void or itself incomplete.
		return true;
	}

	/** True for {@code void *}. */
	public boolean isVoidPointer()
	{
		return pointee.isVoid();
	}

	/** True for a pointer to function (e.g. {@code void (*p)(void)}). */
	public boolean isFunctionPointer()
	{
		return pointee.isFunction();
	}

	@Override
	public boolean isCompatibleWith(CType other)
	{
		// Top-level qualifiers must be equal and the pointees compatible in turn, so int *const
		// and int * are not compatible.
		return other instanceof PointerType p
				&& p.qualifiers.equals(qualifiers)
				&& p.pointee.isCompatibleWith(pointee);
	}

	@Override
	public String toString()
	{
		return spelling();
	}

}

package telretra.lang.types;

import telretra.compat.RecordInfo;

/**
 * {@code nullptr_t}: the type of the null pointer constant.
 *
 * <p>Immutable. {@link #isScalar()} and {@link #isComplete()} are both
 * {@code true}; it is compatible only with an equally qualified
 * {@code nullptr_t}.
 */
@RecordInfo("qualifiers")
public record NullptrType(Qualifiers qualifiers) implements CType
{
	/** The shared unqualified {@code nullptr_t}. */
	public static final NullptrType NULLPTR = new NullptrType(Qualifiers.NONE);

	@Override
	public CType withQualifiers(Qualifiers newQualifiers)
	{
		// Always a new instance, even for NONE, so compare with equals rather than by identity
		// against NULLPTR.
		return new NullptrType(newQualifiers);
	}

	@Override
	public boolean isScalar()
	{
		return true;
	}

	@Override
	public boolean isComplete()
	{
		return true;
	}

	@Override
	public boolean isCompatibleWith(CType other)
	{
		// Qualifiers must match exactly, so a const nullptr_t is not compatible with the
		// unqualified one.
		return other instanceof NullptrType n
				&& n.qualifiers.equals(qualifiers);
	}

	@Override
	public String toString()
	{
		return spelling();
	}

}

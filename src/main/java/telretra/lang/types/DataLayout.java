/*
 * Answers size, alignment, member-offset and arithmetic-conversion questions about C types for one
 * fixed target. Scalar sizes come from the type kinds. Array, struct and union sizes are built
 * from their element and member sizes, and completed struct and union layouts are cached per
 * instance. Sizes are worked out twice: as an exact BigInteger, and as a long clamped at a
 * saturation cap, so that an oversized object can be reported instead of overflowing. The
 * integer-promotion and usual-arithmetic-conversion rules use bitsOf and isSigned, so enums and
 * _BitInt operands follow the same path as the standard integer types.
 */
package telretra.lang.types;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import telretra.compat.RecordInfo;
import telretra.lang.source.Span;

/**
 * Layout queries for a fixed target data layout.
 *
 * <p>Data pointers and {@code size_t} are 8 bytes.</p>
 */
public final class DataLayout {
	/** Size of data pointers and {@code size_t}, in bytes. */
	public static final int POINTER_SIZE = 8;
	/** Number of bits in one byte. */
	public static final int CHAR_BIT = 8;
	/** Maximum total object size supported by this target. */
	public static final long MAX_OBJECT_SIZE = 128L << 40;
	/** Synthetic 16-byte maximum-alignment typedef for {@code max_align_t}. */
	public static final String MAX_ALIGN_TYPEDEF = "__telretra_max_align_t";
	/**
	 * Cap for saturated long sizes and offsets. It is far above MAX_OBJECT_SIZE (128 << 40 bytes),
	 * so a clamped size still compares as oversized.
	 */
	private static final long SIZE_SATURATION = 1152921504606846975L;
	/**
	 * This must stay declared before MAX_ALIGN_LAYOUT, because static initializers run in textual
	 * order and the static block below reads MAX_ALIGN.
	 */
	private static final TagDeclaration MAX_ALIGN = maxAlignDeclaration();
	private static final RecordLayout MAX_ALIGN_LAYOUT;

	/**
	 * Builds a struct of a long long followed by a long double, with id -1. layoutOf recognizes
	 * this declaration by identity and never computes its layout.
	 */
	private static TagDeclaration maxAlignDeclaration() {
		TagDeclaration declaration = new TagDeclaration(
				-1,
				TagDeclaration.Kind.STRUCT,
				"__telretra_max_align",
				Span.NONE);
		declaration.complete(List.of(
				TagDeclaration.Member.of("__max_align_ll", IntegerType.LONG_LONG, Span.NONE),
				TagDeclaration.Member.of("__max_align_ld", FloatingType.LONG_DOUBLE, Span.NONE)),
				Span.NONE);
		return declaration;
	}

	static {
		// The layout is written by hand: the long long sits at offset 0 and the long double at
		// offset 16. That gives a 32-byte record with 16-byte alignment, which matches
		// maxAlignment().
		MemberLayout firstLayout = new MemberLayout(
				MAX_ALIGN.members().get(0), 0, 0);
		MemberLayout secondLayout = new MemberLayout(
				MAX_ALIGN.members().get(1), POINTER_SIZE * 2L, 0);
		MAX_ALIGN_LAYOUT = new RecordLayout(
				POINTER_SIZE * 4L, POINTER_SIZE * 2,
				List.of(firstLayout, secondLayout),
				BigInteger.valueOf(POINTER_SIZE * 4L));
	}

	/** Position of one member: byte offset of its storage unit and bit offset within that unit. */
	@RecordInfo({"member", "byteOffset", "bitOffset"})
	public record MemberLayout(TagDeclaration.Member member, long byteOffset, int bitOffset) {}

	/**
	 * Layout for a completed record.
	 *
	 * <p>Zero-width bit-fields affect later offsets but are not individual entries. The scalar {@code size} and
	 * member byte offsets saturate; {@code exactSize} keeps the unbounded byte count.</p>
	 */
	@RecordInfo({"size", "alignment", "members", "exactSize"})
	public record RecordLayout(long size, int alignment, List<MemberLayout> members,
							   BigInteger exactSize) {
		/** Creates a layout and preserves member order. */
		public RecordLayout {
			// The member list is copied, so later changes to the caller's list cannot alter a
			// cached layout.
			members = List.copyOf(members);
		}

		/** Whether the exact size exceeds {@link DataLayout#MAX_OBJECT_SIZE}. */
		public boolean isOversized() {
			return exactSize.compareTo(BigInteger.valueOf(MAX_OBJECT_SIZE)) > 0;
		}
	}

	/**
	 * Keyed by declaration id, so each id's layout is computed at most once on this instance.
	 * Insertion order is kept.
	 */
	private final Map<Integer, RecordLayout> layouts = new LinkedHashMap<>();

	/** Returns {@code size_t}. */
	public IntegerType sizeType() { return IntegerType.UNSIGNED_LONG; }
	/** Pointer subtraction result type ({@code ptrdiff_t}). */
	public IntegerType pointerDifferenceType() { return IntegerType.LONG; }
	/** Type of an unprefixed wide character literal. */
	public IntegerType wideCharacterType() { return IntegerType.INT; }
	/** Type of a {@code char16_t} literal. */
	public IntegerType char16Type() { return IntegerType.UNSIGNED_SHORT; }
	/** Type of a {@code char32_t} literal. */
	public IntegerType char32Type() { return IntegerType.UNSIGNED_INT; }
	/** Returns the maximum-width integer type. */
	public IntegerType maxIntegerType() { return IntegerType.LONG; }

	/** Returns the ABI size in bytes. Oversized record and array sizes saturate. */
	public long sizeOf(CType type) {
		// Void, functions, incomplete arrays, variable-length arrays and incomplete enums all
		// throw. Struct and union sizes come from layoutOf, which throws for incomplete
		// declarations.
		return switch (type) {
		case VoidType _ -> throw incomplete(type);
		case IntegerType i -> i.kind().size();
		case BitIntType b -> bitIntSize(b.width());
		case FloatingType f -> f.kind().size();
		case PointerType _ -> POINTER_SIZE;
		case NullptrType _ -> POINTER_SIZE;
		case ArrayType a -> {
			if (!a.isComplete() || a.isVariableLength()) throw incomplete(type);
			// Nested arrays saturate at each level. For example, an element of 8 bytes with length
			// 1L << 60 clamps to SIZE_SATURATION instead of wrapping.
			yield saturatingMultiply(sizeOf(a.element()), a.length());
		}
		case FunctionType _ -> throw new IllegalArgumentException("Functions have no size: " + type);
		case StructType s -> layoutOf(s.declaration()).size();
		case UnionType u -> layoutOf(u.declaration()).size();
		case EnumType e -> {
			if (!e.isComplete()) throw incomplete(type);
			yield sizeOf(e.declaration().underlyingType());
		}
		};
	}

	/** Returns the exact size in bytes, without saturation for arrays and records. */
	public BigInteger exactSizeOf(CType type) {
		// Only arrays and records can exceed a long. Every other case delegates to sizeOf, so it
		// throws for the same types that sizeOf rejects.
		return switch (type) {
		case ArrayType a -> {
			if (!a.isComplete() || a.isVariableLength()) throw incomplete(type);
			yield exactSizeOf(a.element()).multiply(BigInteger.valueOf(a.length()));
		}
		case StructType s -> layoutOf(s.declaration()).exactSize();
		case UnionType u -> layoutOf(u.declaration()).exactSize();
		default -> BigInteger.valueOf(sizeOf(type));
		};
	}

	/** Whether an object with this element type and length fits within {@link #MAX_OBJECT_SIZE}. */
	public boolean fitsObjectSize(CType element, long length) {
		// The limit is inclusive. For example, a 4-byte int with length 1L << 45 gives exactly 128
		// << 40 bytes, and that fits.
		return exactSizeOf(element)
				.multiply(BigInteger.valueOf(length))
				.compareTo(BigInteger.valueOf(MAX_OBJECT_SIZE)) <= 0;
	}

	/** Returns the ABI alignment in bytes. */
	public int alignmentOf(CType type) {
		return switch (type) {
		case VoidType _ -> throw incomplete(type);
		case IntegerType i -> i.kind().size();
		// A _BitInt takes its storage size, capped at 8. For example, width 100 has size 16 but
		// alignment 8.
		case BitIntType b -> Math.min(bitIntSize(b.width()), POINTER_SIZE);
		case FloatingType f -> f.kind().size();
		case PointerType _ -> POINTER_SIZE;
		case NullptrType _ -> POINTER_SIZE;
		// There is no completeness check here, so an incomplete or variable-length array still
		// reports its element's alignment.
		case ArrayType a -> alignmentOf(a.element());
		case FunctionType _ -> throw new IllegalArgumentException("Functions have no alignment: " + type);
		case StructType s -> layoutOf(s.declaration()).alignment();
		case UnionType u -> layoutOf(u.declaration()).alignment();
		case EnumType e -> {
			if (!e.isComplete()) throw incomplete(type);
			yield alignmentOf(e.declaration().underlyingType());
		}
		};
	}

	/** Returns the alignment of {@code max_align_t}. */
	public int maxAlignment() {
		return POINTER_SIZE * 2;
	}

	/** Synthetic 16-byte aligned type used to implement {@code max_align_t}. */
	public StructType maxAlignType() {
		return StructType.of(MAX_ALIGN);
	}

	/** Computes and caches a layout for a completed record declaration. */
	public RecordLayout layoutOf(TagDeclaration declaration) {
		// This identity check has to come before the cache lookup, because the synthetic
		// declaration is never completed through the normal path and has no cached entry.
		if (declaration == MAX_ALIGN) return MAX_ALIGN_LAYOUT;
		var cached = layouts.get(declaration.id());
		if (cached != null) return cached;
		// Incomplete declarations and enums are rejected. Every other complete kind that is not
		// STRUCT is laid out as a union.
		if (!declaration.isComplete() || declaration.kind() == TagDeclaration.Kind.ENUM) {
			throw new IllegalArgumentException("No layout for " + declaration);
		}
		RecordLayout layout = declaration.kind() == TagDeclaration.Kind.STRUCT
				? structLayout(declaration.members())
				: unionLayout(declaration.members());
		layouts.put(declaration.id(), layout);
		return layout;
	}

	/** Applies C integer promotions to a qualified or unqualified integer or enum. */
	public CType promote(CType type) {
		CType unqualified = type.unqualified();
		return switch (unqualified) {
		// The promoted kind comes from IntegerKind.promoted(). _BitInt and non-integer types fall
		// to the default branch and are only unqualified.
		case IntegerType i -> IntegerType.of(i.kind().promoted());
		case EnumType e -> promote(e.declaration().underlyingType());
		default -> unqualified;
		};
	}

	/** Computes the usual arithmetic conversions result, including {@code _BitInt} operands. */
	public CType usualArithmeticConversions(CType left, CType right) {
		CType a = left.unqualified();
		CType b = right.unqualified();
		if (!a.isArithmetic() || !b.isArithmetic()) {
			throw new IllegalArgumentException("Not arithmetic: " + left + " and " + right);
		}
		// If either side is floating, the integer side counts as FLOAT, and the larger floating
		// kind wins. For example, int with double gives double.
		if (a instanceof FloatingType || b instanceof FloatingType) {
			return floatingCommon(a, b);
		}
		CType pa = promote(a);
		CType pb = promote(b);
		if (pa.equals(pb)) return pa;
		// _BitInt comparisons use width and signedness instead of IntegerKind, because a _BitInt
		// has no kind.
		if (pa instanceof BitIntType || pb instanceof BitIntType) {
			return bitIntCommon(pa, pb);
		}
		IntegerKind ka = ((IntegerType) pa).kind();
		IntegerKind kb = ((IntegerType) pb).kind();
		if (ka.isSigned() == kb.isSigned()) {
			return IntegerType.of(ka.rank() >= kb.rank() ? ka : kb);
		}
		IntegerKind signed = ka.isSigned() ? ka : kb;
		IntegerKind unsigned = ka.isSigned() ? kb : ka;
		// Mixed signedness is resolved in this order. If the unsigned kind's rank is at least the
		// signed kind's rank, it wins. Otherwise a signed type that is strictly wider wins.
		// Otherwise the result is the unsigned counterpart of the signed kind. For example, long
		// with unsigned int gives long when long is the wider of the two.
		if (unsigned.rank() >= signed.rank()) return IntegerType.of(unsigned);
		if (signed.size() > unsigned.size()) return IntegerType.of(signed);
		return IntegerType.of(signed.unsignedVariant());
	}

	/** Returns the bit width of an integer, {@code _BitInt} or enum type. */
	public int bitsOf(CType integerType) {
		CType type = integerType.unqualified();
		return switch (type) {
		case IntegerType i -> i.kind().bits();
		case BitIntType b -> b.width();
		case EnumType e -> bitsOf(e.declaration().underlyingType());
		default -> throw new IllegalArgumentException("Not an integer type: " + integerType);
		};
	}

	/** Returns whether the integer type is signed. */
	public boolean isSigned(CType integerType) {
		CType type = integerType.unqualified();
		return switch (type) {
		case IntegerType i -> i.kind().isSigned();
		case BitIntType b -> b.isSigned();
		case EnumType e -> isSigned(e.declaration().underlyingType());
		default -> throw new IllegalArgumentException("Not an integer type: " + integerType);
		};
	}

	private static int bitIntSize(int width) {
		// Rounds the width up to 1, 2, 4 or 8 bytes, and anything over 64 bits takes 16. For
		// example, width 65 gives 16.
		if (width <= CHAR_BIT) return 1;
		if (width <= 16) return 2;
		if (width <= 32) return 4;
		if (width <= 64) return 8;
		return POINTER_SIZE * 2;
	}

	/**
	 * This relies on FloatingKind constants being declared in ascending rank order, because
	 * compareTo compares their ordinals.
	 */
	private static CType floatingCommon(CType a, CType b) {
		FloatingType.FloatingKind ka = a instanceof FloatingType f ? f.kind() : FloatingType.FloatingKind.FLOAT;
		FloatingType.FloatingKind kb = b instanceof FloatingType f ? f.kind() : FloatingType.FloatingKind.FLOAT;
		var common = ka.compareTo(kb) >= 0 ? ka : kb;
		return new FloatingType(common, Qualifiers.NONE);
	}

	/**
	 * Same-signed operands take the higher rank. When signedness is mixed, the same three-step
	 * rule as the standard integers applies, with width standing in for size. An unsigned result
	 * built from a signed _BitInt keeps the same width.
	 */
	private CType bitIntCommon(CType a, CType b) {
		int widthA = bitsOf(a), widthB = bitsOf(b);
		boolean signedA = isSigned(a), signedB = isSigned(b);
		if (signedA == signedB) {
			return higherRank(a, b, widthA, widthB);
		}
		CType signed = signedA ? a : b;
		CType unsigned = signedA ? b : a;
		int signedWidth = signedA ? widthA : widthB;
		int unsignedWidth = signedA ? widthB : widthA;
		if (rankAtLeast(unsigned, unsignedWidth, signed, signedWidth)) return unsigned;
		if (signedWidth > unsignedWidth) return signed;
		return signed instanceof BitIntType b0
				? new BitIntType(b0.width(), false, Qualifiers.NONE)
				: IntegerType.of(((IntegerType) signed).kind().unsignedVariant());
	}

	private static CType higherRank(CType a, CType b, int widthA, int widthB) {
		return rankAtLeast(a, widthA, b, widthB) ? a : b;
	}

	/**
	 * A wider type ranks higher. At equal width, a standard integer outranks a _BitInt, so signed
	 * _BitInt(32) with unsigned int gives unsigned int. Two _BitInts of equal width count as
	 * equal, which returns true.
	 */
	private static boolean rankAtLeast(CType a, int widthA, CType b, int widthB) {
		if (widthA != widthB) return widthA > widthB;
		boolean bitA = a instanceof BitIntType, bitB = b instanceof BitIntType;
		if (bitA != bitB) return !bitA;
		return !(a instanceof IntegerType ia && b instanceof IntegerType ib)
				|| ia.kind().rank() >= ib.kind().rank();
	}

	private RecordLayout structLayout(List<TagDeclaration.Member> members) {
		List<MemberLayout> result = new ArrayList<>();
		// Positions are tracked in bits as a BigInteger, so bit-fields can be packed and huge
		// member arrays cannot overflow before saturation.
		BigInteger bitPosition = BigInteger.ZERO;
		int alignment = 1;
		BigInteger charBit = BigInteger.valueOf(CHAR_BIT);
		for (TagDeclaration.Member member : members) {
			if (member.isBitField()) {
				// The storage unit is the full size of the bit-field's declared type in bits. For
				// example, an int bit-field uses 32-bit units.
				BigInteger unit = BigInteger.valueOf(sizeOf(member.type()) * CHAR_BIT);
				// Only named bit-fields with nonzero width raise the record's alignment.
				if (member.name() != null && member.bitWidth() != 0) {
					alignment = Math.max(alignment, alignmentOf(member.type()));
				}
				if (member.bitWidth() == 0) {
					// A zero-width bit-field moves the position to the next unit boundary and is
					// not added to the member list.
					bitPosition = roundUp(bitPosition, unit);
					continue;
				}
				BigInteger width = BigInteger.valueOf(member.bitWidth());
				BigInteger unitStart = bitPosition.divide(unit).multiply(unit);
				// A field that would straddle a unit boundary starts the next unit instead. For
				// example, position 28 with width 8 in a 32-bit unit moves to 32, which is byte
				// offset 4, bit 0.
				if (bitPosition.add(width).compareTo(unitStart.add(unit)) > 0) {
					bitPosition = unitStart.add(unit);
				}
				BigInteger unitBase = bitPosition.divide(unit).multiply(unit);
				result.add(new MemberLayout(
						member,
						saturate(unitBase.divide(charBit)),
						bitPosition.subtract(unitBase).intValue()));
				bitPosition = bitPosition.add(width);
			} else {
				int memberAlignment = alignmentOf(member.type());
				alignment = Math.max(alignment, memberAlignment);
				bitPosition = roundUp(bitPosition, BigInteger.valueOf(memberAlignment * (long) CHAR_BIT));
				// For example, in {char c; int i;} the char ends at bit 8. The int is rounded up
				// to bit 32, which is byte offset 4, and the struct size rounds up to 8.
				result.add(new MemberLayout(member, saturate(bitPosition.divide(charBit)), 0));
				bitPosition = bitPosition.add(exactSizeOf(member.type()).multiply(charBit));
			}
		}
		BigInteger size = roundUp(bitPosition, BigInteger.valueOf(alignment * (long) CHAR_BIT))
				.divide(charBit);
		return new RecordLayout(saturate(size), alignment, result, size);
	}

	private RecordLayout unionLayout(List<TagDeclaration.Member> members) {
		List<MemberLayout> result = new ArrayList<>();
		BigInteger size = BigInteger.ZERO;
		int alignment = 1;
		for (TagDeclaration.Member member : members) {
			// Every member starts at offset 0, and the size is the largest member. A bit-field
			// counts as its width rounded up to whole bytes. Unlike in structs, every member's
			// type contributes to the alignment.
			result.add(new MemberLayout(member, 0, 0));
			BigInteger memberSize = member.isBitField()
					? BigInteger.valueOf(roundUp(member.bitWidth(), CHAR_BIT) / CHAR_BIT)
					: exactSizeOf(member.type());
			size = size.max(memberSize);
			alignment = Math.max(alignment, alignmentOf(member.type()));
		}
		// For example, {char c[5]; int i;} has size 5 and alignment 4, which rounds up to 8.
		BigInteger rounded = roundUp(size, BigInteger.valueOf(alignment));
		return new RecordLayout(saturate(rounded), alignment, result, rounded);
	}

	/**
	 * This expects a positive multiple. It is used only with bit widths and CHAR_BIT, which stay
	 * small.
	 */
	private static long roundUp(long value, long multiple) {
		return ((value + multiple - 1) / multiple) * multiple;
	}

	private static BigInteger roundUp(BigInteger value, BigInteger multiple) {
		return value.add(multiple).subtract(BigInteger.ONE)
				.divide(multiple).multiply(multiple);
	}

	/**
	 * Any value at or below the cap fits in a long, so longValueExact cannot throw for the
	 * nonnegative byte counts passed here.
	 */
	private static long saturate(BigInteger bytes) {
		return bytes.compareTo(BigInteger.valueOf(SIZE_SATURATION)) > 0
				? SIZE_SATURATION
				: bytes.longValueExact();
	}

	private static long saturatingMultiply(long a, long b) {
		// multiplyHigh gives the upper 64 bits of the full 128-bit product. A nonzero high part or
		// a negative low part means the true product is negative or does not fit in a long, so it
		// is clamped along with products above the cap.
		long high = Math.multiplyHigh(a, b);
		long low = a * b;
		return (high != 0 || low < 0 || low > SIZE_SATURATION)
				? SIZE_SATURATION
				: low;
	}

	/**
	 * This returns the exception instead of throwing it, so callers can write "throw
	 * incomplete(type)" inside switch expressions.
	 */
	private static IllegalArgumentException incomplete(CType type) {
		return new IllegalArgumentException("Incomplete type has no size: " + type);
	}
}

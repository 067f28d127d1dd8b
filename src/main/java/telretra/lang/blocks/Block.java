package telretra.lang.blocks;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.profile.LanguageFeature;

/** Immutable syntax-backed block view. */
@RecordInfo({ "kind", "start", "end", "fields", "slots", "features" })
public final class Block implements Ranged 
{
	private final BlockKind kind;
	private final int start;
	private final int end;
	private final List<Field> fields;
	private final List<Slot> slots;
	private final Set<LanguageFeature> features;

	/**
	 * Creates the block; fields and slots must lie inside the range and must not overlap.
	 *
	 * @param kind kind of the block.
	 * @param start inclusive start offset of the described syntax range.
	 * @param end exclusive end offset of the described syntax range.
	 * @param fields field-like syntax values recorded for this item.
	 * @param slots slots of the block.
	 * @param features language feature flags of the block.
	 * @throws IllegalArgumentException when the range is negative or empty.
	 */
	public Block(BlockKind kind, int start, int end, List<Field> fields, List<Slot> slots, Set<LanguageFeature> features) 
	{ fields = RuntimeCompat.listCopyOf(fields);
		slots = RuntimeCompat.listCopyOf(slots);
		features = copyOf(features);
		if (start < 0 || end <= start) throw new IllegalArgumentException(concatRange(String.valueOf(kind), start, end));
		Ranged.checkInside(fields, start, end, concatKind(String.valueOf(kind)));
		Ranged.checkInside(slots, start, end, concatText(String.valueOf(kind)));
		Ranged.checkDisjoint(fields, slots);
		this.kind = kind;
		this.start = start;
		this.end = end;
		this.fields = fields;
		this.slots = slots;
        this.features = features; }

	/** Returns the first field with the given role, or empty when there is none. */
	public Optional<Field> field(FieldRole role) { for (Field field : fields) if (field.role() == role) return Optional.of(field); return Optional.empty(); }

	/** Returns the first slot with the given role, or empty when there is none. */
	public Optional<Slot> slot(SlotRole role) { for (Slot slot : slots) if (slot.role() == role) return Optional.of(slot); return Optional.empty(); }

	/**
	 * Copies the features into an unmodifiable enum set.
	 *
	 * @param features language feature flags to copy.
	 * @return the unmodifiable copy.
	 */
	private static Set<LanguageFeature> copyOf(Collection<LanguageFeature> features) { EnumSet<LanguageFeature> copy = EnumSet.noneOf(LanguageFeature.class); copy.addAll(features); return Collections.unmodifiableSet(copy); }
    @Override public final String toString() { return toStringSite(this); }
    @Override public final int hashCode() { return hashCodeSite(this); }
    @Override public final boolean equals(Object o) { return equalsSite(this, o); }
    public BlockKind kind() { return kind; }
    @Override public int start() { return start; }
    @Override public int end() { return end; }
    public List<Field> fields() { return fields; }
    public List<Slot> slots() { return slots; }
    public Set<LanguageFeature> features() { return features; }

    private static String concatKind(String s) { Linkage l = Linkage.cells.get(0); if (l == null) try { l = Linkage.keep(0, Linkage.site(makeConcat(), MethodHandles.lookup(), "makeConcatWithConstants", SiteType.S, "Field of \u0001"), null); } catch (LinkageError e) { l = Linkage.keep(0, null, e); } try { return (String) ((CallSite) l.get()).getTarget().invokeExact(s); } catch (Throwable t) { throw Linkage.pass(t); } }
    private static MethodHandle makeConcat() { Linkage l = Linkage.cells.get(1); if (l == null) try { l = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "makeConcatWithConstants", concat()), null); } catch (ReflectiveOperationException e) { l = Linkage.keep(1, null, Linkage.failure(e)); } catch (LinkageError e) { l = Linkage.keep(1, null, e); } return (MethodHandle) l.get(); }
    private static MethodType concat() { Class<?>[] p = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class, Object[].class }; return MethodType.methodType(CallSite.class, p); }
    private static final class SiteType { static final MethodType S = MethodType.methodType(String.class, new Class<?>[]{String.class}); }
    private static String concatText(String s) { Linkage l = Linkage.cells.get(2); if (l == null) try { l = Linkage.keep(2, Linkage.site(makeConcat(), MethodHandles.lookup(), "makeConcatWithConstants", SiteType.S, "Slot of \u0001"), null); } catch (LinkageError e) { l = Linkage.keep(2, null, e); } try { return (String) ((CallSite) l.get()).getTarget().invokeExact(s); } catch (Throwable t) { throw Linkage.pass(t); } }
    private static String concatRange(String s, int i, int j) { Linkage l = Linkage.cells.get(3); if (l == null) try { l = Linkage.keep(3, Linkage.site(makeConcat(), MethodHandles.lookup(), "makeConcatWithConstants", RangeSiteType.S3, "\u0001 block range \u0001..\u0001 is negative or empty"), null); } catch (LinkageError e) { l = Linkage.keep(3, null, e); } try { return (String) ((CallSite) l.get()).getTarget().invokeExact(s, i, j); } catch (Throwable t) { throw Linkage.pass(t); } }
    private static final class RangeSiteType { static final MethodType S3 = MethodType.methodType(String.class, new Class<?>[]{String.class, int.class, int.class}); }
    private static String toStringSite(Block r) { Linkage l = Linkage.cells.get(4); if (l == null) try { l = Linkage.keep(4, Linkage.site(record(), MethodHandles.lookup(), "toString", toStringType(), Block.class, "kind;start;end;fields;slots;features"), null); } catch (LinkageError e) { l = Linkage.keep(4, null, e); } try { return (String) ((CallSite) l.get()).getTarget().invokeExact(r); } catch (Throwable t) { throw Linkage.pass(t); } }
    private static MethodHandle record() { Linkage l = Linkage.cells.get(5); if (l == null) try { l = Linkage.keep(5, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordType()), null); } catch (ReflectiveOperationException e) { l = Linkage.keep(5, null, Linkage.failure(e)); } catch (LinkageError e) { l = Linkage.keep(5, null, e); } return (MethodHandle) l.get(); }
    private static MethodType recordType() { Class<?>[] p = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class }; return MethodType.methodType(CallSite.class, p); }
    private static MethodType toStringType() { Class<?>[] p = { Block.class }; return MethodType.methodType(String.class, p); }
    private static int hashCodeSite(Block r) { Linkage l = Linkage.cells.get(6); if (l == null) try { l = Linkage.keep(6, Linkage.site(record(), MethodHandles.lookup(), "hashCode", hashCodeType(), Block.class, "kind;start;end;fields;slots;features"), null); } catch (LinkageError e) { l = Linkage.keep(6, null, e); } try { return (int) ((CallSite) l.get()).getTarget().invokeExact(r); } catch (Throwable t) { throw Linkage.pass(t); } }
    private static MethodType hashCodeType() { Class<?>[] p = { Block.class }; return MethodType.methodType(int.class, p); }
    private static boolean equalsSite(Block r, Object arg0) { Linkage l = Linkage.cells.get(7); if (l == null) try { l = Linkage.keep(7, Linkage.site(record(), MethodHandles.lookup(), "equals", equalsType(), Block.class, "kind;start;end;fields;slots;features"), null); } catch (LinkageError e) { l = Linkage.keep(7, null, e); } try { return (boolean) ((CallSite) l.get()).getTarget().invokeExact(r, arg0); } catch (Throwable t) { throw Linkage.pass(t); } }
    private static MethodType equalsType() { Class<?>[] p = { Block.class, Object.class }; return MethodType.methodType(boolean.class, p); }

    /** Lazily linked call sites and bootstrap handles, one cell each; a linkage failure is kept and rethrown. */
    private static final class Linkage { static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8); final Object value; final LinkageError error; Linkage(Object value, LinkageError error) { this.value = value; this.error = error; } static Linkage keep(int i, Object value, LinkageError error) { cells.compareAndSet(i, null, new Linkage(value, error)); return cells.get(i); } Object get() { if (error != null) throw error; return value; } static Object site(MethodHandle bootstrap, Object... arguments) { try { Object value = bootstrap.invokeWithArguments(arguments); if (!(value instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) value).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException(); return value; } catch (Error error) { throw error; } catch (Throwable bootstrapFailure) { throw new BootstrapMethodError(bootstrapFailure); } } static Object constant(MethodHandle bootstrap, Object... arguments) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (Error error) { throw error; } catch (Throwable bootstrapFailure) { throw new BootstrapMethodError(bootstrapFailure); } } static LinkageError failure(ReflectiveOperationException source) { if (source.getCause() instanceof LinkageError) return (LinkageError) source.getCause(); LinkageError linkage = new IncompatibleClassChangeError(source.getMessage()); if (source instanceof IllegalAccessException) linkage = new IllegalAccessError(source.getMessage()); if (source instanceof NoSuchMethodException) linkage = new NoSuchMethodError(source.getMessage()); if (source instanceof NoSuchFieldException) linkage = new NoSuchFieldError(source.getMessage()); linkage.initCause(source.getCause() == null ? source : source.getCause()); return linkage; } @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable value) throws T { throw (T) value; } }

}

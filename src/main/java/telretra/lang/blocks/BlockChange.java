/*
 * Holds the text edits of one block change, a focus range and the resulting document, and derives
 * toString, hashCode and equals from those four values. Each of the three methods calls a site
 * built by RuntimeCompat.recordBootstrap from the class and the names
 * "edits;focusStart;focusEnd;after", so that order sets the order of output and comparison. Sites
 * and the bootstrap handle are linked on first use and kept in the cells of Linkage. A linkage
 * failure is kept too and rethrown on every later call instead of linking again.
 */
package telretra.lang.blocks;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.lang.edit.TextEdit;

/** Text edits of a block change together with the focus range and the resulting document. */
@RecordInfo({ "edits", "focusStart", "focusEnd", "after" })
public final class BlockChange 
{
	// Set from the list returned by RuntimeCompat.listCopyOf, not from the caller's argument.
	private final List<TextEdit> edits;
	private final int focusStart;
	private final int focusEnd;
	private final BlockDocument after;

	/**
	 * Creates the change; the edits are copied.
	 *
	 * @param edits text edits associated with the result.
	 * @param focusStart inclusive starting offset for focus.
	 * @param focusEnd exclusive end offset for focus.
	 * @param after resulting document.
	 */
	public BlockChange(List<TextEdit> edits, int focusStart, int focusEnd, BlockDocument after) { edits = RuntimeCompat.listCopyOf(edits); this.edits = edits; this.focusStart = focusStart; this.focusEnd = focusEnd; this.after = after; }
    // The first call on any instance links the shared site in cell 0; later calls reuse it.
    @Override public final String toString() { return toStringSite(this); }
    @Override public final int hashCode() { return hashCodeSite(this); }
    // The argument may be of any type, since the site type is (BlockChange, Object) boolean.
    @Override public final boolean equals(Object o) { return equalsSite(this, o); }
    public List<TextEdit> edits() { return edits; }
    public int focusStart() { return focusStart; }
    public int focusEnd() { return focusEnd; }
    public BlockDocument after() { return after; }

    // If two threads link at once, both build a site, but the compareAndSet in keep stores only
    // the first and both then use it. invokeExact needs the exact type (BlockChange) String, which
    // Linkage.site checked against toStringType before the site was stored.
    private static String toStringSite(BlockChange r) { Linkage l = Linkage.cells.get(0); if (l == null) try { l = Linkage.keep(0, Linkage.site(record(), MethodHandles.lookup(), "toString", toStringType(), BlockChange.class, "edits;focusStart;focusEnd;after"), null); } catch (LinkageError e) { l = Linkage.keep(0, null, e); } try { return (String) ((CallSite) l.get()).getTarget().invokeExact(r); } catch (Throwable t) { throw Linkage.pass(t); } }
    // Cell 1 holds the bootstrap handle shared by all three sites. Linkage.failure turns a
    // ReflectiveOperationException from findStatic into a matching LinkageError, so
    // NoSuchMethodException becomes NoSuchMethodError. When get throws that error inside a
    // caller's try, the caller also stores it in its own cell.
    private static MethodHandle record() { Linkage l = Linkage.cells.get(1); if (l == null) try { l = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class, "recordBootstrap", recordType()), null); } catch (ReflectiveOperationException e) { l = Linkage.keep(1, null, Linkage.failure(e)); } catch (LinkageError e) { l = Linkage.keep(1, null, e); } return (MethodHandle) l.get(); }
    // Describes the bootstrap as a lookup, a name, a site type and trailing arguments that return
    // a CallSite; findStatic finds recordBootstrap only if its type matches this exactly.
    private static MethodType recordType() { Class<?>[] p = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class }; return MethodType.methodType(CallSite.class, p); }
    private static MethodType toStringType() { Class<?>[] p = { BlockChange.class }; return MethodType.methodType(String.class, p); }
    // Cell 2 follows the toStringSite pattern. The (int) cast makes the invokeExact return type
    // int, which matches hashCodeType.
    private static int hashCodeSite(BlockChange r) { Linkage l = Linkage.cells.get(2); if (l == null) try { l = Linkage.keep(2, Linkage.site(record(), MethodHandles.lookup(), "hashCode", hashCodeType(), BlockChange.class, "edits;focusStart;focusEnd;after"), null); } catch (LinkageError e) { l = Linkage.keep(2, null, e); } try { return (int) ((CallSite) l.get()).getTarget().invokeExact(r); } catch (Throwable t) { throw Linkage.pass(t); } }
    private static MethodType hashCodeType() { Class<?>[] p = { BlockChange.class }; return MethodType.methodType(int.class, p); }
    // Cell 3 follows the same pattern. The boolean cast and the argument types must match
    // equalsType exactly, or invokeExact throws WrongMethodTypeException. Any throwable from the
    // target is rethrown unchanged through Linkage.pass, which hides its checked type from the
    // compiler.
    private static boolean equalsSite(BlockChange r, Object arg0) { Linkage l = Linkage.cells.get(3); if (l == null) try { l = Linkage.keep(3, Linkage.site(record(), MethodHandles.lookup(), "equals", equalsType(), BlockChange.class, "edits;focusStart;focusEnd;after"), null); } catch (LinkageError e) { l = Linkage.keep(3, null, e); } try { return (boolean) ((CallSite) l.get()).getTarget().invokeExact(r, arg0); } catch (Throwable t) { throw Linkage.pass(t); } }
    private static MethodType equalsType() { Class<?>[] p = { BlockChange.class, Object.class }; return MethodType.methodType(boolean.class, p); }

    /** Lazily linked call sites and bootstrap handles, one cell each; a linkage failure is kept and rethrown. */
    private static final class Linkage { static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4); final Object value; final LinkageError error; Linkage(Object value, LinkageError error) { this.value = value; this.error = error; } static Linkage keep(int i, Object value, LinkageError error) { cells.compareAndSet(i, null, new Linkage(value, error)); return cells.get(i); } Object get() { if (error != null) throw error; return value; } static Object site(MethodHandle bootstrap, Object... arguments) { try { Object value = bootstrap.invokeWithArguments(arguments); if (!(value instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) value).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException(); return value; } catch (Error error) { throw error; } catch (Throwable bootstrapFailure) { throw new BootstrapMethodError(bootstrapFailure); } } static Object constant(MethodHandle bootstrap, Object... arguments) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (Error error) { throw error; } catch (Throwable bootstrapFailure) { throw new BootstrapMethodError(bootstrapFailure); } } static LinkageError failure(ReflectiveOperationException source) { if (source.getCause() instanceof LinkageError) return (LinkageError) source.getCause(); LinkageError linkage = new IncompatibleClassChangeError(source.getMessage()); if (source instanceof IllegalAccessException) linkage = new IllegalAccessError(source.getMessage()); if (source instanceof NoSuchMethodException) linkage = new NoSuchMethodError(source.getMessage()); if (source instanceof NoSuchFieldException) linkage = new NoSuchFieldError(source.getMessage()); linkage.initCause(source.getCause() == null ? source : source.getCause()); return linkage; } @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable value) throws T { throw (T) value; } }

}

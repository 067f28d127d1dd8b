package telretra.lang.vm.debug;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.BitSet;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

import telretra.compat.RuntimeCompat;
import telretra.lang.source.SourceManager;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmSnapshot;
import telretra.lang.vm.VmStatus;

public final class DebugSession {
	public enum Mode {
		CONTINUE,

		STEP_INTO,

		STEP_OVER,

		STEP_OUT,

		SLOW
	}

	public enum Stop {
		NONE,

		BREAKPOINT,

		STEP
	}

	private final VirtualMachine vm;

	private final TraceRing ring;

	private final BitSet breakpoints = new BitSet();

	private @Nullable VmSnapshot keyframe;

	private Stop lastStop = Stop.NONE;

	private int stopPc = -1;

	private @Nullable VirtualMachine view;

	private int viewIndex = -1;

	public DebugSession(VirtualMachine vm, @Nullable SourceManager sources, TraceRing ring) {
		this.vm = vm;
		this.ring = ring;
	}

	public int toggleBreakpoint(int sourceId, int line) {
		int bestPc = -1;

		int bestLine = Integer.MAX_VALUE;

		int size = vm.program().codeSize();

		for (int pc = 0; pc < size; pc++) {
			int packed = ring.lineOf(pc);
			if (packed < 0 || (packed >>> TraceRing.LINE_BITS) != sourceId)
				continue;

			int at = packed & 0xFFFFF;

			if (at >= line && at < bestLine) {
				bestLine = at;
				bestPc = pc;
			}
		}

		if (bestPc < 0)
			return -1;

		breakpoints.flip(bestPc);
		return bestLine;
	}

	public BitSet breakpoints() {
		return (BitSet) breakpoints.clone();
	}

	public void beginSlice(long keyframeMaxBytes) {
		view = null;
		viewIndex = -1;

		boolean armed = keyframeMaxBytes > 0L;

		keyframe = null;

		if (armed) {
			VmSnapshot snapshot = vm.snapshot();

			if (snapshot.size() <= keyframeMaxBytes)
				keyframe = snapshot;
		}

		vm.trace(armed ? ring : null);

		ring.beginSlice(keyframe != null);
	}

	public VmStatus run(long cycleBudget, Mode mode) {
		view = null;
		viewIndex = -1;
		lastStop = Stop.NONE;

		boolean skip = vm.pc() == stopPc;

		stopPc = -1;

		VmStatus status = vm.status();

		if (status != VmStatus.RUNNING)
			return status;

		if (mode == Mode.SLOW) {
			status = vm.step();
			if (status == VmStatus.RUNNING)
				stop(Stop.STEP);
			return status;
		}

		if (mode == Mode.CONTINUE && breakpoints.isEmpty())
			return vm.run(cycleBudget);

		long start = vm.cycles();

		int line0 = currentLine();

		int depth0 = vm.depth();

		if (line0 < 0 && depth0 > 1) {
			depth0--;

			line0 = ring.lineOf(vm.frames().get(depth0 - 1).pc());
		}

		while (status == VmStatus.RUNNING) {
			if (!skip && breakpoints.get(vm.pc())) {
				stop(Stop.BREAKPOINT);
				return status;
			}

			skip = false;

			if (vm.cycles() - start >= cycleBudget)
				return status;

			status = vm.step();

			int line = currentLine();

			if (status == VmStatus.RUNNING && mode != Mode.CONTINUE && line != line0 && line >= 0) {
				boolean stopped = switch (mode) {
				case STEP_INTO -> true;

				case STEP_OVER -> vm.depth() <= depth0;

				case STEP_OUT -> vm.depth() < depth0;

				default -> false;
				};

				if (stopped) {
					stop(Stop.STEP);
					return status;
				}
			}
		}

		return status;
	}

	private void stop(Stop stop) {
		lastStop = stop;
		stopPc = vm.pc();
	}

	private int currentLine() {
		int pc = vm.pc();
		return pc < vm.program().codeSize() ? ring.lineOf(pc) : -1;
	}

	public Stop lastStop() {
		return lastStop;
	}

	public boolean stepBack(int lines) {
		int from = ring.restorableFrom();

		int position = viewIndex < 0 ? ring.size() : viewIndex;

		if (lines > 0 && position > from) {
			show(Math.max(from, position - lines));
			return true;
		}

		return false;
	}

	public boolean stepForward(int lines) {
		if (lines > 0 && viewIndex >= 0) {
			if (lines >= ring.size() - viewIndex) {
				view = null;
				viewIndex = -1;
			} else {
				show(viewIndex + lines);
			}

			return true;
		}

		return false;
	}

	private void show(int index) {
		var entry = ring.at(index);

		VmSnapshot snapshot = keyframe;

		if (snapshot == null || !entry.restorable())
			throw new IllegalStateException(indexText(index));

		VirtualMachine fork = vm.fork();

		fork.restore(snapshot);

		for (int step = 0; step < entry.steps() && fork.status() == VmStatus.RUNNING; step++)
			fork.step();

		if (fork.pc() != entry.pc() || fork.depth() != entry.depth())
			throw new IllegalStateException(mismatchText(entry.pc(), entry.depth(), entry.steps(), fork.pc(), fork.depth()));

		view = fork;
		viewIndex = index;
	}

	public int viewIndex() {
		return viewIndex;
	}

	public VirtualMachine view() {
		VirtualMachine shown = view;
		return shown == null ? vm : shown;
	}

	public TraceRing ring() {
		return ring;
	}

	private static String mismatchText(int pc, int depth, int steps, int forkPc, int forkDepth) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(concatBootstrap(), MethodHandles.lookup(),
						"makeConcatWithConstants", mismatchTextType(), "Replaying to pc \u0001 at depth \u0001 in \u0001 steps reached pc \u0001 at depth \u0001"), null);
			}
			catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(pc, depth, steps, forkPc, forkDepth);
		}
		catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle concatBootstrap() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RuntimeCompat.class,
						"makeConcatWithConstants", concatBootstrapType()), null);
			}
			catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			}
			catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType concatBootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class,
				String.class, MethodType.class, String.class, Object[].class});
	}

	private static MethodType mismatchTextType() {
		return MethodType.methodType(String.class, new Class<?>[] {int.class, int.class, int.class,
				int.class, int.class});
	}

	private static String indexText(int index) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(concatBootstrap(), MethodHandles.lookup(),
						"makeConcatWithConstants", indexTextType(), "Trace entry \u0001 cannot be shown"), null);
			}
			catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index);
		}
		catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodType indexTextType() {
		return MethodType.methodType(String.class, new Class<?>[] {int.class});
	}

	/** Caches each lazily linked call site or handle, or its linkage failure, in a fixed cell. */
	private static final class Linkage {
		private static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
				new java.util.concurrent.atomic.AtomicReferenceArray<>(3);

		private final Object value;
		private final LinkageError error;

		private Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		private static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		private Object get() {
			if (error != null)
				throw error;
			return value;
		}

		private static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object site = bootstrap.invokeWithArguments(arguments);
				if (!(site instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) site).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return site;
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		private static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		private static LinkageError failure(ReflectiveOperationException error) {
			if (error.getCause() instanceof LinkageError linkage)
				return linkage;
			LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException)
				converted = new IllegalAccessError(error.getMessage());
			if (error instanceof NoSuchMethodException)
				converted = new NoSuchMethodError(error.getMessage());
			if (error instanceof NoSuchFieldException)
				converted = new NoSuchFieldError(error.getMessage());
			converted.initCause(error.getCause() == null ? error : error.getCause());
			return converted;
		}

		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}

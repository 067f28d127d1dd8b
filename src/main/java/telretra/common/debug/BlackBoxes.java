package telretra.common.debug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.exec.VmExecutionUnit;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.bytecode.FrameRegion;
import telretra.lang.bytecode.FunctionInfo;
import telretra.lang.bytecode.GlobalInfo;
import telretra.lang.bytecode.RegisterDebugInfo;
import telretra.lang.diag.Diagnostic;
import telretra.lang.source.SourceFile;
import telretra.lang.source.SourceManager;
import telretra.lang.source.Span;
import telretra.lang.vm.FrameView;
import telretra.lang.vm.ShadowState;
import telretra.lang.vm.VirtualMachine;
import telretra.lang.vm.VmMemory;
import telretra.lang.vm.debug.DebugSession;
import telretra.lang.vm.debug.PointerTarget;
import telretra.lang.vm.debug.PointerTargets;
import telretra.lang.vm.debug.TraceRing;

/// Builds [BlackBoxData] from a live [VmExecutionUnit]'s state.
///
/// It only reads the VM and execution unit.
/// Stateless.
public final class BlackBoxes {

  /// Mask for the line bits of a packed source line.
  private static final int LINE_MASK = 0xFFFFF;

  private BlackBoxes() {
  }

  /// Captures the VM in its current state into a [BlackBoxData] for `cause`.
  /// When no fault is recorded and the cause is overheating, the overheat diagnostic stands in as the fault.
  /// The trace slice reaches back a fixed distance from the end, widened to include the displayed position.
  ///
  /// @param unit  the execution unit to report on
  /// @param cause why the black box is being written
  /// @return the captured snapshot
  public static BlackBoxData build(VmExecutionUnit unit, BlackBoxData.Cause cause) {
    DebugSession session = unit.debugger();
    VirtualMachine view = session.view();
    TraceRing ring = session.ring();
    BytecodeProgram program = view.program();
    @Nullable SourceManager sources = unit.sources();
    List<FrameView> frameViews = view.frames();
    PointerTargets targets = PointerTargets.of(view);

    Diagnostic fault = unit.vm().fault();
    VmExecutionUnit.@Nullable Overheat overheat = unit.overheat();
    // An existing fault always wins. The overheat diagnostic is used only for an overheat cause
    // with no fault.
    if (fault == null && cause == BlackBoxData.Cause.OVERHEATED && overheat != null) {
      fault = overheat.diagnostic();
    }

    List<String> paths = new ArrayList<>();
    if (sources != null) {
      for (SourceFile file : sources.files()) {
        paths.add(file.path());
      }
    }

    List<BlackBoxData.Frame> frames = new ArrayList<>(frameViews.size());
    for (int i = 0; i < frameViews.size(); i++) {
      FrameView fv = frameViews.get(i);
      frames.add(new BlackBoxData.Frame(fv.name(), fv.span().isNone() ? 0 : fv.span().sourceId(),
          lineOf(sources, fv.span()), locals(view, targets, program.function(fv.function()), fv, view.registers(i))));
    }

    // The innermost frame is last. With no frames the top position is reported as source 0, line
    // 0.
    Span top = frameViews.isEmpty() ? Span.NONE : frameViews.get(frameViews.size() - 1).span();

    List<BlackBoxData.Variable> globals = new ArrayList<>();
    List<GlobalInfo> infos = program.globals();
    for (int i = 0; i < infos.size(); i++) {
      GlobalInfo global = infos.get(i);
      globals.add(variable(view.memory(), targets, global.name(), global.typeSpelling(), view.memory().globalAddress(i), global.size()));
    }

    int[] counts = ring.callCounts();
    List<BlackBoxData.Call> calls = new ArrayList<>();
    for (int i = 0; i < counts.length; i++) {
      if (counts[i] > 0) {
        calls.add(new BlackBoxData.Call(program.function(i).name(), counts[i]));
      }
    }
    // Busiest functions come first. List.sort is stable, so equal counts keep function-index
    // order.
    calls.sort(Comparator.comparingInt(BlackBoxData.Call::count).reversed());

    int viewIndex = session.viewIndex();
    int window = ring.size();
    // The tail keeps at most the last 256 entries. With 1000 entries and no displayed position it
    // covers entries 744 to 999. With viewIndex 100 the start drops to 100 and the loop below
    // still stops after 256 entries, at 355.
    int start = Math.max(0, window - BlackBoxData.MAX_TRACE);
    if (viewIndex >= 0) {
      // Prefer the displayed position over recency, so rewinding widens the tail back that far without exceeding its cap
      start = Math.min(start, viewIndex);
    }
    List<BlackBoxData.Line> trace = new ArrayList<>();
    for (int i = start; i < Math.min(window, start + BlackBoxData.MAX_TRACE); i++) {
      TraceRing.LineEntry entry = ring.at(i);
      trace.add(new BlackBoxData.Line(entry.sourceId(), entry.line(), entry.depth(), entry.restorable()));
    }

    List<BlackBoxData.Breakpoint> breakpoints = new ArrayList<>();
    BitSet set = session.breakpoints();
    for (int pc = set.nextSetBit(0); pc >= 0; pc = set.nextSetBit(pc + 1)) {
      int packed = ring.lineOf(pc);
      if (packed >= 0) {
        // The packed line keeps the source id above bit 20 and the line in the low 20 bits, so (3
        // << 20) | 42 gives source 3, line 42. A negative value means the pc has no line, and that
        // breakpoint is left out.
        breakpoints.add(new BlackBoxData.Breakpoint(packed >>> TraceRing.LINE_BITS, packed & LINE_MASK));
      }
    }

    // With no fault, the code and message are empty strings. The displayed position is -1 when
    // none is set, and otherwise counts from the start of the trace slice, not the whole ring.
    return new BlackBoxData(cause, fault == null ? "" : fault.code().id(), fault == null ? "" : unit.renderer().render(fault), paths,
        top.isNone() ? 0 : top.sourceId(), lineOf(sources, top), frames, globals,
        new BlackBoxData.Counters(unit.vm().cycles(), unit.peakMemoryBytes(), calls), trace,
        viewIndex < 0 ? -1 : viewIndex - start, breakpoints,
        overheat == null ? BlackBoxData.LoopSpan.NONE : new BlackBoxData.LoopSpan(overheat.sourceId(), overheat.from(), overheat.to(), overheat.ticks()),
        unit.slow());
  }

  /**
   * A missing span or missing sources gives line 0, the same value used for "no position"
   * elsewhere.
   */
  private static int lineOf(@Nullable SourceManager sources, Span span) {
    if (span.isNone() || sources == null) {
      return 0;
    }
    return sources.fileOf(span).lineMap().lineOf(span.start());
  }

  /// A function's locals/parameters in scope at the point where the frame stands.
  ///
  /// Register-held locals are read from the frame's registers; locals backed by a frame region are copied from
  /// their capped memory windows. The result is ordered by declaration position.
  private static List<BlackBoxData.Variable> locals(VirtualMachine view, PointerTargets targets, FunctionInfo function, FrameView frame, long[] registers) {
    @RecordInfo({ "declaration", "variable" })
    record Declared(Span declaration, BlackBoxData.Variable variable) {
    }
    List<Declared> declared = new ArrayList<>();
    Span at = frame.span();
    // Register-held locals first, kept only when in scope
    for (RegisterDebugInfo info : function.registerDebug()) {
      // Registers beyond what this frame holds are skipped, not read.
      if (info.register() >= registers.length) { continue; }
      if (!inScope(info.scope(), at)) {
        continue;
      }
      // The register's raw value as little-endian bytes
      long value = registers[info.register()];
      // All 8 bytes of the register are kept, whatever the declared type's size.
      byte[] bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
      declared.add(new Declared(info.declaration(),
          BlackBoxData.Variable.of(info.name(), info.typeSpelling(), bytes, false, false,
              isPointer(info.typeSpelling()) ? targets.resolve(value) : PointerTarget.NONE)));
    }
    // Then the frame-backed locals, which live in a memory window rather than a register
    for (FrameRegion region : function.frameRegions()) {
      if (region.declaration().isNone()) { continue; }
      if (!inScope(region.scope(), at)) {
        continue;
      }
      // The frame address is truncated to int, because VM memory is addressed by int.
      int address = (int) (frame.framePointer() + region.offset());
      declared.add(new Declared(region.declaration(),
          variable(view.memory(), targets, region.name(), region.typeSpelling(), address, region.size())));
    }
    // Declaration order by source and position, declarations without a span first
    declared.sort(Comparator.comparingInt((Declared d) -> d.declaration().isNone() ? -1 : d.declaration().sourceId())
        .thenComparingInt(d -> d.declaration().isNone() ? -1 : d.declaration().start()));
    return RuntimeCompat.streamToList(declared.stream().map(Declared::variable));
  }

  /// Whether a variable with scope `scope` is visible where the program stands at `at`.
  /// A missing scope or position counts as visible; otherwise `at` must start inside the scope in the same source.
  static boolean inScope(Span scope, Span at) {
    // && binds tighter than ||, so the source and containment checks apply only when both spans
    // exist.
    return scope.isNone() || at.isNone() || scope.sourceId() == at.sourceId() && scope.contains(at.start());
  }

  /// Captures up to 256 bytes of the `size`-byte variable at `address`, flagging truncation and any
  /// uninitialised byte.
  private static BlackBoxData.Variable variable(VmMemory memory, PointerTargets targets, String name, String typeSpelling, int address, int size) {
    boolean uninitialised = false;
    // This scans the whole declared size, not just the 256 captured bytes, so an uninitialised
    // byte past the copied window still sets the flag. A size of 0 gives an empty, initialised
    // copy.
    for (int i = 0; i < size; i++) {
      if (memory.shadowAt(address + i) == ShadowState.UNINITIALISED) {
        uninitialised = true;
        break;
      }
    }
    // A 1000-byte array copies 256 bytes and is marked truncated.
    int length = Math.min(size, BlackBoxData.MAX_VALUE_BYTES);
    // A scalar pointer names its referent, resolved only when fully initialised
    boolean pointer = !uninitialised && size == 8 && isPointer(typeSpelling);
    return BlackBoxData.Variable.of(name, typeSpelling, memory.copyOut(address, length), length < size, uninitialised,
        pointer ? targets.resolve(memory.getLong(address)) : PointerTarget.NONE);
  }

  /// Whether `typeSpelling` denotes a scalar pointer (pointer type, no dimensions).
  private static boolean isPointer(String typeSpelling) {
    TypeSpelling type = TypeSpelling.parse(typeSpelling);
    return type.isPointer() && type.dims().isEmpty();
  }
}

package telretra.common.automaton;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.LongSupplier;

import telretra.compat.RecordInfo;
import telretra.content.runtime.BudgetPolicy;

/**
 * A wall-clock cap on how much automaton work runs per tick.
 *
 * <h2>How the cap is kept</h2>
 * <ol>
 *   <li>A {@link SliceTimer} wraps each slice and adds its measured wall-clock nanoseconds to a
 *       {@link LongAdder}. Slices must be routed through the budget's {@link Executor} method; a
 *       slice run directly is not measured and does not count against the cap.</li>
 *   <li>{@link #endTick} harvests and resets that total, keeping a rolling mean; when it exceeds
 *       the per-tick allowance the budget scales down.</li>
 *   <li>{@link #effectiveBudget} exposes the throttled amount.</li>
 * </ol>
 *
 * <h2>Throttle shape</h2>
 * <p>A fixed-point {@code scale} multiplies the nominal budget. It is cut multiplicatively
 * toward the target whenever the rolling mean exceeds it, and doubled back toward {@code 1.0}
 * whenever the mean falls under 75% of it: fast relief under load, gradual return once it eases.
 * It never drops below 1/16, so work always makes <em>some</em> headway per tick rather than
 * stalling entirely.
 *
 * <p>The nanosecond counter is a {@link LongAdder} because the slices it counts may run on
 * other threads.
 */
public final class WallClockBudget implements BudgetPolicy, Executor {

    /** Ticks the rolling mean is taken over before the scale moves. */
    public static final int WINDOW_TICKS = 20;

    /** Full speed: the throttle is fixed-point, 1024 = 1.0. */
    public static final long SCALE_ONE = 1024L;

    /** Never below 1/16 of the nominal budget, or work would stall dead. */
    public static final long FLOOR = SCALE_ONE / 16;

    private final SliceTimer timer;
    private long budgetNanos;

    /** Fixed-point in [{@link #FLOOR}, {@link #SCALE_ONE}]. */
    private long scale = SCALE_ONE;

    private long windowNanos;
    private int windowTicks;

    /** Lifetime ticks spent throttled. */
    private long throttledTicks;

    /** The last harvested tick's measured nanos. */
    private long lastTickNanos;

    /**
     * @param budgetNanos per-tick wall-clock allowance; {@code 0} disables pacing
     * @param nanos       nanosecond time source
     * @param delegate    where a measured slice actually runs
     */
    public WallClockBudget(long budgetNanos, LongSupplier nanos, Executor delegate) {
        if (budgetNanos < 0) {
            throw new IllegalArgumentException("Negative global budget " + budgetNanos);
        }
        this.budgetNanos = budgetNanos;
        this.timer = new SliceTimer(nanos, delegate, new LongAdder());
    }

    /**
     * Runs a slice: delegates it, and counts the wall-clock nanoseconds it cost against the
     * current tick.
     */
    @Override
    public void execute(Runnable slice) {
        timer.execute(slice);
    }

    /**
     * The nominal budget sized by the current throttle. The previous tick's measured cycles are
     * ignored: a wall-clock budget paces time, not cycle counts.
     */
    @Override
    public long effectiveBudget(long nominalBudget, long previousTickCycles) {
        // Full scale returns the nominal budget unchanged, zero included.
        if (scale == SCALE_ONE) {
            return nominalBudget;
        }
        // multiplyExact throws rather than wrapping on overflow. The result is at least 1, so a
        // throttled budget never reaches zero; e.g. nominal 10 at scale 64 gives 640 / 1024 = 0,
        // lifted to 1.
        return Math.max(1, Math.multiplyExact(nominalBudget, scale) / SCALE_ONE);
    }

    /**
     * Harvests the slice nanoseconds accumulated this tick and re-evaluates the throttle.
     */
    public void endTick() {
        // A slice that finishes while the adder is being harvested may be counted in this tick or
        // the next.
        long spent = timer.spent().sumThenReset();
        lastTickNanos = spent;

        // lastTickNanos is still updated while pacing is off.
        if (budgetNanos == 0) {
            // Disabled: the throttle state is left alone.
            return;
        }
        // Counted before the window is judged, so a tick run under a throttle counts even if this
        // tick lifts it.
        if (scale < SCALE_ONE) {
            throttledTicks++;
        }

        windowNanos += spent;
        windowTicks++;
        if (windowTicks < WINDOW_TICKS) {
            return;
        }

        long meanNanos = windowNanos / WINDOW_TICKS;
        // E.g. budget 5 ms, mean 8 ms, scale 1024 gives 1024 * 5 / 8 = 640. With that budget the
        // scale doubles back only once the mean drops under 3.75 ms.
        if (meanNanos > budgetNanos) {
            // Over budget: scale down toward the target, in proportion to how far over.
            scale = Math.max(FLOOR, scale * budgetNanos / meanNanos);
        } else if (meanNanos < budgetNanos * 3 / 4 && scale < SCALE_ONE) {
            // Comfortably under budget: creep back up, hysteresis-gapped so the scale does not flap.
            scale = Math.min(SCALE_ONE, scale * 2);
        }
        // Windows do not overlap: the next mean starts fresh whether or not the scale moved.
        windowNanos = 0;
        windowTicks = 0;
    }

    /** Zero disables pacing and drops any throttle. */
    public void setBudgetNanos(long budgetNanos) {
        if (budgetNanos < 0) {
            throw new IllegalArgumentException("Negative global budget " + budgetNanos);
        }
        this.budgetNanos = budgetNanos;
        // Only a zero budget clears state; a nonzero change keeps the scale and the partial
        // window, which is then judged against the new budget.
        if (budgetNanos == 0) {
            scale = SCALE_ONE;
            windowNanos = 0;
            windowTicks = 0;
        }
    }

    public long budgetNanos() {
        return budgetNanos;
    }

    public long scale() {
        return scale;
    }

    public boolean throttled() {
        return scale < SCALE_ONE;
    }

    public long throttledTicks() {
        return throttledTicks;
    }

    public long lastTickNanos() {
        return lastTickNanos;
    }

    /**
     * Measures the wall-clock cost of each slice and accumulates it on the shared adder.
     */
    @RecordInfo({"nanos", "delegate", "spent"})
    private record SliceTimer(LongSupplier nanos, Executor delegate, LongAdder spent) implements Executor {
        @Override
        public void execute(Runnable slice) {
            delegate.execute(() -> {
                // The clock starts on the thread that runs the slice, so time spent queued in the
                // delegate is not counted.
                long started = nanos.getAsLong();
                try {
                    slice.run();
                } finally {
                    // Recorded in finally so a slice that throws still counts against the tick.
                    spent.add(nanos.getAsLong() - started);
                }
            });
        }
    }
}

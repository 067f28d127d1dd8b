// Stand-in for the Minecraft host (1.16.5): a task queued on the server for a tick.
package net.minecraft.util.concurrent;

/** A task and the server tick it was queued on. */
public class TickDelayedTask implements Runnable {
    private final long tick;
    private final Runnable task;

    public TickDelayedTask(long tick, Runnable task) {
        this.tick = tick;
        this.task = task;
    }

    /** The tick it was queued on. */
    public long tick() {
        return tick;
    }

    @Override
    public void run() {
        task.run();
    }
}

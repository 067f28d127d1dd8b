// Stand-in for the Forge host (1.16.5): the tick events, fired at the start and the end of each tick.
package net.minecraftforge.event;

import net.minecraft.world.World;
import net.minecraftforge.eventbus.api.Event;

/** A tick, in its START or END phase. */
public class TickEvent extends Event {
    /** The phase of the tick. */
    public enum Phase {
        START, END
    }

    /**
     * Only the phase is kept; Forge's tick events also carry the tick's type and logical side.
     */
    public final Phase phase;

    public TickEvent(Phase phase) {
        this.phase = phase;
    }

    /** A server tick. */
    public static class ServerTickEvent extends TickEvent {
        public ServerTickEvent(Phase phase) {
            super(phase);
        }
    }

    /** A client tick. */
    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }

    /** A tick of one world. */
    public static class WorldTickEvent extends TickEvent {
        public final World world;

        public WorldTickEvent(Phase phase, World world) {
            super(phase);
            this.world = world;
        }
    }
}

// Stand-in for the Forge host (1.16.5): the server's commands are being registered.
package net.minecraftforge.event;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.command.CommandSource;
import net.minecraftforge.eventbus.api.Event;

/** Fired when the server builds its command tree; listeners add their commands to the dispatcher. */
public class RegisterCommandsEvent extends Event {
    /**
     * Only the dispatcher is carried; Forge's event also tells whether the server is dedicated or
     * integrated.
     */
    private final CommandDispatcher<CommandSource> dispatcher;

    public RegisterCommandsEvent(CommandDispatcher<CommandSource> dispatcher) {
        this.dispatcher = dispatcher;
    }

    public CommandDispatcher<CommandSource> getDispatcher() {
        return dispatcher;
    }
}

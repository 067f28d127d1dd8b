package telretra.compat.text;

import net.minecraft.util.text.event.ClickEvent;

/** Click event that runs a command. */
public final class RunCommand extends ClickEvent {
    public RunCommand(String command) {
        super(ClickEvent.Action.RUN_COMMAND, command);
    }
}

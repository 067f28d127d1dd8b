// Stand-in for the Minecraft host (1.16.5): an interaction's outcome with its resulting value.
package net.minecraft.util;

/** An outcome and the value it leaves (for an item use, the held stack). */
public class ActionResult<T> {
    private final ActionResultType type;
    private final T result;

    public ActionResult(ActionResultType type, T result) {
        this.type = type;
        this.result = result;
    }

    /** Consumed. */
    public static <T> ActionResult<T> func_226249_b_(T result) {
        return new ActionResult<>(ActionResultType.CONSUME, result);
    }

    /** Failed. */
    public static <T> ActionResult<T> func_226251_d_(T result) {
        return new ActionResult<>(ActionResultType.FAIL, result);
    }

    /** Success on the client, consumed on the server. */
    public static <T> ActionResult<T> func_233538_a_(T result, boolean clientSide) {
        return new ActionResult<>(clientSide ? ActionResultType.SUCCESS : ActionResultType.CONSUME, result);
    }

    public ActionResultType getType() {
        return type;
    }

    public T getResult() {
        return result;
    }
}

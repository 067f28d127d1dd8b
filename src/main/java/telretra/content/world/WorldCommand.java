package telretra.content.world;

/**
 * A change an automaton asks of the world. Commands are collected while programs run and applied
 * at the tick boundary; each names the entity acting.
 */
public sealed interface WorldCommand {

    /** The entity the command acts for. */
    long actor();

    /** Moves the actor to {@code destination}. */
    record MoveEntity(long actor, BlockPos destination) implements WorldCommand {}

    /** Turns the actor to {@code facing}. */
    record TurnEntity(long actor, Direction facing) implements WorldCommand {}

    /** Sets a block to {@code state}. */
    record SetBlock(long actor, BlockPos pos, BlockState state) implements WorldCommand {}

    /** Does nothing; it only takes time. */
    record Wait(long actor) implements WorldCommand {}

    /** Breaks the block at {@code pos}; {@code drop} goes to the actor's inventory. */
    record DigBlock(long actor, BlockPos pos, ItemStack drop) implements WorldCommand {}

    /** Places {@code item} from the actor's inventory as a block at {@code pos}. */
    record PlaceBlock(long actor, BlockPos pos, ItemStack item) implements WorldCommand {}

    /**
     * Uses {@code item} on the block at {@code pos}: an empty item harvests a ripe crop, seeds are
     * planted.
     */
    record UseItem(long actor, BlockPos pos, ItemStack item) implements WorldCommand {}

    /** Moves {@code stack} from the actor's inventory into the container at {@code pos}. */
    record StoreItem(long actor, BlockPos pos, ItemStack stack) implements WorldCommand {}

    /** Moves {@code stack} from the container at {@code pos} into the actor's inventory. */
    record WithdrawItem(long actor, BlockPos pos, ItemStack stack) implements WorldCommand {}

    /** Adds {@code stack} to the actor's inventory. */
    record GiveItem(long actor, ItemStack stack) implements WorldCommand {}

    /** Removes {@code stack} from the actor's inventory. */
    record TakeItem(long actor, ItemStack stack) implements WorldCommand {}

    /** The actor says {@code text} aloud. */
    record Say(long actor, String text) implements WorldCommand {}

    /** The actor shows emote {@code kind} (0 to 3). */
    record Emote(long actor, int kind) implements WorldCommand {}

    /** Sends {@code payload} from the actor to {@code recipient} over the network. */
    record NetworkSend(long actor, long recipient, String payload) implements WorldCommand {}
}

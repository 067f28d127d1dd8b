/*
 * Dispatches each world command to the world, entity, inventory or network access that carries it
 * out, and reports success as a boolean. The compound inventory commands chain their steps with
 * &&, checking first and mutating last, so a failed check stops the chain before anything changes.
 */
package telretra.content.runtime;

import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Crops;
import telretra.content.world.EntityAccess;
import telretra.content.world.InventoryAccess;
import telretra.content.world.ItemStack;
import telretra.content.world.NetworkChannel;
import telretra.content.world.WorldAccess;
import telretra.content.world.WorldCommand;

/**
 * Applies world commands to the live world at the tick boundary. Each command takes effect whole
 * or not at all: its inventory side is checked before the world is touched.
 */
final class CommandApplier {
    /**
     * Block reads and writes.
     */
    private final WorldAccess world;
    /**
     * Entity movement and turning.
     */
    private final EntityAccess entities;
    /**
     * Actors' and containers' inventories.
     */
    private final InventoryAccess inventories;
    /**
     * Delivers NetworkSend payloads.
     */
    private final NetworkChannel network;

    CommandApplier(WorldAccess world, EntityAccess entities, InventoryAccess inventories, NetworkChannel network) {
        this.world = world;
        this.entities = entities;
        this.inventories = inventories;
        this.network = network;
    }

    /** Applies {@code command}; {@code false} when the world refused it. */
    boolean apply(WorldCommand command) {
        // The switch has no default branch, so a new WorldCommand kind needs its own case here.
        return switch (command) {
            case WorldCommand.MoveEntity move -> entities.moveEntity(move.actor(), move.destination());
            case WorldCommand.TurnEntity turn -> entities.turnEntity(turn.actor(), turn.facing());
            case WorldCommand.SetBlock set -> world.setBlock(set.actor(), set.pos(), set.state());
            // Wait, Say and Emote change nothing through this applier and always succeed.
            case WorldCommand.Wait _ -> true;
            case WorldCommand.DigBlock dig -> dig(dig.actor(), dig.pos(), dig.drop());
            case WorldCommand.PlaceBlock place -> place(place.actor(), place.pos(), place.item());
            case WorldCommand.UseItem use -> use(use.actor(), use.pos(), use.item());
            // The holds check comes first so the container is never given items the actor lacks.
            // The actor's items are taken only after the store succeeds.
            case WorldCommand.StoreItem store -> holds(store.actor(), store.stack())
                    && inventories.store(store.actor(), store.pos(), store.stack())
                    && inventories.take(store.actor(), store.stack());
            // The fits check runs before the withdraw, so the items leave the container only when
            // the actor has room for them.
            case WorldCommand.WithdrawItem withdraw -> fits(withdraw.actor(), withdraw.stack())
                    && inventories.withdraw(withdraw.actor(), withdraw.pos(), withdraw.stack())
                    && inventories.give(withdraw.actor(), withdraw.stack());
            case WorldCommand.GiveItem give -> inventories.give(give.actor(), give.stack());
            case WorldCommand.TakeItem take -> inventories.take(take.actor(), take.stack());
            case WorldCommand.Say _ -> true;
            case WorldCommand.Emote _ -> true;
            case WorldCommand.NetworkSend send -> network.send(send.actor(), send.recipient(), send.payload());
        };
    }

    /** Breaks a non-air block; the drop goes to the actor's inventory, which must have room for it. */
    private boolean dig(long actor, BlockPos pos, ItemStack drop) {
        // An actor without an inventory may still dig; the drop is then lost.
        boolean keeps = !drop.isEmpty() && inventories.inventoryOf(actor).isPresent();
        // Digging air fails. A drop that is kept but does not fit also fails before the block is
        // touched.
        if (world.blockAt(pos).isAir() || (keeps && !fits(actor, drop))) {
            return false;
        }
        // If the world refuses the break, no drop is given.
        if (!world.setBlock(actor, pos, BlockState.AIR)) {
            return false;
        }
        // With nothing to keep, the break alone counts as success.
        return !keeps || inventories.give(actor, drop);
    }

    /** Places one held item as the block of the same id. */
    private boolean place(long actor, BlockPos pos, ItemStack item) {
        // The holds check comes before setBlock, so a block is never placed without the item. The
        // item is taken only after the placement succeeds.
        return holds(actor, item)
                && world.setBlock(actor, pos, new BlockState(item.item()))
                && inventories.take(actor, item);
    }

    /** An empty item harvests a ripe crop into the actor's inventory; seeds are planted on farmland. */
    private boolean use(long actor, BlockPos pos, ItemStack item) {
        // Read once and used by both the harvest and the planting branch.
        BlockState target = world.blockAt(pos);
        if (item.isEmpty()) {
            // Harvesting needs a ripe crop and room for Crops.HARVEST before the crop block is
            // cleared.
            return Crops.ripe(target)
                    && fits(actor, Crops.HARVEST)
                    && world.setBlock(actor, pos, BlockState.AIR)
                    && inventories.give(actor, Crops.HARVEST);
        }
        // Any non-empty item other than Crops.SEEDS fails. Planting also checks the block below
        // pos.
        return item.item().equals(Crops.SEEDS)
                && Crops.canPlant(target, world.blockAt(pos.down()))
                && holds(actor, item)
                && world.setBlock(actor, pos, Crops.PLANTED)
                && inventories.take(actor, item);
    }

    /** Whether the actor carries all of {@code stack}. */
    private boolean holds(long actor, ItemStack stack) {
        // An actor with no inventory holds nothing, so this is false.
        return inventories.inventoryOf(actor).map(inventory -> inventory.count(stack.item()) >= stack.count()).orElse(false);
    }

    /** Whether all of {@code stack} fits the actor's inventory. */
    private boolean fits(long actor, ItemStack stack) {
        // Fits when insert returns a present value; an actor with no inventory has no room.
        return inventories.inventoryOf(actor).map(inventory -> inventory.insert(stack).isPresent()).orElse(false);
    }
}

/*
 * Turns the bot API calls of a VM program into world commands and answers for one execution slice.
 * `table()` wraps every API function so that it only suspends the program unless a slice or a
 * replay is active. Queries return their value at once and record it in `answers`. Actions build a
 * `Pending` command through `block()` and suspend the VM. `beginSlice` must come first, since it
 * sets the context and clears the per-slice state. A later replay with `replaying(true)` reads
 * back the recorded answers in call order instead of asking the world again.
 */
package telretra.content.exec;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

import org.jspecify.annotations.Nullable;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.ExecutionContext;
import telretra.content.world.BlockPos;
import telretra.content.world.BlockState;
import telretra.content.world.Crops;
import telretra.content.world.Direction;
import telretra.content.world.EntityState;
import telretra.content.world.Inventory;
import telretra.content.world.ItemStack;
import telretra.content.world.WorldCommand;
import telretra.lang.api.ApiConstantInfo;
import telretra.lang.api.ApiFunctionInfo;
import telretra.lang.api.ApiFunctions;
import telretra.lang.api.generated.BlocksApi;
import telretra.lang.api.generated.BotApi;
import telretra.lang.libc.Libc;
import telretra.lang.libc.Stdin;
import telretra.lang.vm.Syscall;
import telretra.lang.vm.SyscallContext;
import telretra.lang.vm.SyscallDescriptor;
import telretra.lang.vm.SyscallTable;
import telretra.lang.vm.VmMemory;

public final class BotBindings {

    /**
     * Not read anywhere in this class.
     */
    public static final int READ_TIMEOUT_TICKS = 600;

    /**
     * `OK` and `FAIL` are the raw results handed back to the program; several actions use a
     * different success value, such as a block id or an item count.
     */
    private static final long OK = 0L;
    private static final long FAIL = -1L;

    /**
     * These four fields are valid only between `beginSlice` and `endSlice`. `beginSlice` clears
     * `pending` and `worldEffect`, and `block()` or `readInt` set them again.
     */
    private @Nullable ExecutionContext context;
    private boolean inSlice;
    private @Nullable Pending pending;
    private boolean worldEffect;

    /**
     * Describes one suspended world action: the command, how long it lasts in ticks, and which
     * result the program gets on success or failure. `readsLine` marks a wait for console input.
     */
    @RecordInfo({"command", "ticks", "onSuccess", "onFailure", "readsLine"})
    public record Pending(WorldCommand command, int ticks, long onSuccess, long onFailure, boolean readsLine) {

        // Covers the common case of a command that is not waiting on input.
        public Pending(WorldCommand command, int ticks, long onSuccess, long onFailure) {
            this(command, ticks, onSuccess, onFailure, false);
        }

        // Waits on the given actor for the `bot_read_int` tick count, with `readsLine` set and a
        // failure result either way.
        public static Pending read(long actor) {
            return new Pending(new WorldCommand.Wait(actor), BotApi.BOT_READ_INT.ticks(), FAIL, FAIL, true);
        }
    }

    /**
     * Holds every answer recorded in the current slice; `recorded` counts the writes and
     * `replayed` counts the reads during replay. The array starts at 8 entries and doubles when
     * full.
     */
    private long[] answers = new long[8];
    private int recorded;
    private int replayed;
    private boolean replaying;
    private boolean indexed;
    /**
     * These three arrays are indexed by block id and filled lazily by `index()` once per slice.
     * `counts` is cleared on each rebuild, while `distances` and `nearest` are simply overwritten
     * when a kind is first seen.
     */
    private final int[] counts = new int[BLOCK_IDS];
    private final int[] distances = new int[BLOCK_IDS];
    private final BlockPos[] nearest = new BlockPos[BLOCK_IDS];

    /**
     * A percentage passed to `AutomatonModel.Hardware.scaleTicks` for every command except `Wait`.
     */
    private int speedPercent = 100;

    public void setActionSpeed(int percent) {
        // Zero or negative speeds are rejected before they reach the tick scaling.
        if (percent <= 0) {
            throw new IllegalArgumentException("Action speed must be positive, got " + percent);
        }
        speedPercent = percent;
    }

    /**
     * Surrounding whitespace is stripped and anything outside int range yields -1. Input "-1"
     * therefore cannot be told apart from a parse failure.
     */
    public static long parseInt(String line) {
        try {
            return Integer.parseInt(line.strip());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Libc costs go in first, and API functions overwrite any libc entry with the same name. The
     * map is returned as an immutable copy.
     */
    public static Map<String, Integer> syscallCosts() {
        Map<String, Integer> costs = new LinkedHashMap<>();
        for (SyscallDescriptor descriptor : Libc.descriptors()) {
            costs.put(descriptor.name(), descriptor.cost());
        }
        for (ApiFunctionInfo info : ApiFunctions.ALL) {
            costs.put(info.name(), info.cost());
        }
        return Map.copyOf(costs);
    }

    private static final Map<String, ApiConstantInfo> BLOCKS = blockTable();

    /**
     * Keys are block id strings; constants without a block name are left out, so `blockInfo` maps
     * them to `BLOCK_UNKNOWN`.
     */
    private static Map<String, ApiConstantInfo> blockTable() {
        Map<String, ApiConstantInfo> blocks = new LinkedHashMap<>();
        for (ApiConstantInfo constant : BlocksApi.CONSTANTS) {
            if (constant.block() != null) {
                blocks.put(constant.block(), constant);
            }
        }
        return Map.copyOf(blocks);
    }

    private static final Map<String, Integer> ITEM_BLOCKS = itemTable();

    /**
     * Block names come first, and item names are added with `putIfAbsent`. If an item name equals
     * a block name, the block's value wins.
     */
    private static Map<String, Integer> itemTable() {
        Map<String, Integer> items = new LinkedHashMap<>();
        BLOCKS.forEach((block, info) -> items.put(block, info.value()));
        for (ApiConstantInfo constant : BlocksApi.CONSTANTS) {
            if (constant.item() != null) {
                items.putIfAbsent(constant.item(), constant.value());
            }
        }
        return Map.copyOf(items);
    }

    /**
     * Size of the per-block arrays: the largest constant value plus one, so that every `blockId`
     * result is a valid index. With no constants at all it is 1.
     */
    private static final int BLOCK_IDS = BlocksApi.CONSTANTS.stream()
            .mapToInt(ApiConstantInfo::value).max().orElse(0) + 1;

    /**
     * Any block state whose id string is not in the table is reported as `BLOCK_UNKNOWN`.
     */
    public static ApiConstantInfo blockInfo(BlockState state) {
        return BLOCKS.getOrDefault(state.id().toString(), BlocksApi.BLOCK_UNKNOWN);
    }

    public static int blockId(BlockState state) {
        return blockInfo(state).value();
    }

    /**
     * A block whose info has no item name drops nothing; otherwise the drop is one of that item.
     */
    public static ItemStack dropOf(BlockState state) {
        String item = blockInfo(state).item();
        return item == null ? ItemStack.EMPTY : new ItemStack(ContentId.parse(item), 1);
    }

    public SyscallTable table() {
        SyscallTable.Builder builder = Libc.builder();
        for (ApiFunctionInfo info : ApiFunctions.ALL) {
            // The live binding is resolved once per function while the table is built, so a name
            // without a case fails here and not on the first call.
            Syscall live = binding(info);
            // Outside a slice or replay, bot calls just suspend the program.
            builder.bind(info.descriptor(), c -> {
                if (!inSlice && !replaying) {
                    c.suspend();
                } else {
                    live.invoke(c);
                }
            });
        }
        return builder.build();
    }

    /**
     * Must run before any bot call in a slice. Resetting `recorded` starts a new answer log, and
     * clearing `indexed` forces the next scan to read this slice's snapshot.
     */
    void beginSlice(ExecutionContext context) {
        this.context = context;
        this.inSlice = true;
        this.pending = null;
        this.worldEffect = false;
        this.recorded = 0;
        this.indexed = false;
    }

    void endSlice() {
        this.inSlice = false;
    }

    /**
     * Restarting `replayed` at 0 makes the replay consume the answers from the first one recorded.
     */
    void replaying(boolean replaying) {
        this.replaying = replaying;
        this.replayed = 0;
    }

    // Live answers are recorded so that a replay of the slice sees the same values.
    private long answer(LongSupplier live) {
        // During replay the supplier is never evaluated, so the world is not queried. The value is
        // simply the next recorded one in call order.
        if (replaying) {
            if (replayed >= recorded) {
                throw new IllegalStateException("Replay asked for a bot answer the slice did not record");
            }
            return answers[replayed++];
        }
        long value = live.getAsLong();
        // With 8 answers already stored, the ninth call doubles the array to 16 before writing.
        if (recorded == answers.length) {
            answers = Arrays.copyOf(answers, recorded * 2);
        }
        answers[recorded++] = value;
        return value;
    }

    Optional<Pending> pending() {
        return Optional.ofNullable(pending);
    }

    boolean worldEffect() {
        return worldEffect;
    }

    /**
     * Maps each API name to its handler. Queries wrap their value in `answer()` so that it is
     * recorded; movement, turning and waiting go through `block()`, which suspends with a pending
     * command.
     */
    private Syscall binding(ApiFunctionInfo info) {
        return switch (info.name()) {
            case "bot_move_forward" -> c -> block(c, new WorldCommand.MoveEntity(self().id(), front()), info.ticks(), OK, FAIL);
            case "bot_turn_left" -> c -> block(c, new WorldCommand.TurnEntity(self().id(), self().facing().left()), info.ticks(), OK, FAIL);
            case "bot_turn_right" -> c -> block(c, new WorldCommand.TurnEntity(self().id(), self().facing().right()), info.ticks(), OK, FAIL);
            case "bot_dig" -> c -> dig(c, front());
            case "bot_place" -> c -> place(c, info.ticks(), front());
            // Looks at the block in the cell the bot faces, reported as a block id.
            case "bot_look" -> c -> c.result(answer(() -> blockId(context().snapshot().blockAt(front()))));
            case "bot_move_back" -> c -> move(c, self().position().towards(self().facing().opposite()), info.ticks());
            case "bot_move_up" -> c -> move(c, self().position().up(), info.ticks());
            case "bot_move_down" -> c -> move(c, self().position().down(), info.ticks());
            case "bot_turn_around" -> c -> block(c, new WorldCommand.TurnEntity(self().id(), self().facing().opposite()), info.ticks(), OK, FAIL);
            case "bot_face" -> c -> face(c, info.ticks());
            case "bot_dig_up" -> c -> dig(c, self().position().up());
            case "bot_dig_down" -> c -> dig(c, self().position().down());
            case "bot_place_up" -> c -> place(c, info.ticks(), self().position().up());
            case "bot_place_down" -> c -> place(c, info.ticks(), self().position().down());
            case "bot_look_up" -> c -> c.result(answer(() -> blockId(context().snapshot().blockAt(self().position().up()))));
            case "bot_look_down" -> c -> c.result(answer(() -> blockId(context().snapshot().blockAt(self().position().down()))));
            // The block id comes from argument 0 and is read inside the supplier, so replay skips
            // both the read and the scan.
            case "bot_scan" -> c -> c.result(answer(() -> scan(c.intArgument(0))));
            case "bot_find" -> this::find;
            case "bot_count" -> c -> c.result(answer(() -> inSlot(c.intArgument(0), ItemStack::count)));
            case "bot_item" -> c -> c.result(answer(() -> inSlot(c.intArgument(0), BotBindings::itemBlockId)));
            case "bot_find_item" -> c -> c.result(answer(() -> findItem(c.intArgument(0))));
            case "bot_free_slots" -> c -> c.result(answer(this::freeSlots));
            case "bot_chest_put" -> c -> chest(c, info.ticks(), true);
            case "bot_chest_take" -> c -> chest(c, info.ticks(), false);
            case "bot_emote" -> c -> emote(c, info.ticks());
            case "bot_position" -> this::position;
            case "bot_facing" -> c -> c.result(answer(() -> self().facing().value()));
            case "bot_say" -> this::say;
            case "bot_wait" -> this::wait;
            case "bot_read_int" -> this::readInt;
            case "bot_inspect" -> c -> c.result(answer(() -> Crops.age(context().snapshot().blockAt(front()))));
            case "bot_use" -> c -> use(c, info.ticks());
            // Arguments are right, up and forward offsets relative to the bot's facing; see
            // `blockAt`.
            case "world_block_at" -> c -> c.result(answer(() -> blockAt(c.intArgument(0), c.intArgument(1), c.intArgument(2))));
            default -> throw new IllegalStateException("No binding for API function " + info.name());
        };
    }

    /**
     * During replay the result is the next recorded answer. In a live slice, dig fails on a block
     * that is not diggable, or on a drop that the bot's inventory cannot take when it has one.
     */
    private void dig(SyscallContext c, BlockPos at) {
        if (replaying) {
            c.result(answer(() -> FAIL));
            return;
        }
        BlockState target = context().snapshot().blockAt(at);
        ApiConstantInfo info = blockInfo(target);
        if (!info.diggable()) {
            c.result(answer(() -> FAIL));
            return;
        }
        ItemStack drop = dropOf(target);
        Optional<Inventory> inventory = context().snapshot().inventoryOf(self().id());
        // When the bot has no inventory at all, the dig goes ahead and the drop is still put in
        // the command.
        if (!drop.isEmpty() && inventory.isPresent() && inventory.get().insert(drop).isEmpty()) {
            c.result(answer(() -> FAIL));
            return;
        }
        // The delay is the block's own `digTicks`, not the API function's ticks, and success
        // returns the dug block's id.
        block(c, new WorldCommand.DigBlock(self().id(), at, drop), info.digTicks(), info.value(), FAIL);
    }

    /**
     * Argument 0 is the inventory slot to place from.
     */
    private void place(SyscallContext c, int ticks, BlockPos at) {
        if (replaying) {
            c.result(answer(() -> FAIL));
            return;
        }
        int slot = c.intArgument(0);
        Optional<Inventory> inventory = context().snapshot().inventoryOf(self().id());
        if (inventory.isEmpty() || slot < 0 || slot >= inventory.get().size()) {
            c.result(answer(() -> FAIL));
            return;
        }
        ItemStack stack = inventory.get().slot(slot);
        // Placing fails on an empty slot, an item that is not a block, wheat, or a target cell
        // that is not air. Only a single item from the stack goes into the command.
        if (stack.isEmpty() || !BLOCKS.containsKey(stack.item().toString())
                || stack.item().equals(Crops.WHEAT) || !context().snapshot().blockAt(at).isAir()) {
            c.result(answer(() -> FAIL));
            return;
        }
        block(c, new WorldCommand.PlaceBlock(self().id(), at, new ItemStack(stack.item(), 1)), ticks, OK, FAIL);
    }

    private void move(SyscallContext c, BlockPos to, int ticks) {
        block(c, new WorldCommand.MoveEntity(self().id(), to), ticks, OK, FAIL);
    }

    private void face(SyscallContext c, int ticks) {
        int dir = c.intArgument(0);
        // Only directions 0 to 3 are accepted. During replay the recorded answer is returned
        // before any turn is queued.
        if (replaying || dir < 0 || dir > 3) {
            c.result(answer(() -> FAIL));
            return;
        }
        block(c, new WorldCommand.TurnEntity(self().id(), Direction.fromValue(dir)), ticks, OK, FAIL);
    }

    /**
     * `put` moves from the bot into the container in front, and false moves the other way. Success
     * returns the number of items in the moved stack.
     */
    private void chest(SyscallContext c, int ticks, boolean put) {
        if (replaying) {
            c.result(answer(() -> FAIL));
            return;
        }
        int slot = c.intArgument(0);
        Optional<Inventory> bot = inventory();
        Optional<Inventory> chest = context().snapshot().containerAt(front());
        if (bot.isEmpty() || chest.isEmpty()) {
            c.result(answer(() -> FAIL));
            return;
        }
        Inventory from = put ? bot.get() : chest.get();
        Inventory to = put ? chest.get() : bot.get();
        // The whole stack in the source slot must fit into the target, checked against the
        // snapshot's insert result, before a command is queued.
        if (slot < 0 || slot >= from.size() || from.slot(slot).isEmpty() || to.insert(from.slot(slot)).isEmpty()) {
            c.result(answer(() -> FAIL));
            return;
        }
        ItemStack stack = from.slot(slot);
        WorldCommand command = put
                ? new WorldCommand.StoreItem(self().id(), front(), stack)
                : new WorldCommand.WithdrawItem(self().id(), front(), stack);
        block(c, command, ticks, stack.count(), FAIL);
    }

    /**
     * The emote is emitted right away in a live slice, and the bot then waits the function's ticks
     * with a success result either way. `floorMod` keeps the emote index in 0 to 3, so -1 becomes
     * 3.
     */
    private void emote(SyscallContext c, int ticks) {
        if (!replaying) {
            context().emit(new WorldCommand.Emote(self().id(), Math.floorMod(c.intArgument(0), 4)));
            worldEffect = true;
        }
        block(c, new WorldCommand.Wait(self().id()), ticks, OK, OK);
    }

    private Optional<Inventory> inventory() {
        return context().snapshot().inventoryOf(self().id());
    }

    /**
     * Returns `FAIL` when there is no inventory or the slot is out of range; otherwise it applies
     * `what` to the stack in that slot.
     */
    private long inSlot(int slot, ToLongFunction<ItemStack> what) {
        Optional<Inventory> inventory = inventory();
        if (inventory.isEmpty() || slot < 0 || slot >= inventory.get().size()) {
            return FAIL;
        }
        return what.applyAsLong(inventory.get().slot(slot));
    }

    /**
     * Returns the first slot whose item maps to the given block id. Empty slots map to air, so
     * searching for air gives the first empty slot.
     */
    private long findItem(int block) {
        List<ItemStack> slots = inventory().map(Inventory::slots).orElse(RuntimeCompat.listOf());
        for (int slot = 0; slot < slots.size(); slot++) {
            if (itemBlockId(slots.get(slot)) == block) {
                return slot;
            }
        }
        return FAIL;
    }

    /**
     * A bot without an inventory reports 0 free slots.
     */
    private long freeSlots() {
        return inventory().map(i -> i.slots().stream().filter(ItemStack::isEmpty).count()).orElse(0L);
    }

    /**
     * Empty stacks count as air, and items missing from the item table count as `BLOCK_UNKNOWN`.
     */
    static int itemBlockId(ItemStack stack) {
        return stack.isEmpty() ? BlocksApi.BLOCK_AIR.value()
                : ITEM_BLOCKS.getOrDefault(stack.item().toString(), BlocksApi.BLOCK_UNKNOWN.value());
    }

    private long scan(int block) {
        // Scanning for air returns -1 at once and does not build the index.
        if (block == BlocksApi.BLOCK_AIR.value()) {
            return -1L;
        }
        index();
        // Ids outside the array range count as 0 instead of throwing.
        return block >= 0 && block < BLOCK_IDS ? counts[block] : 0;
    }

    /**
     * Argument 1 is a VM address for three ints (x, y, z). It is checked before anything is
     * recorded, so a memory fault leaves the answer log untouched.
     */
    private void find(SyscallContext c) {
        int block = c.intArgument(0);
        long address = c.argument(1);
        if (!storable(c, address)) {
            return;
        }
        // The distance is recorded, and the coordinates are stored, only when at least one block
        // of that kind exists. Otherwise the result is -1 and memory is not changed.
        long distance = answer(() -> scan(block) > 0 ? distances[block] : -1);
        if (distance >= 0) {
            storePos(c.memory(), address, () -> nearest[block]);
        }
        c.result(distance);
    }

    // Counts every visible block kind and remembers the nearest one by Manhattan distance.
    private void index() {
        // The index is built at most once per slice from the snapshot; `beginSlice` clears the
        // flag.
        if (indexed) {
            return;
        }
        indexed = true;
        Arrays.fill(counts, 0);
        BlockPos origin = self().position();
        for (Map.Entry<BlockPos, BlockState> cell : context().snapshot().blocks().entrySet()) {
            int id = blockId(cell.getValue());
            BlockPos at = cell.getKey();
            int distance = Math.abs(at.x() - origin.x()) + Math.abs(at.y() - origin.y()) + Math.abs(at.z() - origin.z());
            // The first block of a kind always sets its distance and position, and later blocks
            // replace them only when strictly closer. With blocks at distances 5 and then 3,
            // `nearest` ends at the distance-3 cell; a tie keeps the earlier cell.
            if (counts[id]++ == 0 || distance < distances[id]) {
                distances[id] = distance;
                nearest[id] = at;
            }
        }
    }

    private void use(SyscallContext c, int ticks) {
        if (replaying) {
            c.result(answer(() -> FAIL));
            return;
        }
        BlockState target = context().snapshot().blockAt(front());
        Optional<Inventory> inventory = context().snapshot().inventoryOf(self().id());
        ItemStack item;
        // A ripe crop is harvested, which needs room for the harvest in the inventory. Otherwise
        // argument 0 must name a seeds slot and the target must allow planting over the block
        // below it.
        if (Crops.ripe(target)) {
            if (inventory.isEmpty() || inventory.get().insert(Crops.HARVEST).isEmpty()) {
                c.result(answer(() -> FAIL));
                return;
            }
            item = ItemStack.EMPTY;
        } else {
            int slot = c.intArgument(0);
            if (inventory.isEmpty() || slot < 0 || slot >= inventory.get().size()
                    || !inventory.get().slot(slot).item().equals(Crops.SEEDS)
                    || !Crops.canPlant(target, context().snapshot().blockAt(front().down()))) {
                c.result(answer(() -> FAIL));
                return;
            }
            item = Crops.SEED;
        }
        block(c, new WorldCommand.UseItem(self().id(), front(), item), ticks, OK, FAIL);
    }

    /**
     * Sets no result, only the three coordinates at the address given in argument 0.
     */
    private void position(SyscallContext c) {
        long address = c.argument(0);
        if (storable(c, address)) {
            storePos(c.memory(), address, () -> self().position());
        }
    }

    /**
     * Checks three 4-byte fields at address, address+4 and address+8, and raises a memory fault on
     * the first one that fails.
     */
    private static boolean storable(SyscallContext c, long address) {
        for (int field = 0; field < 3; field++) {
            if (!c.memory().checkStore(address + 4 * field, 4)) {
                c.memoryFault();
                return false;
            }
        }
        return true;
    }

    /**
     * Each coordinate is recorded as its own answer, so a replay consumes three answers here.
     */
    private void storePos(VmMemory memory, long address, Supplier<BlockPos> pos) {
        memory.putInt((int) address, (int) answer(() -> pos.get().x()));
        memory.putInt((int) address + 4, (int) answer(() -> pos.get().y()));
        memory.putInt((int) address + 8, (int) answer(() -> pos.get().z()));
    }

    private void say(SyscallContext c) {
        long address = c.argument(0);
        VmMemory memory = c.memory();
        int limit = c.options().consoleLimitBytes();
        // The buffer is the console limit capped at 4096 bytes. Text longer than the buffer is cut
        // off silently.
        byte[] bytes = new byte[Math.min(limit, 4096)];
        int length = 0;
        while (true) {
            // Each byte is checked before it is read, including the byte just past a full buffer.
            // For example, with a 4-byte buffer and the text "hello", five bytes are checked and
            // "hell" is kept.
            if (!memory.checkLoad(address + length, 1)) {
                c.memoryFault();
                return;
            }
            byte value = memory.getByte((int) (address + length));
            if (value == 0 || length == bytes.length) {
                break;
            }
            bytes[length++] = value;
        }
        // The world sees the text only in a live slice, but the console gets the bytes plus a
        // newline on replay too.
        if (!replaying) {
            String text = new String(bytes, 0, length, StandardCharsets.UTF_8);
            context().emit(new WorldCommand.Say(self().id(), text));
            worldEffect = true;
        }
        c.writeConsole(bytes, 0, length);
        c.writeConsole('\n');
    }

    private void wait(SyscallContext c) {
        int ticks = c.intArgument(0);
        // A zero or negative wait returns 0 at once, with no pending command.
        if (ticks <= 0) {
            c.result(0);
            return;
        }
        block(c, new WorldCommand.Wait(self().id()), ticks, OK, OK);
    }

    private void readInt(SyscallContext c) {
        Stdin.Reader reader = Stdin.reader(c);
        String line = reader.line();
        // When no full line is available yet and input has not ended, the call suspends without
        // committing, so it runs again later.
        if (line == null && !reader.eof()) {
            worldEffect = true;
            c.suspend();
            return;
        }
        reader.commit(c);
        // At end of input the result is `FAIL`; otherwise the line is parsed, and bad text also
        // yields -1.
        c.result(line == null ? FAIL : parseInt(line));
    }

    private void block(SyscallContext c, WorldCommand command, int ticks, long onSuccess, long onFailure) {
        // `Wait` commands keep their exact tick count, and every other command is scaled by
        // `speedPercent`.
        int duration = command instanceof WorldCommand.Wait ? ticks : AutomatonModel.Hardware.scaleTicks(ticks, speedPercent);
        pending = new Pending(command, duration, onSuccess, onFailure);
        // Sets the pending command that the caller picks up through `pending()` after the
        // suspension.
        worldEffect = true;
        c.suspend();
    }

    private long blockAt(int right, int up, int forward) {
        BlockPos origin = self().position();
        Direction facing = self().facing();
        Direction side = facing.right();
        // Long arithmetic catches int overflow: any coordinate that does not fit in an int is
        // reported as `BLOCK_UNKNOWN`. For example, at (10,64,10), facing a direction with delta
        // (0,-1) whose right has delta (1,0), `blockAt(1,0,2)` reads (11,64,8).
        long x = origin.x() + (long) forward * facing.deltaX() + (long) right * side.deltaX();
        long y = (long) origin.y() + up;
        long z = origin.z() + (long) forward * facing.deltaZ() + (long) right * side.deltaZ();
        if (x != (int) x || y != (int) y || z != (int) z) {
            return BlocksApi.BLOCK_UNKNOWN.value();
        }
        BlockPos target = new BlockPos((int) x, (int) y, (int) z);
        // Cells outside the snapshot's view are unknown rather than looked up.
        if (!context().snapshot().view().contains(target)) {
            return BlocksApi.BLOCK_UNKNOWN.value();
        }
        return blockId(context().snapshot().blockAt(target));
    }

    private ExecutionContext context() {
        ExecutionContext current = context;
        // Replay may use the context after `endSlice`, since it reuses the last slice's context,
        // but nothing else may.
        if (current == null || (!inSlice && !replaying)) {
            throw new IllegalStateException("Bot bindings invoked outside a slice");
        }
        return current;
    }

    private EntityState self() {
        return context().self();
    }

    /**
     * The cell one step in the bot's current facing, taken from the snapshot's entity state.
     */
    private BlockPos front() {
        return self().position().towards(self().facing());
    }
}

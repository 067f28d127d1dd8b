package telretra.content.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;

/**
 * A fixed-size inventory: immutable, with stacking insertion and removal.
 * <p>
 * Slots hold {@link ItemStack}s. Empty slots are explicit
 * {@link ItemStack#EMPTY} entries, so {@link #size()} is the slot count.
 */
@RecordInfo("slots")
public record Inventory(List<ItemStack> slots) {

    /** The maximum stack size. */
    public static final int MAX_STACK = 64;

    public Inventory {
        slots = RuntimeCompat.listCopyOf(slots);
    }

    /**
     * A size of zero is allowed; such an inventory rejects every non-empty insert.
     */
    public static Inventory empty(int size) {
        if (size < 0) throw new IllegalArgumentException("Negative inventory size: " + size);
        return new Inventory(Collections.nCopies(size, ItemStack.EMPTY));
    }

    /** An inventory of {@code size} slots holding exactly {@code counts}; throws if they don't fit. */
    public static Inventory of(int size, Map<ContentId, Integer> counts) {
        // Entries go in one at a time in the map's iteration order. The first that doesn't fit
        // throws, and a zero count throws in the ItemStack constructor.
        Inventory inventory = empty(size);
        for (Map.Entry<ContentId, Integer> entry : counts.entrySet()) {
            inventory = inventory
                .insert(new ItemStack(entry.getKey(), entry.getValue()))
                .orElseThrow(() -> new IllegalArgumentException(
                    "Inventory of " + size + " slots cannot hold " + counts));
        }
        return inventory;
    }

    /** Number of slots. */
    public int size() { return slots.size(); }

    public ItemStack slot(int index) { return slots.get(index); }

    /** Total count of {@code item} across all slots. */
    public int count(ContentId item) {
        int total = 0;
        for (ItemStack stack : slots) {
            if (!stack.isEmpty() && stack.item().equals(item)) total += stack.count();
        }
        return total;
    }

    /** Aggregated item counts over all slots. */
    public Map<ContentId, Integer> counts() {
        // Sorted by the item ids' natural ordering, so the result doesn't depend on which slots
        // hold what.
        TreeMap<ContentId, Integer> counts = new TreeMap<>();
        for (ItemStack stack : slots) {
            if (!stack.isEmpty()) counts.merge(stack.item(), stack.count(), Integer::sum);
        }
        return Collections.unmodifiableMap(counts);
    }

    /**
     * Inserts a stack: first-fit, filling partial stacks of the same item (up
     * to {@link #MAX_STACK}) before empty slots. Atomic — empty when {@code
     * stack} doesn't fit entirely; an empty insert succeeds unchanged.
     */
    public Optional<Inventory> insert(ItemStack stack) {
        if (stack.isEmpty()) return Optional.of(this);
        // Free space is summed before anything changes, which keeps the insert all-or-nothing.
        // With 40 of the item in one slot plus one empty slot, room is 24 + 64 = 88. The max(0, …)
        // ignores slots above MAX_STACK, which withSlot can create.
        int room = 0;
        for (ItemStack slot : slots) {
            if (slot.isEmpty()) room += MAX_STACK;
            else if (slot.item().equals(stack.item())) room += Math.max(0, MAX_STACK - slot.count());
        }
        if (room < stack.count()) return Optional.empty();

        List<ItemStack> next = new ArrayList<>(slots);
        int remaining = stack.count();
        // First pass tops up existing stacks of the item in slot order, so the item is not spread
        // into new slots while partial ones have space.
        for (int index = 0; index < next.size() && remaining > 0; index++) {
            ItemStack slot = next.get(index);
            if (!slot.isEmpty() && slot.item().equals(stack.item())) {
                int slotRoom = Math.max(0, MAX_STACK - slot.count());
                int added = Math.min(remaining, slotRoom);
                next.set(index, slot.grow(added));
                remaining -= added;
            }
        }
        // Second pass fills empty slots up to MAX_STACK each. For example, 100 items into an empty
        // inventory become 64 + 36.
        for (int index = 0; index < next.size() && remaining > 0; index++) {
            if (next.get(index).isEmpty()) {
                int added = Math.min(remaining, MAX_STACK);
                next.set(index, new ItemStack(stack.item(), added));
                remaining -= added;
            }
        }
        return Optional.of(new Inventory(next));
    }

    /** Removes all of {@code stack}'s count of its item, or empty if it isn't all there. */
    public Optional<Inventory> remove(ItemStack stack) {
        if (stack.isEmpty()) return Optional.of(this);
        // The total is checked first, so a short remove changes nothing.
        if (count(stack.item()) < stack.count()) return Optional.empty();

        List<ItemStack> next = new ArrayList<>(slots);
        int remaining = stack.count();
        // Takes from the lowest slots first. A slot drained to zero becomes EMPTY through grow.
        for (int index = 0; index < next.size() && remaining > 0; index++) {
            ItemStack slot = next.get(index);
            if (!slot.isEmpty() && slot.item().equals(stack.item())) {
                int taken = Math.min(remaining, slot.count());
                next.set(index, slot.grow(-taken));
                remaining -= taken;
            }
        }
        return Optional.of(new Inventory(next));
    }

    /** Replaces one slot's contents. */
    public Inventory withSlot(int index, ItemStack stack) {
        // Unlike insert, this does not enforce MAX_STACK or the item in the slot.
        List<ItemStack> next = new ArrayList<>(slots);
        next.set(index, stack);
        return new Inventory(next);
    }
}

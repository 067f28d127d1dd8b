package telretra.content.world;

import telretra.compat.RecordInfo;
import telretra.content.ContentId;

/**
 * A stack of items: a count of one item identifier.
 * <p>
 * An empty stack carries the conventional empty item id
 * {@code minecraft:air} with count {@code 0}.
 */
@RecordInfo({"item", "count"})
public record ItemStack(ContentId item, int count) {

    /** The conventional empty item id. */
    private static final ContentId EMPTY_ITEM = new ContentId("minecraft", "air");

    /** The empty stack. */
    public static final ItemStack EMPTY = new ItemStack(EMPTY_ITEM, 0);

    public ItemStack {
        if (count < 0) throw new IllegalArgumentException("Negative item count: " + count);
        // This makes a zero count with the empty item id the only empty form, so isEmpty can test
        // the count alone.
        if (count == 0 && !item.equals(EMPTY_ITEM)) {
            throw new IllegalArgumentException("Zero count of " + item + ": use ItemStack.EMPTY");
        }
    }

    /**
     * A stack of {@code count} items parsed from a namespaced id like {@code "minecraft:cobblestone"};
     * an id without a namespace gets {@code minecraft}.
     */
    public static ItemStack of(String identifier, int count) {
        // Zero returns EMPTY before the identifier is parsed, and a negative count still throws in
        // the constructor.
        if (count == 0) return EMPTY;
        int colon = identifier.indexOf(':');
        ContentId id = colon < 0 ? new ContentId("minecraft", identifier) : ContentId.parse(identifier);
        return new ItemStack(id, count);
    }

    public boolean isEmpty() { return count == 0; }

    /** Same item, {@code delta} more or fewer; throws if the count would go below zero. */
    public ItemStack grow(int delta) {
        int next = count + delta;
        if (next < 0) throw new IllegalArgumentException("Cannot remove " + Math.negateExact(delta) + " from " + this);
        // Returning EMPTY at zero keeps the constructor's rule that zero stacks carry the empty
        // id.
        return next == 0 ? EMPTY : new ItemStack(item, next);
    }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : count + " " + item;
    }
}

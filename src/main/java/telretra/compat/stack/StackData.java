package telretra.compat.stack;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.NBTDynamicOps;
import net.minecraft.util.text.ITextComponent;

import telretra.compat.RuntimeCompat;
import telretra.compat.codec.Codecs;
import telretra.compat.data.Data;
import telretra.compat.data.DataIn;
import telretra.compat.data.DataOut;

/** Telretra-owned data on a stack, kept under prefixed keys of the stack's tag. */
public final class StackData
{

    /** Telretra keys all carry this prefix; other keys are left alone. */
    private static final String PREFIX = "telretra_";

    private StackData() {}

    /** A stack as its full NBT compound; anything but a compound is refused. */
    private static final Codec<ItemStack> OPTIONAL = Codec.PASSTHROUGH.comapFlatMap(
            dyn ->
            {
                var nbt = dyn.convert(NBTDynamicOps.field_210820_a).getValue();
                // Anything that does not convert to a compound fails here instead of producing a
                // stack.
                return nbt instanceof CompoundNBT tag
                        ? DataResult.success(ItemStack.func_199557_a(tag))
                        : Codecs.fail("A stack is a compound");
            },
            stack -> new Dynamic<>(NBTDynamicOps.field_210820_a, stack.func_77955_b(new CompoundNBT())));

    /** A codec for stacks, the empty stack included. */
    public static Codec<ItemStack> optionalCodec()
    {
        return OPTIONAL;
    }

    /** Reads from a copy of the telretra data, so editing mid-read can't mislead. */
    public static DataIn in(ItemStack stack)
    {
        return Data.in(tag(stack));
    }

    /** Replaces the stack's telretra data with what {@code body} writes. */
    public static void edit(ItemStack stack, Consumer<DataOut> body)
    {
        replace(stack, Data.toTag(body));
    }

    public static <T> Optional<T> read(ItemStack stack, Codec<T> codec)
    {
        // A parse failure becomes an empty Optional and its message is dropped. Only the telretra_
        // keys are parsed.
        return codec.parse(NBTDynamicOps.field_210820_a, tag(stack)).result();
    }

    public static <T> void write(ItemStack stack, Codec<T> codec, T value)
    {
        // The stack is touched only after encoding has returned a value.
        replace(stack, (CompoundNBT) Codecs.orThrow(codec.encodeStart(NBTDynamicOps.field_210820_a, value)));
    }

    /** Same item, same whole tag. */
    public static boolean same(ItemStack a, ItemStack b)
    {
        // Count is not compared. Two untagged stacks of one item are the same.
        return a.func_77973_b() == b.func_77973_b()
                && Objects.equals(a.func_77978_p(), b.func_77978_p());
    }

    /** Only the bare item, nothing attached. */
    public static boolean plain(ItemStack stack, Item item)
    {
        return stack.func_77973_b() == item && !stack.func_77942_o();
    }

    /** A copy of the telretra keys only: editing it must not reach the stack. */
    public static CompoundNBT tag(ItemStack stack)
    {
        var out = new CompoundNBT();
        var nbt = stack.func_77978_p();
        // An untagged stack gives an empty compound, never null.
        if (nbt != null)
            for (var key : nbt.func_150296_c())
                if (key.startsWith(PREFIX))
                    out.func_218657_a(key, Objects.requireNonNull(nbt.func_74781_a(key)).func_74737_b());
        return out;
    }

    /** Replaces the stack's telretra data with a copy of {@code tag}. */
    public static void setTag(ItemStack stack, CompoundNBT tag)
    {
        replace(stack, tag.func_74737_b());
    }

    /**
     * Non-{@code telretra_} keys go untouched; all {@code telretra_} keys are
     * dropped and replaced by {@code data}. An empty result clears the tag.
     */
    private static void replace(ItemStack stack, CompoundNBT data)
    {
        var merged = stack.func_77978_p();
        // The work is done on a copy so the stack's tag changes only once, at the final set.
        var next = merged == null ? new CompoundNBT() : merged.func_74737_b();
        // Keys are removed from next inside this loop, so it walks a list taken beforehand, not
        // next's live key set.
        for (var key : RuntimeCompat.listCopyOf(next.func_150296_c()))
            if (key.startsWith(PREFIX))
                next.func_82580_o(key);
        // Keys from data go in unchecked. Only those starting with telretra_ are seen by tag() and
        // cleared by the next replace.
        for (var key : data.func_150296_c())
            next.func_218657_a(key, Objects.requireNonNull(data.func_74781_a(key)));
        // An empty result stores null, so an untagged stack stays untagged and still counts as
        // plain.
        stack.func_77982_d(next.isEmpty() ? null : next);
    }

    public static boolean has(ItemStack stack)
    {
        // True only when at least one telretra_ key exists.
        return !tag(stack).isEmpty();
    }

    /** Sets the stack's display name. */
    public static void rename(ItemStack stack, ITextComponent name)
    {
        stack.func_200302_a(name);
    }

    /** Whether the stack carries a custom display name. */
    public static boolean isNamed(ItemStack stack)
    {
        return stack.func_82837_s();
    }
}

// Stand-in for the host game (Minecraft 1.16.5): a count of one item with an optional tag, written from the mod's calls alone.
package net.minecraft.item;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import net.minecraft.nbt.ByteNBT;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.INBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.stats.Stats;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.IItemProvider;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.registry.Registry;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;

import org.jspecify.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack field_190927_a = new ItemStack(Item.AIR, 0);

    private final Item item;
    private int count;
    private @Nullable CompoundNBT tag;

    public ItemStack(IItemProvider item) {
        this(item, 1);
    }

    public ItemStack(IItemProvider item, int count) {
        this.item = item == null ? Item.AIR : item.func_199767_j();
        this.count = count;
    }

    /** The stack saved by {@link #func_77955_b}: {@code id}, {@code Count} and {@code tag}; empty when the id is unknown. */
    public static ItemStack func_199557_a(CompoundNBT saved) {
        INBT id = saved.func_74781_a("id");
        Item item = id instanceof StringNBT name
                ? Registry.field_212630_s.func_241873_b(new ResourceLocation(name.value())).orElse(Item.AIR)
                : Item.AIR;
        int count = saved.func_74781_a("Count") instanceof ByteNBT number ? number.intValue() : 0;
        ItemStack stack = new ItemStack(item, count);
        if (saved.func_74781_a("tag") instanceof CompoundNBT tag) {
            stack.tag = tag.func_74737_b();
        }
        return stack.func_190926_b() ? field_190927_a : stack;
    }

    /** Writes the stack into the tag and returns it. */
    public CompoundNBT func_77955_b(CompoundNBT saved) {
        ResourceLocation id = Registry.field_212630_s.func_177774_c(item);
        saved.func_218657_a("id", StringNBT.of(id == null ? "minecraft:air" : id.toString()));
        saved.func_218657_a("Count", ByteNBT.of((byte) count));
        if (tag != null) {
            saved.func_218657_a("tag", tag.func_74737_b());
        }
        return saved;
    }

    public boolean func_190926_b() {
        return this == field_190927_a || item == Item.AIR || count <= 0;
    }

    public Item func_77973_b() {
        return func_190926_b() ? Item.AIR : item;
    }

    public int func_190916_E() {
        return func_190926_b() ? 0 : count;
    }

    public void func_190920_e(int count) {
        this.count = count;
    }

    public void func_190917_f(int more) {
        func_190920_e(count + more);
    }

    public void func_190918_g(int fewer) {
        func_190917_f(-fewer);
    }

    public int func_77976_d() {
        return item.maxStackSize();
    }

    public ItemStack func_77946_l() {
        if (func_190926_b()) {
            return field_190927_a;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.func_74737_b();
        return copy;
    }

    /** Takes up to {@code amount} items off this stack, as a new stack with the same tag. */
    public ItemStack func_77979_a(int amount) {
        int taken = Math.min(amount, count);
        ItemStack split = func_77946_l();
        split.func_190920_e(taken);
        func_190918_g(taken);
        return split;
    }

    public @Nullable CompoundNBT func_77978_p() {
        return tag;
    }

    public boolean func_77942_o() {
        return !func_190926_b() && tag != null && !tag.isEmpty();
    }

    public void func_77982_d(@Nullable CompoundNBT tag) {
        this.tag = tag;
    }

    /** Puts one element into the tag, making the tag if needed. */
    public void func_77983_a(String key, INBT value) {
        if (tag == null) {
            tag = new CompoundNBT();
        }
        tag.func_218657_a(key, value);
    }

    /** Removes one element of the tag; an emptied tag is dropped. */
    public void func_196083_e(String key) {
        if (tag != null && tag.func_74764_b(key)) {
            tag.func_82580_o(key);
            if (tag.isEmpty()) {
                tag = null;
            }
        }
    }

    /** The custom name ({@code display.Name}, a JSON text) or the item's name. */
    public ITextComponent func_200301_q() {
        String custom = customName();
        return custom != null ? new StringTextComponent(custom) : item.func_200295_i(this);
    }

    /** Sets the custom name, kept as a JSON text under {@code display.Name}. */
    public void func_200302_a(@Nullable ITextComponent name) {
        if (name == null) {
            if (tag != null && tag.func_74781_a("display") instanceof CompoundNBT display) {
                display.func_82580_o("Name");
                if (display.isEmpty()) {
                    func_196083_e("display");
                }
            }
            return;
        }
        // The name is flattened to its plain text here; the game stores the full component JSON,
        // so style and translation keys survive.
        JsonObject json = new JsonObject();
        json.addProperty("text", name.getString());
        CompoundNBT display = tag != null && tag.func_74781_a("display") instanceof CompoundNBT existing ? existing : new CompoundNBT();
        display.func_218657_a("Name", StringNBT.of(json.toString()));
        func_77983_a("display", display);
    }

    public boolean func_82837_s() {
        return customName() != null;
    }

    private @Nullable String customName() {
        if (tag != null && tag.func_74781_a("display") instanceof CompoundNBT display
                && display.func_74781_a("Name") instanceof StringNBT name) {
            try {
                // Only a plain text property is read here; the game parses the whole JSON
                // component, keeping style, translations and extra parts, so a name without text
                // gives the item's name here.
                JsonObject json = JsonParser.parseString(name.value()).getAsJsonObject();
                return json.has("text") ? json.get("text").getAsString() : null;
            } catch (JsonParseException | IllegalStateException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The stack used on a block: the item acts, and a use that did something is counted in the
     * player's statistics.
     */
    public ActionResultType useOn(ItemUseContext context) {
        // No adventure-mode check here; the game passes when the player may not build and the
        // stack may not be placed on the clicked block.
        ActionResultType result = item.func_195939_a(context);
        if ((result == ActionResultType.SUCCESS || result == ActionResultType.CONSUME)
                && context.func_195999_j() instanceof ServerPlayerEntity player) {
            player.func_147099_x().increment(Stats.field_75929_E.func_199076_b(item), 1);
        }
        return result;
    }

    @Override
    public String toString() {
        return func_190916_E() + " " + func_77973_b();
    }
}

/*
 * Defines the bot syscalls offered to the scripting language as ApiFunctionInfo constants. Each
 * one wraps a SyscallDescriptor (a name, two integers, a C-style signature string and a flag)
 * together with a repeated flag, an integer, a LanguageStage, a string of the form
 * "chapter:actN.chM" or "act:N", a dotted key and a list of extra strings. Every entry uses
 * LanguageStage.L1. The ALL list gathers the 33 constants in declaration order for callers that
 * need the whole set. Everything is fixed at class initialization, and the class cannot be
 * instantiated.
 */
package telretra.lang.api.generated;

import java.util.List;

import telretra.compat.RuntimeCompat;
import telretra.lang.api.ApiFunctionInfo;
import telretra.lang.profile.LanguageStage;
import telretra.lang.vm.SyscallDescriptor;

public final class BotApi {
    /**
     * The boolean inside SyscallDescriptor and the boolean right after it hold the same value in
     * every entry here. The integer after that pair is positive whenever they are true and 0
     * whenever they are false. Here the values are true, true and 4, and a new entry that broke
     * this pairing would be the only one to do so.
     */
    public static final ApiFunctionInfo BOT_MOVE_FORWARD = new ApiFunctionInfo(
            new SyscallDescriptor("bot_move_forward", 0, 8, "int bot_move_forward(void)", true),
            true,
            4,
            LanguageStage.L1,
            "chapter:act1.ch1",
            "bot.move",
            RuntimeCompat.listOf()
    );

    /**
     * Several functions share one dotted key: bot_turn_left, bot_turn_right, bot_turn_around and
     * bot_face all use "bot.turn", so the key is not unique per function.
     */
    public static final ApiFunctionInfo BOT_TURN_LEFT = new ApiFunctionInfo(
            new SyscallDescriptor("bot_turn_left", 0, 4, "int bot_turn_left(void)", true),
            true,
            1,
            LanguageStage.L1,
            "chapter:act1.ch1",
            "bot.turn",
            RuntimeCompat.listOf()
    );

    public static final ApiFunctionInfo BOT_TURN_RIGHT = new ApiFunctionInfo(
            new SyscallDescriptor("bot_turn_right", 0, 4, "int bot_turn_right(void)", true),
            true,
            1,
            LanguageStage.L1,
            "chapter:act1.ch1",
            "bot.turn",
            RuntimeCompat.listOf()
    );

    /**
     * The last argument is a list of strings for the call. The three dig calls carry "miner", the
     * three place calls "builder", and bot_inspect and bot_use "farmer"; every other bot function
     * passes an empty list.
     */
    public static final ApiFunctionInfo BOT_DIG = new ApiFunctionInfo(
            new SyscallDescriptor("bot_dig", 0, 8, "int bot_dig(void)", true),
            true,
            10,
            LanguageStage.L1,
            "chapter:act1.ch1",
            "bot.dig",
            RuntimeCompat.listOf("miner")
    );

    public static final ApiFunctionInfo BOT_PLACE = new ApiFunctionInfo(
            new SyscallDescriptor("bot_place", 1, 8, "int bot_place(int slot)", true),
            true,
            4,
            LanguageStage.L1,
            "chapter:act1.ch1",
            "bot.place",
            RuntimeCompat.listOf("builder")
    );

    /**
     * This is the false-flag pattern with 0 in the integer slot, shared by the look, position,
     * facing, say, inspect, scan, find, count, item, find_item and free_slots entries.
     */
    public static final ApiFunctionInfo BOT_LOOK = new ApiFunctionInfo(
            new SyscallDescriptor("bot_look", 0, 2, "int bot_look(void)", false),
            false,
            0,
            LanguageStage.L1,
            "chapter:act1.ch3",
            "bot.look",
            RuntimeCompat.listOf()
    );

    /**
     * Its signature text returns pos_t rather than int, while the descriptor keeps the same shape
     * as the int-returning calls.
     */
    public static final ApiFunctionInfo BOT_POSITION = new ApiFunctionInfo(
            new SyscallDescriptor("bot_position", 1, 2, "pos_t bot_position(void)", false),
            false,
            0,
            LanguageStage.L1,
            "chapter:act2.ch1",
            "bot.position",
            RuntimeCompat.listOf()
    );

    public static final ApiFunctionInfo BOT_FACING = new ApiFunctionInfo(
            new SyscallDescriptor("bot_facing", 0, 2, "direction_t bot_facing(void)", false),
            false,
            0,
            LanguageStage.L1,
            "chapter:act1.ch2",
            "bot.position",
            RuntimeCompat.listOf()
    );

    /**
     * bot_say and bot_wait are both void in their signature text but differ in flags: bot_say has
     * false with 0, while bot_wait has true with 1.
     */
    public static final ApiFunctionInfo BOT_SAY = new ApiFunctionInfo(
            new SyscallDescriptor("bot_say", 1, 4, "void bot_say(const char *message)", false),
            false,
            0,
            LanguageStage.L1,
            "chapter:act1.ch1",
            "bot.say",
            RuntimeCompat.listOf()
    );

    public static final ApiFunctionInfo BOT_WAIT = new ApiFunctionInfo(
            new SyscallDescriptor("bot_wait", 1, 2, "void bot_wait(int ticks)", true),
            true,
            1,
            LanguageStage.L1,
            "chapter:act1.ch1",
            "bot.wait",
            RuntimeCompat.listOf()
    );

    public static final ApiFunctionInfo BOT_READ_INT = new ApiFunctionInfo(
            new SyscallDescriptor("bot_read_int", 0, 4, "int bot_read_int(void)", true),
            true,
            1,
            LanguageStage.L1,
            "chapter:act1.ch2",
            "bot.read_int",
            RuntimeCompat.listOf()
    );

    public static final ApiFunctionInfo BOT_INSPECT = new ApiFunctionInfo(
            new SyscallDescriptor("bot_inspect", 0, 2, "int bot_inspect(void)", false),
            false,
            0,
            LanguageStage.L1,
            "chapter:act1.ch3",
            "bot.inspect",
            RuntimeCompat.listOf("farmer")
    );

    public static final ApiFunctionInfo BOT_USE = new ApiFunctionInfo(
            new SyscallDescriptor("bot_use", 1, 8, "int bot_use(int slot)", true),
            true,
            4,
            LanguageStage.L1,
            "chapter:act1.ch3",
            "bot.use",
            RuntimeCompat.listOf("farmer")
    );

    /**
     * From here on, the fifth argument switches from the "chapter:act1.chN" form to "act:3". Every
     * entry above this one uses the chapter form, and every entry from here to the end of the
     * constants uses "act:3".
     */
    public static final ApiFunctionInfo BOT_MOVE_BACK = new ApiFunctionInfo(
            new SyscallDescriptor("bot_move_back", 0, 8, "int bot_move_back(void)", true),
            true,
            4,
            LanguageStage.L1,
            "act:3",
            "bot.move",
            RuntimeCompat.listOf()
    );

    public static final ApiFunctionInfo BOT_MOVE_UP = new ApiFunctionInfo(
            new SyscallDescriptor("bot_move_up", 0, 8, "int bot_move_up(void)", true),
            true,
            4,
            LanguageStage.L1,
            "act:3",
            "bot.move",
            RuntimeCompat.listOf()
    );

    public static final ApiFunctionInfo BOT_MOVE_DOWN = new ApiFunctionInfo(
            new SyscallDescriptor("bot_move_down", 0, 8, "int bot_move_down(void)", true),
            true,
            4,
            LanguageStage.L1,
            "act:3",
            "bot.move",
            RuntimeCompat.listOf()
    );

    /**
     * bot_turn_around has 2 in the integer slot where the single turns have 1, so entries sharing
     * a dotted key can still differ there.
     */
    public static final ApiFunctionInfo BOT_TURN_AROUND = new ApiFunctionInfo(
            new SyscallDescriptor("bot_turn_around", 0, 4, "int bot_turn_around(void)", true),
            true,
            2,
            LanguageStage.L1,
            "act:3",
            "bot.turn",
            RuntimeCompat.listOf()
    );

    public static final ApiFunctionInfo BOT_FACE = new ApiFunctionInfo(
            new SyscallDescriptor("bot_face", 1, 4, "int bot_face(direction_t dir)", true),
            true,
            1,
            LanguageStage.L1,
            "act:3",
            "bot.turn",
            RuntimeCompat.listOf()
    );

    public static final ApiFunctionInfo BOT_DIG_UP = new ApiFunctionInfo(
            new SyscallDescriptor("bot_dig_up", 0, 8, "int bot_dig_up(void)", true),
            true,
            10,
            LanguageStage.L1,
            "act:3",
            "bot.dig",
            RuntimeCompat.listOf("miner")
    );

    public static final ApiFunctionInfo BOT_DIG_DOWN = new ApiFunctionInfo(
            new SyscallDescriptor("bot_dig_down", 0, 8, "int bot_dig_down(void)", true),
            true,
            10,
            LanguageStage.L1,
            "act:3",
            "bot.dig",
            RuntimeCompat.listOf("miner")
    );

    public static final ApiFunctionInfo BOT_PLACE_UP = new ApiFunctionInfo(
            new SyscallDescriptor("bot_place_up", 1, 8, "int bot_place_up(int slot)", true),
            true,
            4,
            LanguageStage.L1,
            "act:3",
            "bot.place",
            RuntimeCompat.listOf("builder")
    );

    public static final ApiFunctionInfo BOT_PLACE_DOWN = new ApiFunctionInfo(
            new SyscallDescriptor("bot_place_down", 1, 8, "int bot_place_down(int slot)", true),
            true,
            4,
            LanguageStage.L1,
            "act:3",
            "bot.place",
            RuntimeCompat.listOf("builder")
    );

    public static final ApiFunctionInfo BOT_LOOK_UP = new ApiFunctionInfo(
            new SyscallDescriptor("bot_look_up", 0, 2, "int bot_look_up(void)", false),
            false,
            0,
            LanguageStage.L1,
            "act:3",
            "bot.look",
            RuntimeCompat.listOf()
    );

    public static final ApiFunctionInfo BOT_LOOK_DOWN = new ApiFunctionInfo(
            new SyscallDescriptor("bot_look_down", 0, 2, "int bot_look_down(void)", false),
            false,
            0,
            LanguageStage.L1,
            "act:3",
            "bot.look",
            RuntimeCompat.listOf()
    );

    public static final ApiFunctionInfo BOT_SCAN = new ApiFunctionInfo(
            new SyscallDescriptor("bot_scan", 1, 8, "int bot_scan(int block)", false),
            false,
            0,
            LanguageStage.L1,
            "act:3",
            "bot.scan",
            RuntimeCompat.listOf()
    );

    /**
     * This is the only bot entry whose signature declares two parameters, the second a pointer
     * (pos_t *where), and its second descriptor integer is 2 as well.
     */
    public static final ApiFunctionInfo BOT_FIND = new ApiFunctionInfo(
            new SyscallDescriptor("bot_find", 2, 8, "int bot_find(int block, pos_t *where)", false),
            false,
            0,
            LanguageStage.L1,
            "act:3",
            "bot.scan",
            RuntimeCompat.listOf()
    );

    public static final ApiFunctionInfo BOT_COUNT = new ApiFunctionInfo(
            new SyscallDescriptor("bot_count", 1, 2, "int bot_count(int slot)", false),
            false,
            0,
            LanguageStage.L1,
            "act:3",
            "bot.inventory",
            RuntimeCompat.listOf()
    );

    public static final ApiFunctionInfo BOT_ITEM = new ApiFunctionInfo(
            new SyscallDescriptor("bot_item", 1, 2, "int bot_item(int slot)", false),
            false,
            0,
            LanguageStage.L1,
            "act:3",
            "bot.inventory",
            RuntimeCompat.listOf()
    );

    public static final ApiFunctionInfo BOT_FIND_ITEM = new ApiFunctionInfo(
            new SyscallDescriptor("bot_find_item", 1, 2, "int bot_find_item(int block)", false),
            false,
            0,
            LanguageStage.L1,
            "act:3",
            "bot.inventory",
            RuntimeCompat.listOf()
    );

    public static final ApiFunctionInfo BOT_FREE_SLOTS = new ApiFunctionInfo(
            new SyscallDescriptor("bot_free_slots", 0, 2, "int bot_free_slots(void)", false),
            false,
            0,
            LanguageStage.L1,
            "act:3",
            "bot.inventory",
            RuntimeCompat.listOf()
    );

    public static final ApiFunctionInfo BOT_CHEST_PUT = new ApiFunctionInfo(
            new SyscallDescriptor("bot_chest_put", 1, 8, "int bot_chest_put(int slot)", true),
            true,
            4,
            LanguageStage.L1,
            "act:3",
            "bot.chest",
            RuntimeCompat.listOf()
    );

    public static final ApiFunctionInfo BOT_CHEST_TAKE = new ApiFunctionInfo(
            new SyscallDescriptor("bot_chest_take", 1, 8, "int bot_chest_take(int slot)", true),
            true,
            4,
            LanguageStage.L1,
            "act:3",
            "bot.chest",
            RuntimeCompat.listOf()
    );

    /**
     * bot_emote is void in its signature text yet carries the true flag pair with 10, the same
     * integer as the dig calls, so the return type in the text does not decide the flags.
     */
    public static final ApiFunctionInfo BOT_EMOTE = new ApiFunctionInfo(
            new SyscallDescriptor("bot_emote", 1, 4, "void bot_emote(emote_t kind)", true),
            true,
            10,
            LanguageStage.L1,
            "act:3",
            "bot.emote",
            RuntimeCompat.listOf()
    );

    /**
     * Repeats every constant above in declaration order, 33 in all, and a constant that is
     * declared but not added here is absent from ALL. Java rejects reading these static fields by
     * simple name before their declarations, so this list must stay below them.
     */
    public static final List<ApiFunctionInfo> ALL = RuntimeCompat.listOf(
            BOT_MOVE_FORWARD,
            BOT_TURN_LEFT,
            BOT_TURN_RIGHT,
            BOT_DIG,
            BOT_PLACE,
            BOT_LOOK,
            BOT_POSITION,
            BOT_FACING,
            BOT_SAY,
            BOT_WAIT,
            BOT_READ_INT,
            BOT_INSPECT,
            BOT_USE,
            BOT_MOVE_BACK,
            BOT_MOVE_UP,
            BOT_MOVE_DOWN,
            BOT_TURN_AROUND,
            BOT_FACE,
            BOT_DIG_UP,
            BOT_DIG_DOWN,
            BOT_PLACE_UP,
            BOT_PLACE_DOWN,
            BOT_LOOK_UP,
            BOT_LOOK_DOWN,
            BOT_SCAN,
            BOT_FIND,
            BOT_COUNT,
            BOT_ITEM,
            BOT_FIND_ITEM,
            BOT_FREE_SLOTS,
            BOT_CHEST_PUT,
            BOT_CHEST_TAKE,
            BOT_EMOTE
    );

    /**
     * Private constructor, so the class is used only through its static fields.
     */
    private BotApi() {
    }
}

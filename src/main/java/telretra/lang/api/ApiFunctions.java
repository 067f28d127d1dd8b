package telretra.lang.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import telretra.compat.RuntimeCompat;
import telretra.lang.api.generated.BotApi;
import telretra.lang.api.generated.WorldApi;

/**
 * Every function of the robots' API: the bot table, then the world table.
 */
public final class ApiFunctions {

    /** The bot functions, then the world functions, each in its table's order. */
    public static final List<ApiFunctionInfo> ALL = all();

    private ApiFunctions() {
    }

    /** The glossary stem of an API function, or empty when no API function has the name. */
    public static Optional<String> stemOf(String name) {
        return ALL.stream().filter(info -> info.name().equals(name)).findFirst().map(ApiFunctionInfo::stem);
    }

    private static List<ApiFunctionInfo> all() {
        List<ApiFunctionInfo> all = new ArrayList<>(BotApi.ALL);
        all.addAll(WorldApi.ALL);
        return RuntimeCompat.listCopyOf(all);
    }
}

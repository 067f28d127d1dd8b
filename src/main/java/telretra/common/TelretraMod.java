package telretra.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.ResourceLocation;

import telretra.shaded.slf4j.Logger;
import telretra.shaded.slf4j.LoggerFactory;

/**
 * Loader-independent mod constants and handles.
 */
public final class TelretraMod {
    /** The mod id; the namespace of every resource in this mod. */
    public static final String MOD_ID = "telretra";
    /** The shared logger. */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /** Cached ids by path. */
    private static final Map<String, ResourceLocation> IDS = new ConcurrentHashMap<>();

    private TelretraMod() {}

    /** A cached resource location in this mod's namespace. */
    public static ResourceLocation id(String path) {
        return IDS.computeIfAbsent(path, p -> new ResourceLocation(MOD_ID, p));
    }

    /** Loader-independent startup hook. */
    public static void initialize() {
        LOGGER.info("Telretra initialising (loader-independent part)");
    }
}

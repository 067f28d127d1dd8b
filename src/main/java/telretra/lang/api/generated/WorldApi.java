/*
 * Declares the single world query syscall as an ApiFunctionInfo and wraps it in a one-element ALL
 * list.
 */
package telretra.lang.api.generated;

import java.util.List;

import telretra.compat.RuntimeCompat;
import telretra.lang.api.ApiFunctionInfo;
import telretra.lang.profile.LanguageStage;
import telretra.lang.vm.SyscallDescriptor;

public final class WorldApi {
    /**
     * The three integer parameters in its signature match the 3 passed to SyscallDescriptor, and
     * its flags are false with 0.
     */
    public static final ApiFunctionInfo WORLD_BLOCK_AT = new ApiFunctionInfo(
            new SyscallDescriptor("world_block_at", 3, 2, "int world_block_at(int right, int up, int forward)", false),
            false,
            0,
            LanguageStage.L1,
            "chapter:act1.ch6",
            "world.block_at",
            RuntimeCompat.listOf("builder")
    );

    public static final List<ApiFunctionInfo> ALL = RuntimeCompat.listOf(WORLD_BLOCK_AT);

    private WorldApi() {
    }
}

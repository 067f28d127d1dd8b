package telretra.lang.api;

import java.util.List;

import telretra.lang.profile.LanguageStage;
import telretra.lang.vm.SyscallDescriptor;

/**
 * One function of the robots' API: its syscall, how long it keeps the robot busy, where the story
 * unlocks it, the key of the glossary sheet it shares with its kin, and the models it belongs to.
 *
 * @param descriptor the syscall: name, argument count, cost, signature and whether it blocks
 * @param blocking   whether the call suspends the program; repeats the descriptor's flag
 * @param ticks      the game ticks an action takes; 0 for a query
 * @param stage      the stage the function belongs to
 * @param unlock     where it is unlocked: {@code chapter:actN.chM} or {@code act:N}
 * @param stem       the key shared by related functions, such as {@code bot.move}
 * @param models     the model paths the function is tied to; empty for every model
 */
public record ApiFunctionInfo(SyscallDescriptor descriptor, boolean blocking, int ticks, LanguageStage stage,
        String unlock, String stem, List<String> models) {

    public ApiFunctionInfo {
        models = List.copyOf(models);
    }

    /** The function's name. */
    public String name() {
        return descriptor.name();
    }

    /** The cycles one call costs. */
    public int cost() {
        return descriptor.cost();
    }
}

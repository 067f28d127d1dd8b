package telretra.common.automaton;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

import telretra.common.config.TelretraConfig;
import telretra.common.persistence.VmSnapshotData;
import telretra.common.terminal.ProgramCompiler;
import telretra.compat.RuntimeCompat;
import telretra.content.ContentId;
import telretra.content.exec.ProgramLoader;
import telretra.content.exec.VmExecutionUnit;
import telretra.content.exec.VmSeeds;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.ExecutionContext;
import telretra.content.runtime.ExecutionStatus;
import telretra.content.runtime.ExecutionUnit;
import telretra.content.world.PlayerSession;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;
import telretra.lang.bytecode.BytecodeProgram;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;

/**
 * Creates the {@linkplain ExecutionUnit execution unit} of an automaton from the player's
 * source files, or revives one from a save.
 */
public interface ExecutionUnitFactory {

    /**
     * Compile the given program into a new unit, or {@code Optional.empty()} if it fails to compile.
     * The seed is the automaton's.
     */
    Optional<PersistentExecutionUnit> create(
            Map<String, String> files,
            AutomatonModel.Hardware hardware,
            long seed,
            PlayerSession owner,
            TelretraLocale locale);

    /**
     * Revive a unit from a save: recompile the files, restore the recorded state into the new unit
     * and reapply the hardware. {@code Optional.empty()} when the source no longer compiles or when
     * the state is refused.
     */
    Optional<PersistentExecutionUnit> restore(
            Map<String, String> files,
            byte[] state,
            int pendingTicks,
            AutomatonModel.Hardware hardware,
            long seed,
            PlayerSession owner,
            TelretraLocale locale);

    /** The reset seed for an automaton being built in {@code worldSeed}. */
    default long seedFor(long worldSeed, UUID automaton) {
        return VmSeeds.automaton(worldSeed, automaton);
    }

    /**
     * Revive a unit from a snapshot. A snapshot written with a different bytecode format is refused:
     * the player is told the saved and current formats and nothing is restored.
     */
    default Optional<PersistentExecutionUnit> restore(
            Map<String, String> files,
            VmSnapshotData vm,
            AutomatonModel.Hardware hardware,
            PlayerSession owner,
            TelretraLocale locale) {
        // Only format 2 is accepted. Any other value is refused before anything is compiled, and
        // the player is shown both numbers, for example saved 1 and current 2.
        if (vm.bytecodeFormat() != BytecodeProgram.FORMAT_VERSION) {
            owner.send(SNAPSHOT_STALE_KEY, RuntimeCompat.mapOfVarargs("saved", vm.bytecodeFormat(), "current", BytecodeProgram.FORMAT_VERSION));
            return Optional.empty();
        }
        // The seed comes from the snapshot and is not recomputed through seedFor, so a revived
        // unit keeps the seed it was saved with.
        return restore(files, vm.unitBytes(), vm.pendingTicks(), hardware, vm.seed(), owner, locale);
    }

    /** Sent when a snapshot's bytecode format differs from the current one. */
    MessageKey SNAPSHOT_STALE_KEY = new MessageKey("runtime.snapshot_stale");

    /** A VM factory under the sandbox profile — the default. */
    static ExecutionUnitFactory vm() {
        return vm(Profiles.SANDBOX);
    }

    /** A VM factory under {@code profile}. */
    static ExecutionUnitFactory vm(LanguageProfile profile) {
        return units(profile, null);
    }

    /**
     * The mission factory — programs are loaded through {@link ProgramLoader#forMission} under
     * {@code profile}, and {@link #seedFor} answers with the mission's seed.
     */
    static ExecutionUnitFactory vm(LanguageProfile profile, ContentId mission) {
        return units(profile, mission);
    }

    /**
     * A null mission selects the plain loader and the per-automaton seed. A non-null mission
     * selects the mission loader and the mission seed. Create and restore both compile through
     * load, so they always see the same profile and loader.
     */
    private static ExecutionUnitFactory units(LanguageProfile profile, @Nullable ContentId mission) {
        return new ExecutionUnitFactory() {
            @Override
            public Optional<PersistentExecutionUnit> create(
                    Map<String, String> files,
                    AutomatonModel.Hardware hardware,
                    long seed,
                    PlayerSession owner,
                    TelretraLocale locale) {
                // A fresh unit starts from compiled state only; no saved state is applied here.
                return load(files, hardware, seed, owner, locale)
                        .map(loaded -> new VmUnit(loaded.unit()));
            }

            @Override
            public Optional<PersistentExecutionUnit> restore(
                    Map<String, String> files,
                    byte[] state,
                    int pendingTicks,
                    AutomatonModel.Hardware hardware,
                    long seed,
                    PlayerSession owner,
                    TelretraLocale locale) {
                // The files are recompiled first and the saved state is applied to that new unit.
                // Compilation failure and refused state both end as empty, but only a refusal
                // sends its own message here.
                return load(files, hardware, seed, owner, locale)
                        .map(loaded -> loaded.unit().restore(state, pendingTicks))
                        .flatMap(load -> switch (load) {
                            case VmExecutionUnit.Load.Ready ready -> Optional.of(new VmUnit(ready.unit()));
                            case VmExecutionUnit.Load.Refused refused -> {
                                owner.send(ProgramLoader.LOAD_REFUSED_KEY, RuntimeCompat.mapOfVarargs("text", refused.text()));
                                yield Optional.empty();
                            }
                            // Only Ready and Refused are handled. Any other Load variant is
                            // treated as a programming error rather than as a failed restore.
                            default -> throw new IllegalStateException(load.getClass().getName());
                        });
            }

            @Override
            public long seedFor(long worldSeed, UUID automaton) {
                // With a mission, the seed depends only on the mission id. Every automaton in that
                // mission gets the same seed, whatever the world seed or automaton id.
                return mission == null
                        ? ExecutionUnitFactory.super.seedFor(worldSeed, automaton)
                        : VmSeeds.mission(mission);
            }

            /**
             * Compile the files and apply the hardware's action speed. Compile warnings are withheld
             * from the owner.
             */
            private Optional<ProgramLoader.Loaded> load(
                    Map<String, String> files,
                    AutomatonModel.Hardware hardware,
                    long seed,
                    PlayerSession owner,
                    TelretraLocale locale) {
                var compilerMessages = ProgramCompiler.resolver(locale);
                var loader = mission == null
                        ? new ProgramLoader(profile, compilerMessages)
                        : ProgramLoader.forMission(profile, compilerMessages);
                // Compilation always starts from "main.c". The console limit is read from the
                // current config on every load, so a config change affects the next create or
                // restore.
                return loader.load(files, "main.c",
                        hardware.ramBytes(),
                        TelretraConfig.current().consoleLimitBytes(),
                        seed, new Quiet(owner))
                        .map(loaded -> {
                            // The hardware speed is set on the loaded unit before restore runs on
                            // it. This happens on both paths.
                            loaded.unit().setActionSpeed(hardware.speedPercent());
                            return loaded;
                        });
            }
        };
    }

    /**
     * A session that forwards everything to its owner except compile warnings.
     */
    record Quiet(PlayerSession owner) implements PlayerSession {
        @Override public String playerId() { return owner.playerId(); }
        @Override
        public void send(MessageKey key, java.util.Map<String, Object> arguments) {
            // Only compile warnings are dropped. Compile errors and every other message still
            // reach the owner.
            if (!key.equals(ProgramLoader.COMPILE_WARNING_KEY)) owner.send(key, arguments);
        }
        @Override public java.util.Optional<String> readLine() { return owner.readLine(); }
        @Override public boolean holdsInput() { return owner.holdsInput(); }
    }

    /**
     * A persistent execution unit backed by a {@link VmExecutionUnit}.
     */
    record VmUnit(VmExecutionUnit unit) implements PersistentExecutionUnit {
        @Override public byte[] saveState() { return unit.snapshot(); }
        /**
         * This is the seed the VM was loaded with, which is the value passed to create or restore.
         */
        @Override public long seed() { return unit.vm().options().seed(); }
        @Override public ExecutionStatus run(long budget, ExecutionContext context) {
            return unit.run(budget, context);
        }
        @Override public ExecutionStatus step(long budget, ExecutionContext context) {
            return unit.step(budget, context);
        }
        @Override public void complete(ExecutionUnit.ActionResult result) { unit.complete(result); }
        @Override public void overheated(int stallTicks) { unit.overheated(stallTicks); }
        @Override public boolean awaitingInput() { return unit.awaitingInput(); }
        @Override public boolean debugStopped() { return unit.debugStopped(); }
        @Override public long peakMemoryBytes() { return unit.peakMemoryBytes(); }
        @Override public long cycles() { return unit.cycles(); }
        @Override public String forwardedConsole() { return unit.forwardedConsole(); }
    }
}

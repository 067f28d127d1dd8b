package telretra.common.automaton;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;

import net.minecraft.entity.Entity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.event.ClickEvent;
import net.minecraft.world.server.ServerWorld;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraContent;
import telretra.common.config.TelretraConfig;
import telretra.common.content.BuiltinContent;
import telretra.compat.RuntimeCompat;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.content.ContentId;
import telretra.content.model.AutomatonDefinition;
import telretra.content.quest.QuestCheck;
import telretra.content.runtime.Automaton;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.CpuTier;
import telretra.content.runtime.RamTier;
import telretra.content.runtime.SchedulerConfig;
import telretra.content.runtime.TickReport;
import telretra.content.runtime.TickScheduler;
import telretra.content.runtime.VmWorkers;
import telretra.content.world.NetworkChannel;

/**
 * The live automata of one level: registers each loaded {@link MinerEntity} with the tick
 * scheduler, runs one tick for them and reports the outcome to their owners. Created lazily per
 * level and dropped when the server shuts down.
 *
 * <p>Miners whose instance or generation changed get fresh registrations; removed, replaced or
 * terminal ones leave the scheduler.
 */
public final class LevelAutomata {

    /** Translation keys of the chat reactions. */
    public static final String SAY_KEY = "ui.telretra.bot.say";

    public static final String HALTED_KEY = "ui.telretra.bot.halted";

    public static final String FAULTED_KEY = "ui.telretra.bot.faulted";

    public static final String OVERHEATED_KEY = "ui.telretra.bot.overheated";

    public static final String THROTTLED_KEY = "ui.telretra.bot.throttled";

    public static final String OUTSIDE_BEACON_KEY = "ui.telretra.bot.outside_beacon";

    /** The miner's model. */
    static final AutomatonModel MODEL = new AutomatonModel(
            new ContentId("telretra", "miner"),
            new AutomatonModel.Hardware(CpuTier.T1, RamTier.T3.bytes(), 8, 0));

    /** The builder's model, same hardware as the miner. */
    static final AutomatonModel BUILDER_MODEL = new AutomatonModel(
            new ContentId("telretra", "builder"),
            new AutomatonModel.Hardware(CpuTier.T1, RamTier.T3.bytes(), 8, 0));

    /** The farmer's content id. */
    static final ContentId FARMER_ID = new ContentId("telretra", "farmer");

    /**
     * The generation at registration time, compared with the miner's current one to detect a
     * regenerated miner.
     */
    private record Registered(MinerEntity entity, Automaton automaton, int generation) {}

    /**
     * No automaton can network here: every send fails and every poll returns no messages.
     */
    private static final NetworkChannel NO_ANTENNA = new NetworkChannel() {
        @Override
        public boolean send(long senderId, long toId, String payload) {
            return false;
        }

        @Override
        public java.util.List<NetworkMessage> poll(long automatonId) {
            return RuntimeCompat.listOf();
        }
    };

    private static final Map<ServerWorld, LevelAutomata> INSTANCES = new HashMap<>();

    /** What the server's levels share: the worker pool, the tick's wall-clock budget and the replay lane. */
    private record ServerRuntime(ExecutorService pool, WallClockBudget budget, ExecutorService replay) {}

    private static final Map<MinecraftServer, ServerRuntime> RUNTIMES = new HashMap<>();

    /**
     * Each runtime captures the clock when it is created, so setNanos affects only servers whose
     * runtime does not exist yet.
     */
    private static LongSupplier nanos = () -> 0L;

    private final ServerWorld level;
    private final LevelWorldAccess world;
    private final TickScheduler scheduler;
    private final ExecutionUnitFactory factory;
    private final Map<java.util.UUID, Registered> registered = new LinkedHashMap<>();

    private @Nullable TickReport lastReport;

    private LevelAutomata(ServerWorld level, ExecutionUnitFactory factory) {
        this.level = level;
        this.world = new LevelWorldAccess(level);
        ServerRuntime runtime = runtime(Objects.requireNonNull(level.func_73046_m()));
        this.scheduler = new TickScheduler(
                world, world, world, NO_ANTENNA,
                new SchedulerConfig(
                        runtime.budget(), TelretraConfig.current().watchdogTicks()),
                runtime.budget());
        this.factory = factory;
    }

    private static ServerRuntime runtime(MinecraftServer server) {
        // One runtime per server, created when the first level of that server is set up and shared
        // by all of its levels.
        return RUNTIMES.computeIfAbsent(server, s -> {
            TelretraConfig config = TelretraConfig.current();
            ExecutorService pool = VmWorkers.newPool(config.workerPoolSizeOrDefault());
            return new ServerRuntime(
                    pool,
                    new WallClockBudget(config.globalBudgetNanos(), nanos, pool),
                    Executors.newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r, "Telretra-Hidden-Replay");
                        // A daemon thread, so a replay still queued does not keep the JVM alive.
                        t.setDaemon(true);
                        return t;
                    }));
        });
    }

    /** The server's background lane for hidden-state replays. */
    public static ExecutorService replayWorker(MinecraftServer server) {
        return runtime(server).replay();
    }

    /** Swaps the budget clock used by runtimes created afterwards. */
    public static void setNanos(LongSupplier clock) {
        nanos = clock;
    }

    /** The server's tick budget, for the operations that draw on it. */
    public static WallClockBudget budget(MinecraftServer server) {
        return runtime(server).budget();
    }

    /** Rolls the server's tick budget at the server-tick boundary. */
    public static void endServerTick(MinecraftServer server) {
        ServerRuntime runtime = RUNTIMES.get(server);
        if (runtime != null) {
            // Does nothing for a server that has no runtime yet, and never creates one.
            runtime.budget().endTick();
        }
    }

    public static LevelAutomata of(ServerWorld level, ExecutionUnitFactory factory) {
        // The factory is used only when a level's instance is first created. Later calls return
        // the existing instance and ignore their factory.
        return INSTANCES.computeIfAbsent(level, l -> new LevelAutomata(l, factory));
    }

    /** The model id a world automaton of this type runs on: the farmer keeps its own, the builder its. */
    static ContentId modelIdOf(net.minecraft.entity.EntityType<?> type) {
        if (type.equals(TelretraContent.FARMER)) {
            return FARMER_ID;
        }
        // The builder keeps its own model id, and every other type runs as a miner.
        return (type.equals(TelretraContent.BUILDER) ? BUILDER_MODEL : MODEL).type();
    }

    /**
     * The engine model a world-automaton definition runs on, read from the definition; an unknown
     * model id falls back to the builder's model for the builder id and to the miner's otherwise.
     */
    static AutomatonModel modelOf(ContentId modelId) {
        // An id with no built-in definition falls back to a fixed model and never fails.
        return BuiltinContent.automaton(modelId)
                .map(LevelAutomata::modelOf)
                .orElse(modelId.equals(BUILDER_MODEL.type()) ? BUILDER_MODEL : MODEL);
    }

    static AutomatonModel modelOf(telretra.content.model.AutomatonDefinition definition) {
        return definition.model();
    }

    /** The slot count a model runs: its definition's inventory, the standard backpack otherwise. */
    static int slotsOf(ContentId modelId) {
        // Sixteen slots when the id has no built-in definition.
        return BuiltinContent.automaton(modelId)
                .map(AutomatonDefinition::inventorySlots)
                .orElse(MinerEntity.INVENTORY_SLOTS);
    }

    /** The most recent tick's report, if the level has run one. */
    public Optional<TickReport> lastReport() {
        return Optional.ofNullable(this.lastReport);
    }

    public static Optional<LevelAutomata> existing(ServerWorld level) {
        return Optional.ofNullable(INSTANCES.get(level));
    }

    /** The level's scheduler tick, zero while the level has no automata. */
    public static long tickOf(ServerWorld level) {
        return existing(level).map(instance -> instance.scheduler().tick()).orElse(0L);
    }

    /**
     * Drops every level instance of the server, then interrupts both pools. A later tick or budget
     * call would build a fresh runtime.
     */
    public static void shutdown(MinecraftServer server) {
        for (ServerWorld level : server.func_212370_w()) {
            INSTANCES.remove(level);
        }
        ServerRuntime runtime = RUNTIMES.remove(server);
        if (runtime != null) {
            runtime.pool().shutdownNow();
            runtime.replay().shutdownNow();
        }
    }

    public TickScheduler scheduler() {
        return scheduler;
    }

    /** The automaton task of a registered miner. */
    public Optional<Automaton> automatonOf(MinerEntity miner) {
        return Optional.ofNullable(this.registered.get(miner.uuid())).map(Registered::automaton);
    }

    /** One level tick: bind and register the new, step and unregister the gone. */
    public void tick() {
        // Cleared first so that a tick that returns early with no automata leaves no stale report
        // behind.
        this.lastReport = null;
        Map<java.util.UUID, MinerEntity> live = new LinkedHashMap<>();
        // Sorted by UUID so fresh sequences are stamped deterministically.
        List<MinerEntity> miners = new ArrayList<>(Compat.entities(this.level, MinerEntity.class, e -> !e.field_70128_L));
        miners.sort(Comparator.comparing(Entity::func_110124_au));
        for (MinerEntity miner : miners) {
            live.put(miner.uuid(), miner);
        }

        // Stale entries go first so that replaced or regenerated miners are missing from the map
        // and register afresh below, and so their old sequences stay out of taken.
        dropStale(live);

        // Bind fresh views for the loaded miners and register the unknown.
        // Initiative keys: a miner's own sequence is kept; a zero or clashing sequence is stamped
        // a fresh, unused one, in UUID order.
        long maxSequence = 0;
        java.util.Set<Long> taken = new java.util.HashSet<>();
        for (MinerEntity miner : miners) {
            maxSequence = Math.max(maxSequence, miner.data().sequence());
        }
        for (Registered runner : this.registered.values()) {
            taken.add(runner.automaton().sequence());
        }
        for (MinerEntity miner : miners) {
            Registered known = this.registered.get(miner.uuid());
            // A known entry here always survived dropStale, so its generation matches and its
            // running automaton is kept.
            if (known != null && known.generation() == miner.data().generation()) {
                continue; // Live runtime state on a stable instance.
            }
            // A miner without a unit stays unregistered and is tried again on the next tick.
            if (!miner.ensureUnit(this.factory)) {
                continue; // Record not installed yet.
            }
            long sequence = miner.data().sequence();
            // taken.add both tests and reserves the key, so a later miner in this pass that
            // carries the same sequence counts as a clash.
            if (sequence == 0 || !taken.add(sequence)) {
                // A zero or clashing sequence takes the next key past the highest sequence among
                // loaded miners, wrapping to 1 at Long.MAX_VALUE so zero is never stamped. For
                // example, miners in UUID order with sequences 5, 5 and 0, none registered, give
                // maxSequence 5: the first keeps 5, the second gets 6 and the third gets 7.
                maxSequence = maxSequence < Long.MAX_VALUE ? maxSequence + 1 : 1;
                while (!taken.add(maxSequence)) {
                    maxSequence++; // Never two keys alike.
                }
                sequence = maxSequence;
                miner.setSequence(sequence);
            }
            Automaton automaton = this.scheduler.register(
                    miner.entityId(), miner.data().model(), miner.unit()
                            .orElseThrow(), sequence);
            this.registered.put(
                    miner.uuid(), new Registered(miner, automaton, miner.data().generation()));
        }

        // No scheduler tick runs while nothing is registered, so tickOf stays where it was.
        if (this.registered.isEmpty()) {
            return;
        }

        // The level loop: pause state and arena, one tick, a synced view each.
        // Pre-tick automaton states and throttle flags, for the reactions below.
        Map<java.util.UUID, telretra.content.runtime.AutomatonState> before = new LinkedHashMap<>();
        // States and throttle flags are captured before runTick so that only changes made during
        // this tick are reported below.
        java.util.Set<java.util.UUID> throttledBefore = new java.util.HashSet<>();
        for (Registered runner : this.registered.values()) {
            before.put(runner.entity().uuid(), runner.automaton().state());
            if (runner.automaton().throttled()) {
                throttledBefore.add(runner.entity().uuid());
            }
            runner.automaton().setPaused(runner.entity().paused());
            // Passes null when the miner has no arena.
            runner.automaton().setBounds(runner.entity().arenaBounds().orElse(null));
            if (runner.entity().takeStepRequest()) {
                runner.automaton().requestStep(); // The runner's step button.
            }
            // The viewer's editor marks the view for keyframes.
            runner.entity().armKeyframe(
                    runner.entity().owner().map(LevelPlayerSession::editorOpen).orElse(false));
        }
        TickReport report = this.scheduler.runTick();
        this.lastReport = report;

        // Viewer mirror: the messages this tick produced go out at once.
        for (Registered runner : this.registered.values()) {
            // Sent straight after the tick so the viewers see this tick's messages before the
            // reactions below.
            runner.entity().flushMessages();
        }

        // World effects the scheduler doesn't apply itself: chat, emotes, quest progress, advancements.
        for (TickReport.AppliedCommand applied : report.commands()) {
            if (applied.command() instanceof telretra.content.world.WorldCommand.Say say) {
                if (applied.succeeded()) {
                    tellOwner(say.actor(), Texts.translatable(LevelAutomata.SAY_KEY, say.text()));
                    // The world hears it too: the miner says it aloud.
                    net.minecraft.entity.Entity speaker = this.level.func_73045_a((int) say.actor());
                    if (speaker instanceof MinerEntity said) {
                        said.say(say.text());
                    }
                }
            }
            if (applied.command() instanceof telretra.content.world.WorldCommand.Emote emote
                    && applied.succeeded()) {
                // The reaction reaches the world: a soft particle per emote kind.
                net.minecraft.entity.Entity actor = this.level.func_73045_a((int) emote.actor());
                if (actor instanceof MinerEntity minerActor) {
                    emote(minerActor, emote.kind());
                }
            }
            telretra.content.world.BlockPos changed = QuestCheck.changedBy(applied.command());
            // Only a successful command counts, so a failed place never records quest progress.
            if (changed != null && applied.succeeded()) {
                // Committed layout only — a failed place is not progress.
                net.minecraft.entity.Entity actor = this.level.func_73045_a((int) applied.command().actor());
                if (actor instanceof MinerEntity acted) {
                    acted.recordChange(changed);
                }
            }
            // Advancements go only to the owner of a successful command's actor, and only when
            // that owner is online.
            net.minecraft.entity.player.ServerPlayerEntity advanced =
                    applied.succeeded() ? this.ownerOf(applied.command().actor()) : null;
            if (advanced != null) {
                telretra.common.progression.TelretraAdvancements.applied(advanced, applied.command());
            }
        }

        // Sync views, report transitions; terminal ones end their run.
        List<MinerEntity> ended = new ArrayList<>();
        for (Registered runner : this.registered.values()) {
            MinerEntity entity = runner.entity();
            Automaton automaton = runner.automaton();
            entity.syncFrom(automaton);
            // The throttle message goes out only on the tick a miner becomes throttled, not while
            // it stays throttled.
            if (automaton.throttled() && !throttledBefore.contains(entity.uuid())) {
                tellOwner(entity.entityId(), Texts.translatable(THROTTLED_KEY, entity.gauge()));
            }
            telretra.content.runtime.AutomatonState was = before.get(entity.uuid());
            // Only a change into a terminal state is reported. The miner is then unregistered by
            // the next tick's dropStale, so each ending is told once.
            if (was != automaton.state() && automaton.state().isTerminal()) {
                ITextComponent reason = switch (automaton.state()) {
                    case HALTED -> Texts.translatable(HALTED_KEY, automaton.exitCode());
                    case FAULTED -> Texts.translatable(FAULTED_KEY, automaton.faultCode().orElse("?"));
                    case OVERHEATED -> Texts.translatable(OVERHEATED_KEY);
                    // These cases cannot occur after the isTerminal check, but the switch must
                    // cover every state.
                    case RUNNABLE, BLOCKED -> throw new IllegalStateException();
                };
                // Faulted and overheated endings carry a click that runs the box command for this
                // miner's entity id. Halted endings carry no click.
                if (automaton.state() != telretra.content.runtime.AutomatonState.HALTED) {
                    reason = reason.func_230532_e_().func_240700_a_(style -> style.func_240715_a_(
                            new ClickEvent(ClickEvent.Action.RUN_COMMAND, boxCommand(entity.entityId()))));
                }
                tellOwner(entity.entityId(), reason);
                net.minecraft.entity.player.ServerPlayerEntity owner = this.ownerOf(entity.entityId());
                if (owner != null) {
                    telretra.common.progression.TelretraAdvancements.ended(owner, automaton);
                }
                ended.add(entity);
            }
        }
        // Zone refusals: the miner stops, then the owner hears why.
        this.world.takeZoneRefusals().forEach((actor, position) -> {
            // Refusals by actors that are not miners are skipped without a stop or a message.
            net.minecraft.entity.Entity entity = this.level.func_73045_a(actor.intValue());
            if (entity instanceof MinerEntity outcast) {
                outcast.emergencyStop();
                tellOwner(
                        actor,
                        Texts.translatable(
                                OUTSIDE_BEACON_KEY,
                                position.func_177958_n(),
                                position.func_177956_o(),
                                position.func_177952_p()));
            }
        });
        // Runs end only after the zone refusals have been handled for this tick.
        ended.forEach(miner -> {
            miner.endRun(true);
        });
    }

    /** Unregisters miners that are gone, replaced, regenerated or in a terminal state. */
    private void dropStale(Map<java.util.UUID, MinerEntity> live) {
        Iterator<Map.Entry<java.util.UUID, Registered>> iterator = this.registered.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<java.util.UUID, Registered> entry = iterator.next();
            MinerEntity current = live.get(entry.getKey());
            Registered known = entry.getValue();
            // A different object under the same UUID counts as a replacement, even when the
            // generation is unchanged.
            boolean stale = current == null
                    || !current.equals(known.entity())
                    || current.data().generation() != known.generation()
                    || known.automaton()
                            .state()
                            .isTerminal();
            if (stale) {
                // The miner's crack is cleared before its automaton leaves the scheduler.
                known.entity().clearCrack();
                this.scheduler.unregister(known.automaton());
                iterator.remove();
            }
        }
    }

    private void tellOwner(long actor, ITextComponent message) {
        net.minecraft.entity.player.ServerPlayerEntity owner = ownerOf(actor);
        if (owner != null) {
            Compat.tell(owner, message);
        }
    }

    private net.minecraft.entity.player.@Nullable ServerPlayerEntity ownerOf(long actor) {
        net.minecraft.entity.Entity entity = this.level.func_73045_a((int) actor);
        if (entity instanceof MinerEntity miner) {
            // Returns null when the actor is not a miner, has no owner, or the player list finds
            // no such player. A null from the lookup makes the Optional empty.
            return miner.owner()
                    .map(Objects.requireNonNull(this.level.func_73046_m())
                            .func_184103_al()::func_177451_a)
                    .orElse(null);
        }
        return null;
    }

    /** The emote particles: a soft burst above the bot's head, told by kind. */
    private void emote(MinerEntity miner, int kind) {
        // Kinds other than 1, 2 and 3 fall back to the default particle.
        net.minecraft.particles.BasicParticleType particle = switch (kind) {
            case 1 -> net.minecraft.particles.ParticleTypes.field_197633_z;
            case 2 -> net.minecraft.particles.ParticleTypes.field_197629_v;
            case 3 -> net.minecraft.particles.ParticleTypes.field_197597_H;
            default -> net.minecraft.particles.ParticleTypes.field_197632_y;
        };
        double x = miner.func_226277_ct_(), y = miner.func_226278_cu_() + miner.func_213302_cg() + 0.3, z = miner.func_226281_cx_();
        // Eight particles spread around a point 0.3 above the head. Kind 2 bursts faster than the
        // others.
        this.level.func_195598_a(particle, x, y, z, 8, 0.3, 0.2, 0.3, kind == 2 ? 0.08 : 0.02);
        if (kind == 3) {
            // Kind 3 plays its own sound. Kind 2 uses a different sound, kind 1 raises the pitch
            // and the rest play at normal pitch.
            this.level.func_184148_a(null, x, y, z, net.minecraft.util.SoundEvents.field_193807_ew, net.minecraft.util.SoundCategory.NEUTRAL, 1.0F, 1.2F);
        } else {
            this.level.func_184148_a(null, x, y, z, kind == 2
                    ? net.minecraft.util.SoundEvents.field_187637_bq : net.minecraft.util.SoundEvents.field_193808_ex,
                    net.minecraft.util.SoundCategory.NEUTRAL, 1.0F, kind == 1 ? 1.5F : 1.0F);
        }
    }

    private static String boxCommand(int entityId) {
        return "/telretra box " + entityId;
    }
}

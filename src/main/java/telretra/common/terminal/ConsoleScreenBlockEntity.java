package telretra.common.terminal;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;

import org.jspecify.annotations.Nullable;

import telretra.common.TelretraContent;
import telretra.common.TelretraMod;
import telretra.common.automaton.MinerEntity;
import telretra.common.persistence.TelretraCodecs;
import telretra.compat.RuntimeCompat;
import telretra.compat.base.TelretraBlockEntity;
import telretra.compat.data.DataIn;
import telretra.compat.data.DataOut;

/**
 * What the console screen remembers: its ring of lines and the miner it is linked to.
 */
public final class ConsoleScreenBlockEntity extends TelretraBlockEntity {
    /** The lines the screen shows. */
    private ScreenLines lines = new ScreenLines();

    /** The miner this screen follows, its uuid is the whole link. */
    private @Nullable UUID linked;

    public ConsoleScreenBlockEntity(BlockPos pos, BlockState state) {
        super(TelretraContent.SCREEN_BLOCK_ENTITY, pos, state);
    }

    /** The lines the screen shows. */
    public List<String> lines() {
        return lines.lines();
    }

    /** The miner this screen follows. */
    public Optional<UUID> linkedAutomaton() {
        return Optional.ofNullable(linked);
    }

    /** Always links, the new pairing replaces the old one. */
    public void link(UUID automaton) {
        linked = automaton;
        // Marked dirty so the new link is saved.
        func_70296_d();
    }

    /**
     * Links to the nearest miner in reach, returning whether there was one at all.
     *
     * Right clicking an existing screen calls this again.
     */
    public boolean linkNearest(ServerWorld level) {
        Optional<MinerEntity> nearest = TerminalBlockEntity.nearestMiner(level, field_174879_c);
        // With no miner found the old link stays as it was.
        nearest.ifPresent(miner -> link(miner.uuid()));
        return nearest.isPresent();
    }

    /**
     * Puts one line on the screen. When the ring changed, the block is marked dirty and its
     * update is sent to clients.
     */
    public void append(String text) {
        // An append that leaves the ring unchanged neither marks the block dirty nor sends
        // anything.
        if (!lines.append(text)) {
            return;
        }
        func_70296_d();
        // The level is null before the entity is in a world. Old and new state are the same, so
        // only the data is resent, with flag 2 sending it to clients.
        if (field_145850_b != null) {
            // The lines travel with the block update.
            field_145850_b.func_184138_a(field_174879_c, func_195044_w(), func_195044_w(), 2);
        }
    }

    /**
     * The screens around a miner that are linked to it, empty when the miner is not in this
     * level.
     */
    public static List<ConsoleScreenBlockEntity> linkedTo(ServerWorld level, UUID automaton) {
        // The miner is looked up in this level only. A miner elsewhere gives an empty list.
        Entity entity = level.func_217461_a(automaton);
        if (entity instanceof MinerEntity) {
            MinerEntity miner = (MinerEntity) entity;
            List<ConsoleScreenBlockEntity> linked = new ArrayList<>();
            // Only screens around the miner's position are checked. A linked screen outside that
            // area is not returned.
            for (ConsoleScreenBlockEntity screen : TerminalBlockEntity.around(
                    level, miner.blockPos(), ConsoleScreenBlockEntity.class)) {
                if (automaton.equals(screen.linked)) {
                    linked.add(screen);
                }
            }
            return linked;
        }
        return RuntimeCompat.listOf();
    }

    @Override
    public boolean syncsToClient() {
        return true;
    }

    @Override
    public void loadData(DataIn in) {
        Optional<ScreenLines> decoded = in.getRoot(ScreenLines.MAP_CODEC);
        Optional<Integer> version = in.getInt("telretra_schema_version");
        // It logs only when lines fail to decode and a schema version was stored. Data with
        // neither starts empty without a message.
        if (RuntimeCompat.optionalIsEmpty(decoded) && version.isPresent()) {
            // Lines that cannot be decoded are logged, the ring starts empty.
            TelretraMod.LOGGER.info(
                    "Screen at {}: lines of schema {} not decodable by this build ({}), ring empty",
                    field_174879_c, version.get(),
                    version.get() > ScreenLines.SCHEMA_VERSION
                            ? "newer build" : "undecodable lines");
        }
        lines = decoded.orElseGet(ScreenLines::new);
        // A missing link reads as null, an unlinked screen.
        linked = in.get(LINK_KEY, TelretraCodecs.UUID_INTS).orElse(null);
    }

    @Override
    public void saveData(DataOut out) {
        out.putRoot(ScreenLines.MAP_CODEC, lines);
        // A null link is written as absent, which loadData reads back as null.
        out.putNullable(LINK_KEY, TelretraCodecs.UUID_INTS, linked);
    }

    /** The data key of the link. */
    private static final String LINK_KEY = "telretra_automaton";
}

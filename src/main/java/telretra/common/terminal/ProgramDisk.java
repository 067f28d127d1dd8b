package telretra.common.terminal;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemUseContext;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.GlobalPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;

import telretra.common.automaton.MinerEntity;
import telretra.common.config.TelretraConfig;
import telretra.common.mission.MissionSessions;
import telretra.common.persistence.ProjectData;
import telretra.common.progression.TelretraAdvancements;
import telretra.common.quest.Quests;
import telretra.compat.RecordInfo;
import telretra.compat.RuntimeCompat;
import telretra.compat.base.TelretraItem;
import telretra.compat.stack.StackData;
import telretra.compat.text.Texts;
import telretra.compat.world.Compat;
import telretra.compat.world.Levels;
import telretra.content.model.Quest;

/**
 * Disque portable transportant une donnée de projet entre un terminal ou un bot et un terminal.
 * <p>
 *     Un disque vierge, ou l'usage accroupi, enregistre le projet sur le disque : depuis la donnée
 *     du terminal lorsqu'elle existe, sinon depuis le bot. Autrement, le disque est chargé dans le terminal.
 * </p>
 */
public final class ProgramDisk extends TelretraItem
{
    /** Taille maximale du projet portable, en caractères. */
    public static final int MAX_CHARS = 32767;
    /** Fenêtre permettant de confirmer le remplacement d'un programme existant. */
    public static final int CONFIRM_TICKS = 100;

    private static final String VERSION_KEY = "telretra_schema_version";
    private static final String BLANK_KEY = "ui.telretra.bot.disk.blank";
    private static final String USE_KEY = "ui.telretra.bot.disk.use";
    private static final String LINES_KEY = "ui.telretra.bot.disk.lines";
    private static final String SAVED_KEY = "ui.telretra.bot.disk.saved";
    private static final String LOADED_KEY = "ui.telretra.bot.disk.loaded";
    private static final String CONFIRM_KEY = "ui.telretra.bot.disk.confirm";
    private static final String EMPTY_KEY = "ui.telretra.bot.disk.empty";
    private static final String TOO_LARGE_KEY = "ui.telretra.bot.disk.too_large";
    private static final String UNREADABLE_KEY = "ui.telretra.bot.disk.unreadable";
    private static final String NO_TERMINAL_KEY = "ui.telretra.bot.disk.no_terminal";
    private static final String MISSION_KEY = "ui.telretra.bot.disk.mission";
    private static final String ADOPTED_KEY = "ui.telretra.bot.disk.adopted";
    private static final String RUNNING_KEY = "ui.telretra.bot.refused.running";
    private static final String TERMINAL_UNREADABLE_KEY = "ui.telretra.terminal.data_unreadable";

    /**
     * Holds at most one pending overwrite per player. Entries leave only on that player's next
     * load attempt.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /**
     * Intention d'écrasement datée et limitée au terminal correspondant.
     *
     * @param terminal Position globale du terminal convoité.
     * @param tick Tick de la première demande.
     */
    @RecordInfo({"terminal", "tick"})
    private record Pending(GlobalPos terminal, long tick)
    {
    }

    public ProgramDisk(Item.Properties properties)
    {
        super(properties);
    }

    /**
     * Indique si le disque est vierge sans désérialiser sa donnée.
     *
     * @param stack Pile de disques.
     * @return {@code true} si aucune version de schéma n'y figure.
     */
    public static boolean blank(ItemStack stack)
    {
        // Checks only that the version key is present. A disk that has the key but undecodable
        // data is unreadable, not blank.
        return !StackData.in(stack).has(VERSION_KEY);
    }

    /**
     * Désérialise un projet porté.
     *
     * @param stack Pile de disques.
     * @return Le projet s'il est lisible.
     */
    public static Optional<ProjectData> read(ItemStack stack)
    {
        return StackData.read(stack, ProjectData.CODEC);
    }

    /**
     * Indique qu'un disque déclaré n'est pas un projet lisible.
     *
     * @param stack Pile de disques.
     * @return {@code true} si la donnée est altérée.
     */
    public static boolean unreadable(ItemStack stack)
    {
        return !blank(stack) && RuntimeCompat.optionalIsEmpty(read(stack));
    }

    /**
     * Écrit ou réécrit un projet portable.
     *
     * @param stack Pile cible.
     * @param project Projet à transporter.
     */
    public static void write(ItemStack stack, ProjectData project)
    {
        StackData.write(stack, ProjectData.CODEC, project);
    }

    /**
     * Applique le disque à un automate selon son état vierge ou déjà provisionné.
     *
     * @param player Joueur responsable.
     * @param miner Automate utilisé comme source ou cible.
     * @param disk Pile en main.
     * @return Résultat serveur à confirmer par le client.
     */
    public static ActionResultType onMiner(ServerPlayerEntity player, MinerEntity miner, ItemStack disk)
    {
        var saves = saves(player, disk); // Accroupi ou disque vierge : enregistrement sur le disque.
        var refusal = refusal(player, miner, saves);
        if(refusal.isPresent())
            return tell(player, refusal.get());
        var bound = TerminalBlockEntity.forMiner(Levels.of(player), miner, player.func_110124_au());
        if(bound.isPresent() && mission(player, bound.get()))
            return tell(player, MISSION_KEY);
        // Saving prefers the terminal's project when it carries one. Otherwise it falls back to
        // the bot's own project.
        if(saves)
            return bound.filter(TerminalBlockEntity::carriesProject).isPresent()
                ? save(player, disk, bound.get())
                : save(player, disk, miner.data().project());
        // Loading from a bot needs its bound terminal, because the disk is loaded into the
        // terminal, not the bot.
        return bound.isPresent() ? load(player, disk, bound.get()) : tell(player, NO_TERMINAL_KEY);
    }

    /**
     * Applique le disque à un terminal, avec sauvegarde accroupie ou sur disque vierge, et chargement sinon.
     *
     * @param player Joueur responsable.
     * @param terminal Terminal manipulé.
     * @param disk Pile en main.
     * @return Résultat serveur à confirmer par le client.
     */
    static ActionResultType onTerminal(ServerPlayerEntity player, TerminalBlockEntity terminal, ItemStack disk)
    {
        if(mission(player, terminal))
            return tell(player, MISSION_KEY);
        var saves = saves(player, disk);
        var bound = terminal.boundMiner(Levels.of(player), player.func_110124_au());
        // A terminal with no bound bot skips the bot checks entirely.
        var refusal = bound.flatMap(miner -> refusal(player, miner, saves));
        if(refusal.isPresent())
            return tell(player, refusal.get());
        return saves ? save(player, disk, terminal) : load(player, disk, terminal);
    }

    /**
     * Réalise l'usage contextuel sur bloc.
     *
     * @param context Contexte de bloc.
     * @return Résultat de l'usage.
     */
    public ActionResultType func_195939_a(ItemUseContext context)
    {
        var entity = context.func_195991_k().func_175625_s(context.func_195995_a());
        // PASS leaves the use to other handlers when the block is not a terminal.
        if(!(entity instanceof TerminalBlockEntity terminal))
            return ActionResultType.PASS;
        // Only a server player performs the action. Any other user gets SUCCESS without changes.
        return context.func_195999_j() instanceof ServerPlayerEntity player
            ? onTerminal(player, terminal, context.func_195996_i())
            : ActionResultType.SUCCESS;
    }

    /**
     * Décrit le projet transporté.
     *
     * @param stack Pile observée.
     * @param lines Réception des lignes de description.
     */
    @Override
    public void tooltip(ItemStack stack, Consumer<ITextComponent> lines)
    {
        if(blank(stack))
        {
            var empty = Texts.translatable(BLANK_KEY).func_240699_a_(TextFormatting.GRAY);
            lines.accept(empty);
            return;
        }
        var project = read(stack);
        if(RuntimeCompat.optionalIsEmpty(project))
        {
            var broken = Texts.translatable(UNREADABLE_KEY).func_240699_a_(TextFormatting.GRAY);
            lines.accept(broken);
            return;
        }
        var files = project.get().files();
        // Counts lines across all files together for the summary.
        var count = files.values().stream()
            .mapToLong(content -> RuntimeCompat.stringLines(content).count())
            .sum(); // Nombre total de lignes de tous les fichiers.
        for(var file : files.keySet())
        {
            var label = Texts.literal(file).func_240699_a_(TextFormatting.GRAY);
            lines.accept(label);
        }
        var summary = Texts.translatable(LINES_KEY, count).func_240699_a_(TextFormatting.GRAY);
        var use = Texts.translatable(USE_KEY).func_240699_a_(TextFormatting.GRAY);
        lines.accept(summary);
        lines.accept(use);
    }

    /**
     * Détermine si l'action enregistre sur le disque.
     *
     * @param player Joueur responsable.
     * @param disk Pile en main.
     * @return {@code true} pour remplacer le disque à partir de la source, sinon importer.
     */
    private static boolean saves(ServerPlayerEntity player, ItemStack disk)
    {
        // Sneaking forces a save even onto a written disk. A blank disk always saves, because
        // there is nothing to load.
        return player.func_226563_dT_() || blank(disk);
    }

    /** Indique qu'une session de mission possède ce terminal. */
    private static boolean mission(ServerPlayerEntity player, TerminalBlockEntity terminal)
    {
        var server = Levels.of(player).func_73046_m();
        return MissionSessions.of(server).ownerOf(terminal).isPresent();
    }

    /** Motif de refus lorsque l'automate ou une mission empêche l'action. */
    private static Optional<String> refusal(
        ServerPlayerEntity player,
        MinerEntity miner,
        boolean writes
    ) {
        // A bot tied to an area is refused in both directions, before its own refusal is checked.
        if(miner.area().isPresent())
            return Optional.of(MISSION_KEY);
        // When writing to the disk, the RUNNING refusal is dropped, so a running bot can still be
        // copied. Loading into it stays refused, and so do its other refusals.
        return miner.refusal(player.func_110124_au()).filter(key -> !writes || !key.equals(RUNNING_KEY));
    }

    /**
     * Copie le code d'un terminal vers le disque.
     *
     * @param player Joueur responsable.
     * @param disk Pile cible.
     * @param terminal Terminal source.
     * @return Résultat de l'écriture.
     */
    private static ActionResultType save(ServerPlayerEntity player, ItemStack disk, TerminalBlockEntity terminal)
    {
        // A terminal keeping its project raw cannot be turned into files, so nothing is copied.
        if(terminal.projectKeptRaw())
            return tell(player, TERMINAL_UNREADABLE_KEY);
        return save(player, disk, ProjectData.of(terminal.files()));
    }

    /**
     * Écrit un projet sur le disque, en détachant un exemplaire d'une pile de plusieurs disques.
     *
     * @param player Joueur responsable.
     * @param disk Pile cible.
     * @param project Projet source.
     * @return Résultat de l'écriture.
     */
    private static ActionResultType save(ServerPlayerEntity player, ItemStack disk, ProjectData project)
    {
        // An altered disk is never overwritten. The player is told it is unreadable instead.
        if(unreadable(disk))
            return tell(player, UNREADABLE_KEY);
        if(project.files().isEmpty())
            return tell(player, EMPTY_KEY);
        // Counts only file contents, not names. Files of 20000 and 13000 characters total 33000,
        // which exceeds MAX_CHARS and is refused.
        var characters = project.files().values().stream()
            .mapToInt(String::length)
            .sum();
        if(characters > MAX_CHARS)
            return tell(player, TOO_LARGE_KEY, characters, MAX_CHARS);
        // From a stack of several disks, exactly one is split off and written. It is then placed
        // in the player's inventory, so the rest of the stack stays untouched.
        if(disk.func_190916_E() > 1)
        {
            var separated = disk.func_77979_a(1);
            write(separated, project);
            player.field_71071_by.func_191975_a(player.field_70170_p, separated);
        }
        else
            write(disk, project);
        return done(player, SAVED_KEY, project.files().size(), SoundEvents.field_219617_ah);
    }

    /**
     * Charge le disque dans le terminal après confirmation éventuelle.
     *
     * @param player Joueur responsable.
     * @param disk Pile source.
     * @param terminal Terminal cible.
     * @return Résultat du chargement.
     */
    private static ActionResultType load(ServerPlayerEntity player, ItemStack disk, TerminalBlockEntity terminal)
    {
        var read = read(disk);
        if(RuntimeCompat.optionalIsEmpty(read))
            return tell(player, UNREADABLE_KEY);
        // A raw project on the terminal is never replaced by a disk load.
        if(terminal.projectKeptRaw())
            return tell(player, TERMINAL_UNREADABLE_KEY);
        var project = read.get();
        var limits = overLimits(project);
        if(limits.isPresent())
            return tell(player, limits.get().key(), limits.get().arguments().toArray());
        // The position includes the dimension, so the same coordinates in another dimension do not
        // count as the same terminal.
        var location = GlobalPos.func_239648_a_(Levels.of(player).func_234923_W_(), terminal.func_174877_v());
        var now = Levels.of(player).func_82737_E();
        // Removing the entry on every load attempt makes a confirmation single-use. Any click that
        // does not confirm forgets the earlier one, and then asks again if needed.
        var remembered = PENDING.remove(player.func_110124_au());
        // Confirms only a second click by the same player on the same terminal within
        // CONFIRM_TICKS. With a first click at tick 1000, a click at 1100 confirms and one at 1101
        // asks again. The now >= tick test rejects a stored tick that lies ahead of the current
        // one.
        var confirmed = remembered != null
            && remembered.terminal().equals(location)
            && now >= remembered.tick()
            && now - remembered.tick() <= CONFIRM_TICKS; // Second clic sur le même terminal dans la fenêtre.
        var different = !terminal.files().equals(project.files());
        // Asks only when the terminal already holds a project that differs from the disk. An empty
        // terminal, or identical content, loads at once.
        if(!confirmed && terminal.carriesProject() && different)
        {
            PENDING.put(player.func_110124_au(), new Pending(location, now));
            return tell(player, CONFIRM_KEY);
        }
        // A failed replacement is reported as unreadable, and no quest or advancement fires.
        if(!terminal.replaceFiles(project))
            return tell(player, UNREADABLE_KEY);
        // Passing the difference means that reloading identical code earns no quest event or
        // advancement.
        return loaded(player, project.files().size(), different);
    }

    /**
     * Reprend dans un terminal sans projet le code porté par un bot contrôlable.
     *
     * @param player Joueur responsable.
     * @param terminal Terminal associé.
     * @param miner Bot dont le code est transféré.
     */
    public static void adopt(ServerPlayerEntity player, TerminalBlockEntity terminal, MinerEntity miner)
    {
        var project = miner.data().project();
        var changed = !project.files().equals(terminal.files());
        // Adoption stays silent on every refusal. It happens only into an empty terminal, from a
        // controllable bot outside any area, with different code within limits and no mission.
        if(terminal.carriesProject() || miner.area().isPresent()
            || !miner.canControl(player.func_110124_au()) || !changed || overLimits(project).isPresent()
            || mission(player, terminal))
            return;
        if(terminal.replaceFiles(project))
            Compat.tell(player, Texts.translatable(ADOPTED_KEY));
    }

    /** Premier refus d'écriture rencontré parmi les fichiers du projet. */
    private static Optional<FileOperations.Refusal> overLimits(ProjectData project)
    {
        // Names already accepted are passed to each later check, so each file is judged against
        // the ones before it. The first refusal stops the scan.
        var reserved = new TreeSet<String>();
        for(var file : project.files().entrySet())
        {
            var refusal = FileOperations.refuseWrite(
                reserved, file.getKey(), file.getValue().length(), TelretraConfig.current());
            if(refusal.isPresent())
                return refusal;
            reserved.add(file.getKey());
        }
        return Optional.empty();
    }

    /** Confirme le chargement, puis déclare le code transféré pour l'objectif associé. */
    private static ActionResultType loaded(ServerPlayerEntity player, int files, boolean changed)
    {
        var result = done(player, LOADED_KEY, files, SoundEvents.field_219718_mk);
        if(changed)
        {
            Quests.event(player, Quest.Event.COPY_CODE);
            TelretraAdvancements.fire(player, "code_transferred", 1);
        }
        return result;
    }

    /** Retour commun d'un transfert réussi. */
    private static ActionResultType done(ServerPlayerEntity player, String key, int files, SoundEvent sound)
    {
        Compat.tell(player, Texts.translatable(key, files));
        Levels.of(player).func_184133_a(
            null, player.func_233580_cy_(), sound, SoundCategory.PLAYERS, 1, 1);
        return ActionResultType.CONSUME;
    }

    /** Retour d'interface commun à tous les refus. */
    private static ActionResultType tell(ServerPlayerEntity player, String key, Object... arguments)
    {
        Compat.tell(player, Texts.translatable(key, arguments));
        // Refusals also return CONSUME, so the click is taken even though nothing changed.
        return ActionResultType.CONSUME;
    }
}

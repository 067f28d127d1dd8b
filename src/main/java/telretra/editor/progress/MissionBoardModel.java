/*
 * Builds an immutable view model for the mission board from BoardData. of walks the rows once,
 * cutting them into Chapter groups at each change of (act, chapter), and derives the highlighted
 * next lesson and an end-of-content flag. Chapter then picks its heading lang key and arguments,
 * and narrationKey maps a row state to its narration key.
 */
package telretra.editor.progress;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import telretra.common.progression.BoardData;
import telretra.compat.RecordInfo;

/**
 * 任务板展示模型：把 {@link BoardData} 的行串按 (act, chapter) 分组，
 * 记录高亮的下一课，并判断是否已读完全部内容。
 */
public final class MissionBoardModel {

    /** 板标题 lang key。 */
    public static final String TITLE_KEY = "ui.telretra.board.title";

    /** 章标题 lang key（`{0}` = act、`{1}` = chapter）。 */
    public static final String CHAPTER_KEY = "ui.telretra.board.chapter";

    /** 期末考试组标题 lang key。 */
    public static final String EXAMINATION_KEY = "ui.telretra.board.examination";

    /** 星级 lang key。 */
    public static final String STARS_KEY = "ui.telretra.board.stars";

    /** 开始 lang key。 */
    public static final String START_KEY = "ui.telretra.board.start";

    /** 全部读完时的 lang key。 */
    public static final String END_OF_CONTENT_KEY = "ui.telretra.board.end_of_content";

    /** 关闭 lang key。 */
    public static final String CLOSE_KEY = "ui.telretra.board.close";

    /** 下一课的旁白 lang key。 */
    public static final String NEXT_NARRATION_KEY = "ui.telretra.board.narration.next";

    private static final String NARRATION = "ui.telretra.board.narration.";

    /** 同 (act, chapter) 的一组行。 */
    @RecordInfo({"act", "chapter", "rows"})
    public record Chapter(int act, int chapter, List<BoardData.Row> rows) {

        /** 期末考试组？（组内全部行都是考试行） */
        public boolean examination() {
            // A group counts as an examination only when every row is an exam row; a single
            // ordinary row makes it a normal chapter. Groups built by of are never empty, so the
            // empty-list true from allMatch does not arise there.
            return rows.stream().allMatch(BoardData.Row::examination);
        }

        /** 组头 lang key：考试组用折叠头，普通组用章标题。 */
        public String headingKey() {
            return examination() ? EXAMINATION_KEY : CHAPTER_KEY;
        }

        /** 组头 lang 参数：考试组 `{act}`，普通组 `{act, chapter}`。 */
        public List<Integer> headingArgs() {
            // For example, act 2 chapter 3 gives [2] for an examination group and [2, 3]
            // otherwise, matching the placeholders of the chosen key.
            return examination() ? List.of(act) : List.of(act, chapter);
        }
    }

    private final List<Chapter> chapters;
    /**
     * Null when BoardData reports an empty next id.
     */
    private final @Nullable String highlighted;
    private final boolean endOfContent;

    private MissionBoardModel(List<Chapter> chapters, @Nullable String highlighted, boolean endOfContent) {
        this.chapters = chapters;
        this.highlighted = highlighted;
        this.endOfContent = endOfContent;
    }

    /** 由 {@link BoardData} 解析分组与高亮。 */
    public static MissionBoardModel of(BoardData data) {
        List<Chapter> chapters = new ArrayList<>();
        List<BoardData.Row> current = new ArrayList<>();
        boolean allCompleted = true;
        for (BoardData.Row row : data.rows()) {
            // Only adjacent rows are merged. Rows ordered (1,1),(1,1),(1,2),(1,1) yield three
            // groups of sizes 2, 1 and 1, because the later (1,1) row starts a new group instead
            // of rejoining the first.
            if (!current.isEmpty()
                    && (current.get(0).act() != row.act() || current.get(0).chapter() != row.chapter())) {
                chapters.add(chapter(current));
                current = new ArrayList<>();
            }
            current.add(row);
            // Tracks whether every row, across all groups, is COMPLETED; it starts true, so any
            // single row in another state clears it.
            allCompleted &= row.state() == BoardData.State.COMPLETED;
        }
        // Flushes the last group, which the loop never closes.
        if (!current.isEmpty()) {
            chapters.add(chapter(current));
        }
        String highlighted = data.next().isEmpty() ? null : data.next();
        // Requires at least one row, no next lesson and all rows completed. An empty board is
        // therefore not end of content, even though allCompleted stays true for it.
        boolean endOfContent = !data.rows().isEmpty() && highlighted == null && allCompleted;
        // List.copyOf makes the chapter list unmodifiable, and chapter does the same for each
        // group's rows.
        return new MissionBoardModel(List.copyOf(chapters), highlighted, endOfContent);
    }

    public List<Chapter> chapters() {
        return chapters;
    }

    /** 下一课高亮所指 id（无下一课时为空）。 */
    public Optional<String> highlighted() {
        return Optional.ofNullable(highlighted);
    }

    /** 已读完全部课程？ */
    public boolean endOfContent() {
        return endOfContent;
    }

    /** 按行状态的旁白 lang key。 */
    public static String narrationKey(BoardData.State state) {
        // Locale.ROOT keeps lower-casing independent of the default locale; COMPLETED becomes
        // ui.telretra.board.narration.completed.
        return NARRATION + state.name().toLowerCase(Locale.ROOT);
    }

    private static Chapter chapter(List<BoardData.Row> rows) {
        // Act and chapter come from the first row, since of only ever passes rows that share them.
        return new Chapter(rows.get(0).act(), rows.get(0).chapter(), List.copyOf(rows));
    }
}

/*
 * Keeps per-bot timestamps across frames so animations can react to changes. Each frame the caller
 * passes the previous memory and the current observations to next, then asks sinceChange,
 * sinceCheer or walk at the current age. NEVER marks events not yet seen. The since queries turn
 * it into Float.MAX_VALUE, so a reaction that never happened looks long finished.
 */
package telretra.compat.render;

import org.jspecify.annotations.Nullable;

import telretra.common.automaton.VisualState;

/**
 * What the client remembers of one bot between frames, to time its reactions: when its visual
 * state last changed, when it last started to cheer and when it last moved. Ages are in ticks;
 * a moment never seen is negative infinity.
 *
 * @param visual the visual state last seen
 * @param changedAt the age the visual state changed at
 * @param cheered whether the bot was cheering when last seen
 * @param cheeredAt the age the cheer started at
 * @param movedAt the age the bot was last seen moving
 */
public record BotMemory(VisualState visual, float changedAt, boolean cheered, float cheeredAt, float movedAt)
{
    /** Ticks the walk takes to fade out once the bot stops. */
    private static final float WALK_FADE = 4.0F;

    /**
     * Compared with == in since and walk; negative infinity equals itself, so the test is exact.
     */
    private static final float NEVER = Float.NEGATIVE_INFINITY;

    /**
     * The memory after one more look at the bot. A bot seen for the first time has no change and
     * no cheer to react to, whatever state it is in.
     */
    public static BotMemory next(@Nullable BotMemory previous, float age, VisualState visual, boolean cheered,
            boolean moved)
    {
        if (previous == null)
        {
            // Change and cheer start at NEVER, so a bot first seen mid-cheer does not replay the
            // cheer's start. Movement is still stamped, so walk reads 1 straight away.
            return new BotMemory(visual, NEVER, cheered, NEVER, moved ? age : NEVER);
        }
        // A cheer restarts only on a false-to-true edge; while the cheer goes on, cheeredAt keeps
        // its start age. The visual state compares by identity, which suits enum constants.
        return new BotMemory(visual,
                visual != previous.visual() ? age : previous.changedAt(),
                cheered,
                cheered && !previous.cheered() ? age : previous.cheeredAt(),
                moved ? age : previous.movedAt());
    }

    /** Ticks since the visual state changed; {@link Float#MAX_VALUE} when never seen to. */
    public float sinceChange(float age)
    {
        return since(changedAt, age);
    }

    /** Ticks since the cheer started; {@link Float#MAX_VALUE} when never seen to. */
    public float sinceCheer(float age)
    {
        return since(cheeredAt, age);
    }

    /** How much the bot walks, from 1 while it moves down to 0 once it has stood still a while. */
    public float walk(float age)
    {
        // With a fade of 4, a bot that moved at age 10 has walk 1 - 2/4 = 0.5 at age 12, and walk
        // 0 from age 14 on.
        return movedAt == NEVER ? 0.0F : Math.max(0.0F, 1.0F - (age - movedAt) / WALK_FADE);
    }

    private static float since(float at, float age)
    {
        return at == NEVER ? Float.MAX_VALUE : age - at;
    }
}

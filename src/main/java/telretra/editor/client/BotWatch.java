package telretra.editor.client;

import java.util.Map;
import java.util.WeakHashMap;

import telretra.common.automaton.MinerEntity;
import telretra.compat.render.BotMemory;

/**
 * BotWatch, keeps a small memory per bot and turns it into the look used for rendering.
 **/
public
final
class BotWatch
{
    // ** Squared distance since the last tick above which the bot counts as moving
    private static final double MOVED_SQR = 1.0E-6D;

	// ^ Weak keys, so entries go away with their entity
	private final Map<MinerEntity, BotMemory> memories =
	    new WeakHashMap<MinerEntity, BotMemory>();

    // ** Update the bot's memory with its current state and fill the look from it
	public
	BotLook look(MinerEntity entity, float age, BotLook into)
	{
		// Squared distance from the previous tick's position; 1.0E-6 means a move of 0.001 blocks.
		boolean moved = entity.func_213303_ch().func_186679_c
		(entity.field_70169_q, entity.field_70167_r, entity.field_70166_s)
		> MOVED_SQR;

		// remove yields null for a bot not seen before; the new memory then replaces the old one.
		BotMemory memory = BotMemory.next
		(memories.remove(entity), age, entity.visual(), entity.cheered(), moved);

		memories.put(entity, memory);


		into.age = age;
		into.visual = memory.visual();
		into.sinceChange = memory.sinceChange(age);
		into.sinceCheer = memory.sinceCheer(age);
		into.walk = memory.walk(age);
		// Kits are read from the entity each call, not from the memory.
		into.kits = BotLook.Kit.of(entity.kits());

		return into;
	}
}

/*
 * Four horizontal directions, each with a clockwise index 0 to 3 and a unit step on x and z, NORTH
 * stepping toward negative z; turns look up neighbours by index, and JSON names are lower-case.
 */
package telretra.content.world;

import java.util.List;
import java.util.Locale;

import telretra.compat.RuntimeCompat;

public enum Direction {
	NORTH(0, 0, -1),
	EAST(1, 1, 0),
	SOUTH(2, 0, 1),
	WEST(3, -1, 0);

	/**
	 * Order must match each constant's value, because fromValue and every turn index this list by
	 * value.
	 */
	private static final List<Direction> CLOCKWISE = RuntimeCompat.listOf(NORTH, EAST, SOUTH, WEST);

	private final int value;
	private final int deltaX;
	private final int deltaZ;

	Direction(int value, int deltaX, int deltaZ) {
		this.value = value;
		this.deltaX = deltaX;
		this.deltaZ = deltaZ;
	}

	public static Direction fromValue(int value) {
		if (value < 0 || value >= CLOCKWISE.size()) {
			throw new IllegalArgumentException("Not a direction value: " + value);
		}
		return CLOCKWISE.get(value);
	}

	public static Direction fromJson(String name) {
		return Direction.valueOf(name.toUpperCase(Locale.ROOT));
	}

	public int value() {
		return value;
	}

	public int deltaX() {
		return deltaX;
	}

	public int deltaZ() {
		return deltaZ;
	}

	public Direction left() {
		// floorMod keeps the index within 0 to 3: for NORTH (0), floorMod(-1, 4) is 3, giving
		// WEST.
		return CLOCKWISE.get(Math.floorMod(value - 1, 4));
	}

	public Direction right() {
		return CLOCKWISE.get(Math.floorMod(value + 1, 4));
	}

	public Direction opposite() {
		return CLOCKWISE.get(Math.floorMod(value + 2, 4));
	}

	public String jsonName() {
		return name().toLowerCase(Locale.ROOT);
	}
}

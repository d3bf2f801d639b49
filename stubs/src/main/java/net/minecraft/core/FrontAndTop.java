// Stand-in for Minecraft's FrontAndTop (not the real game): only the members the project calls.
package net.minecraft.core;

/** A facing together with the direction its top points to. */
public enum FrontAndTop {
    DOWN_EAST(Direction.DOWN, Direction.EAST),
    DOWN_NORTH(Direction.DOWN, Direction.NORTH),
    DOWN_SOUTH(Direction.DOWN, Direction.SOUTH),
    DOWN_WEST(Direction.DOWN, Direction.WEST),
    UP_EAST(Direction.UP, Direction.EAST),
    UP_NORTH(Direction.UP, Direction.NORTH),
    UP_SOUTH(Direction.UP, Direction.SOUTH),
    UP_WEST(Direction.UP, Direction.WEST),
    WEST_UP(Direction.WEST, Direction.UP),
    EAST_UP(Direction.EAST, Direction.UP),
    NORTH_UP(Direction.NORTH, Direction.UP),
    SOUTH_UP(Direction.SOUTH, Direction.UP);

    private final Direction front;
    private final Direction top;

    FrontAndTop(final Direction front, final Direction top) {
        this.front = front;
        this.top = top;
    }

    public Direction front() {
        return this.front;
    }

    public Direction top() {
        return this.top;
    }

    /** The one with that front and top. @throws IllegalArgumentException when there is none */
    public static FrontAndTop fromFrontAndTop(final Direction front, final Direction top) {
        for (final FrontAndTop value : values()) {
            if (value.front == front && value.top == top) {
                return value;
            }
        }
        throw new IllegalArgumentException("No FrontAndTop faces " + front + " with its top " + top);
    }
}

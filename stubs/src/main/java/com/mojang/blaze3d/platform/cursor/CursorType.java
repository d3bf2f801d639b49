// Stand-in for Mojang's blaze3d CursorType (not the real library): only the members the project calls.
package com.mojang.blaze3d.platform.cursor;

/** A mouse cursor shape. */
public final class CursorType {
    public static final CursorType DEFAULT = new CursorType("default");

    /** The standard shapes this stand-in can make, by 002's shape numbers. */
    private static final int SHAPES = 12;

    private final String name;

    private CursorType(final String name) {
        this.name = name;
    }

    /** A cursor for a standard shape number (0 to 11), or {@code fallback} for a shape the system lacks. */
    public static CursorType createStandardCursor(final int shape, final String name, final CursorType fallback) {
        return shape >= 0 && shape < SHAPES ? new CursorType(name) : fallback;
    }

    public String name() {
        return this.name;
    }

    @Override
    public String toString() {
        return "Cursor[" + this.name + "]";
    }
}

// Stand-in for Mojang's blaze3d CursorTypes (not the real library): only the members the project calls.
package com.mojang.blaze3d.platform.cursor;

/** The standard cursors, numbered as the project numbers shapes (2 wait, 4 progress, 5 and 6 the diagonals). */
public final class CursorTypes {
    public static final CursorType ARROW = CursorType.createStandardCursor(0, "arrow", CursorType.DEFAULT);
    public static final CursorType IBEAM = CursorType.createStandardCursor(1, "ibeam", CursorType.DEFAULT);
    public static final CursorType CROSSHAIR = CursorType.createStandardCursor(3, "crosshair", CursorType.DEFAULT);
    public static final CursorType RESIZE_EW = CursorType.createStandardCursor(7, "resize_ew", CursorType.DEFAULT);
    public static final CursorType RESIZE_NS = CursorType.createStandardCursor(8, "resize_ns", CursorType.DEFAULT);
    public static final CursorType RESIZE_ALL = CursorType.createStandardCursor(9, "resize_all", CursorType.DEFAULT);
    public static final CursorType NOT_ALLOWED = CursorType.createStandardCursor(10, "not_allowed", CursorType.DEFAULT);
    public static final CursorType POINTING_HAND = CursorType.createStandardCursor(11, "pointing_hand", CursorType.DEFAULT);

    private CursorTypes() {
    }
}

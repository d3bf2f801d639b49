package org.renvebex.strata.minecraft;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.InputWithModifiers;

import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.Modifier;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.input.ScrollKind;

/**
 * Converts Minecraft input values to Strata input values.
 */
public final class MinecraftInput {

    private MinecraftInput() {
    }

    /**
     * Gets the {@link Modifiers} for an {@link InputWithModifiers}.
     *
     * @param input The input
     * @return The modifiers
     */
    public static Modifiers modifiers(final InputWithModifiers input) {
        // Each held modifier adds its own flag to an empty set, so the order of the checks does
        // not change the result.
        var modifiers = Modifiers.NONE;
        if (input.hasShiftDown()) {
            modifiers = modifiers.with(Modifier.SHIFT);
        }
        if (input.hasControlDown()) {
            modifiers = modifiers.with(Modifier.CONTROL);
        }
        if (input.hasAltDown()) {
            modifiers = modifiers.with(Modifier.ALT);
        }
        // SUPER is read from the raw modifier bits rather than a hasXDown call. Any bit within
        // 0xC00 being set is enough.
        if ((input.modifiers() & 0xC00) != 0) {
            modifiers = modifiers.with(Modifier.SUPER);
        }
        return modifiers;
    }

    /**
     * Gets the modifiers physically held down at this instant.
     *
     * @param minecraft The game
     * @return The held modifiers
     */
    public static Modifiers held(final Minecraft minecraft) {
        // This reads live key state rather than an event's recorded modifiers, and it never
        // reports SUPER.
        var modifiers = Modifiers.NONE;
        if (minecraft.hasShiftDown()) {
            modifiers = modifiers.with(Modifier.SHIFT);
        }
        if (minecraft.hasControlDown()) {
            modifiers = modifiers.with(Modifier.CONTROL);
        }
        if (minecraft.hasAltDown()) {
            modifiers = modifiers.with(Modifier.ALT);
        }
        return modifiers;
    }

    /**
     * Gets the horizontal scroll for a scroll amount from Minecraft, with its sign flipped.
     *
     * @param horizontal The horizontal scroll exactly as Minecraft reported it
     * @return The horizontal scroll in Strata's sense
     */
    public static float scrollX(final double horizontal) {
        // Flipping the sign changes only the direction, not the size: 1.5 becomes -1.5f. Narrowing
        // to float can drop precision from very large or very fine amounts.
        return (float) -horizontal;
    }

    /**
     * Gets the {@link ScrollKind} for a scroll from Minecraft.
     *
     * <p>Whole amounts on both axes are counted as wheel detents, anything fractional as precise.
     *
     * @param horizontal The horizontal scroll exactly as reported
     * @param vertical The vertical scroll exactly as reported
     * @return The scroll kind
     */
    public static ScrollKind scrollKind(final double horizontal, final double vertical) {
        // A scroll counts as a wheel only when both axes are whole numbers. For example, (1.0,
        // -2.0) is WHEEL and (0.5, 0.0) is PRECISE. NaN never equals its own rint, so it is
        // PRECISE.
        return horizontal == Math.rint(horizontal) && vertical == Math.rint(vertical)
            ? ScrollKind.WHEEL : ScrollKind.PRECISE;
    }

    /**
     * Converts a mouse button number to a Strata {@link MouseButton}.
     *
     * @param button The button number
     * @return The Strata button
     */
    public static MouseButton button(final int button) {
        // Numbering starts at 1. Zero, negative numbers and anything above 5 give UNKNOWN.
        return switch (button) {
            case 1 -> MouseButton.LEFT;
            case 2 -> MouseButton.MIDDLE;
            case 3 -> MouseButton.RIGHT;
            case 4 -> MouseButton.BACK;
            case 5 -> MouseButton.FORWARD;
            default -> MouseButton.UNKNOWN;
        };
    }

    /**
     * Converts a key scancode to a Strata {@link Key}.
     *
     * @param scancode The scancode
     * @return The Strata key
     */
    public static Key key(final int scancode) {
        // Codes absent from this table give UNKNOWN, including gaps such as 50, 84 and 86, and
        // anything above 231. Both 101 and 118 map to MENU, so a Key does not lead back to a
        // single code.
        return switch (scancode) {
            case 4 -> Key.A;
            case 5 -> Key.B;
            case 6 -> Key.C;
            case 7 -> Key.D;
            case 8 -> Key.E;
            case 9 -> Key.F;
            case 10 -> Key.G;
            case 11 -> Key.H;
            case 12 -> Key.I;
            case 13 -> Key.J;
            case 14 -> Key.K;
            case 15 -> Key.L;
            case 16 -> Key.M;
            case 17 -> Key.N;
            case 18 -> Key.O;
            case 19 -> Key.P;
            case 20 -> Key.Q;
            case 21 -> Key.R;
            case 22 -> Key.S;
            case 23 -> Key.T;
            case 24 -> Key.U;
            case 25 -> Key.V;
            case 26 -> Key.W;
            case 27 -> Key.X;
            case 28 -> Key.Y;
            case 29 -> Key.Z;
            case 30 -> Key.NUM_1;
            case 31 -> Key.NUM_2;
            case 32 -> Key.NUM_3;
            case 33 -> Key.NUM_4;
            case 34 -> Key.NUM_5;
            case 35 -> Key.NUM_6;
            case 36 -> Key.NUM_7;
            case 37 -> Key.NUM_8;
            case 38 -> Key.NUM_9;
            case 39 -> Key.NUM_0;
            case 40 -> Key.ENTER;
            case 41 -> Key.ESCAPE;
            case 42 -> Key.BACKSPACE;
            case 43 -> Key.TAB;
            case 44 -> Key.SPACE;
            case 45 -> Key.MINUS;
            case 46 -> Key.EQUALS;
            case 47 -> Key.LEFT_BRACKET;
            case 48 -> Key.RIGHT_BRACKET;
            case 49 -> Key.BACKSLASH;
            case 51 -> Key.SEMICOLON;
            case 52 -> Key.APOSTROPHE;
            case 53 -> Key.GRAVE;
            case 54 -> Key.COMMA;
            case 55 -> Key.PERIOD;
            case 56 -> Key.SLASH;
            case 57 -> Key.CAPS_LOCK;
            case 58 -> Key.F1;
            case 59 -> Key.F2;
            case 60 -> Key.F3;
            case 61 -> Key.F4;
            case 62 -> Key.F5;
            case 63 -> Key.F6;
            case 64 -> Key.F7;
            case 65 -> Key.F8;
            case 66 -> Key.F9;
            case 67 -> Key.F10;
            case 68 -> Key.F11;
            case 69 -> Key.F12;
            case 70 -> Key.PRINT_SCREEN;
            case 71 -> Key.SCROLL_LOCK;
            case 72 -> Key.PAUSE;
            case 73 -> Key.INSERT;
            case 74 -> Key.HOME;
            case 75 -> Key.PAGE_UP;
            case 76 -> Key.DELETE;
            case 77 -> Key.END;
            case 78 -> Key.PAGE_DOWN;
            case 79 -> Key.RIGHT;
            case 80 -> Key.LEFT;
            case 81 -> Key.DOWN;
            case 82 -> Key.UP;
            case 83 -> Key.NUM_LOCK;
            case 85 -> Key.KP_MULTIPLY;
            case 87 -> Key.KP_ADD;
            case 88 -> Key.KP_ENTER;
            case 89 -> Key.KP_1;
            case 90 -> Key.KP_2;
            case 91 -> Key.KP_3;
            case 92 -> Key.KP_4;
            case 93 -> Key.KP_5;
            case 94 -> Key.KP_6;
            case 95 -> Key.KP_7;
            case 96 -> Key.KP_8;
            case 97 -> Key.KP_9;
            case 98 -> Key.KP_0;
            case 101, 118 -> Key.MENU;
            case 103 -> Key.KP_EQUALS;
            case 224 -> Key.LEFT_CONTROL;
            case 225 -> Key.LEFT_SHIFT;
            case 226 -> Key.LEFT_ALT;
            case 227 -> Key.LEFT_SUPER;
            case 228 -> Key.RIGHT_CONTROL;
            case 229 -> Key.RIGHT_SHIFT;
            case 230 -> Key.RIGHT_ALT;
            case 231 -> Key.RIGHT_SUPER;
            default -> Key.UNKNOWN;
        };
    }
}

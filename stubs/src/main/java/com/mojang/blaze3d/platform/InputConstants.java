// Stand-in for Mojang's InputConstants (blaze3d, not the real library): only the members the project calls.
package com.mojang.blaze3d.platform;

/** Key numbers, as the stand-in's keyboard numbers keys: by their HID usage id; and mouse buttons. */
public final class InputConstants {
    /**
     * Minecraft uses GLFW codes instead, where KEY_A is 65, KEY_SPACE is 32 and the left mouse
     * button is 0.
     */
    public static final int KEY_A = 4;
    public static final int KEY_B = 5;
    public static final int KEY_C = 6;
    public static final int KEY_D = 7;
    public static final int KEY_G = 10;
    public static final int KEY_H = 11;
    public static final int KEY_K = 14;
    public static final int KEY_L = 15;
    public static final int KEY_O = 18;
    public static final int KEY_P = 19;
    public static final int KEY_R = 21;
    public static final int KEY_S = 22;
    public static final int KEY_T = 23;
    public static final int KEY_W = 26;
    public static final int KEY_X = 27;
    public static final int KEY_Y = 28;
    public static final int KEY_SPACE = 44;
    public static final int KEY_RETURN = 40;
    public static final int KEY_BACKSPACE = 42;
    public static final int KEY_RIGHT = 79;
    public static final int KEY_LEFT = 80;
    public static final int KEY_DOWN = 81;
    public static final int KEY_UP = 82;
    /** Mouse buttons, as the stand-in numbers them: from 1. */
    public static final int MOUSE_BUTTON_LEFT = 1;

    private InputConstants() {
    }
}

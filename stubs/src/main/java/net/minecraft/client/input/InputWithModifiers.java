// Stand-in for Minecraft's InputWithModifiers (not the real game): only the members the project calls.
package net.minecraft.client.input;

/**
 * An input event with its modifier mask. The bits follow the project's numbers, where SUPER is {@code 0xC00}: each
 * modifier has a left and a right bit.
 */
public interface InputWithModifiers {
    /**
     * GLFW's own masks are 1, 2, 4, 8.
     */
    int SHIFT = 0x003;
    int CONTROL = 0x0C0;
    int ALT = 0x300;
    int SUPER = 0xC00;

    int modifiers();

    default boolean hasShiftDown() {
        return (this.modifiers() & SHIFT) != 0;
    }

    default boolean hasControlDown() {
        return (this.modifiers() & CONTROL) != 0;
    }

    default boolean hasAltDown() {
        return (this.modifiers() & ALT) != 0;
    }
}

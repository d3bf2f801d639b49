// Stand-in for Minecraft's KeyEvent (not the real game): only the members the project calls.
package net.minecraft.client.input;

/** A key, by the usage ids the project reads (4 is A, 41 Escape, 224 to 231 the modifier keys). */
public record KeyEvent(int key, int modifiers) implements InputWithModifiers {
    /**
     * GLFW gives Escape 256.
     */
    public static final int ESCAPE = 41;

    public boolean isEscape() {
        return this.key == ESCAPE;
    }
}

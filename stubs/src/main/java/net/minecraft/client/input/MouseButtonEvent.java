// Stand-in for Minecraft's MouseButtonEvent (not the real game): only the members the project calls.
package net.minecraft.client.input;

/** A mouse button at a GUI position; buttons count from 1 (1 left, 2 middle, 3 right), as the project reads them. */
public record MouseButtonEvent(double x, double y, int button, int modifiers) implements InputWithModifiers {
}

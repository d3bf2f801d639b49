// Stand-in for Minecraft's CharacterEvent (not the real game): only the members the project calls.
package net.minecraft.client.input;

/** One typed character. */
public record CharacterEvent(int codepoint) {
}

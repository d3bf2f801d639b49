// Stand-in for Minecraft's SoundSource (not the real game): only the members the project calls.
package net.minecraft.sounds;

/** The volume slider a sound plays under. */
public enum SoundSource {
    /**
     * Fewer values than the game's enum.
     */
    MASTER,
    BLOCKS,
    NEUTRAL,
    PLAYERS
}

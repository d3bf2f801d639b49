// Stand-in for Minecraft's DeltaTracker (not the real game): only the members the project calls.
package net.minecraft.client;

/** How far the frame is between the last game tick and the next. */
public interface DeltaTracker {

    DeltaTracker ONE = partial -> 1.0F;

    /** The share of a tick gone, from 0 to 1; {@code runsNormally} false while the game is paused. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}

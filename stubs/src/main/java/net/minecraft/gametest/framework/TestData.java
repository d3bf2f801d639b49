// Stand-in for Minecraft's TestData (not the real game): only the members the project calls.
package net.minecraft.gametest.framework;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;

/**
 * How a game test runs: its environment, world and structure, how many ticks it may take ({@code setupTicks} before
 * it starts), whether it must pass, how the structure is turned, whether it runs only when asked for, how many times
 * it may be tried and must pass, whether it needs the sky above it, and the room left around it.
 */
public record TestData<E>(E environment, ResourceKey<Level> dimension, Identifier structure, int maxTicks, int setupTicks,
        boolean required, Rotation rotation, boolean manualOnly, int maxAttempts, int requiredSuccesses, boolean skyAccess,
        int padding) {

    /** A test in the overworld, unturned, run with the rest, tried once, needing no sky and no room around it. */
    public TestData(final E environment, final Identifier structure, final int maxTicks, final int setupTicks, final boolean required) {
        this(environment, Level.OVERWORLD, structure, maxTicks, setupTicks, required, Rotation.NONE, false, 1, 1, false, 0);
    }
}

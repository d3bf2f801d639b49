// Stand-in for Minecraft's GameTestSequence (not the real game): only the members the project calls.
package net.minecraft.gametest.framework;

/**
 * Steps a game test takes one after another as the world ticks: waits for a check to pass, runs something (after a
 * delay), and at the end passes the test. The test runner that ticks them isn't here, so no step runs.
 */
public class GameTestSequence {

    public GameTestSequence thenWaitUntil(final Runnable check) {
        return this;
    }

    public GameTestSequence thenExecute(final Runnable action) {
        return this;
    }

    public GameTestSequence thenExecuteAfter(final int ticks, final Runnable action) {
        return this;
    }

    /** Ends the sequence: once every step has run, the test passes. */
    public void thenSucceed() {
    }
}

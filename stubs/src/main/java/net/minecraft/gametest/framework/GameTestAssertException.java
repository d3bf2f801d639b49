// Stand-in for Minecraft's GameTestAssertException (not the real game): only the members the project calls.
package net.minecraft.gametest.framework;

import net.minecraft.network.chat.Component;

/** A game test's check that failed; thrown out of the test, it fails the test with the message. */
public class GameTestAssertException extends RuntimeException {

    public GameTestAssertException(final Component message) {
        super(message.getString());
    }
}

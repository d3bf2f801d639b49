/*
 * Drives the dialing computer's screen through the client's packet handler. A status packet for a
 * computer opens or updates the screen, and typed characters, clicks and key presses on it send
 * Action payloads that ClientGame's platform keeps. A closed status for the same computer shuts
 * the screen. The tests read the last kept payload to check the dialer, kind and text sent. They
 * draw a frame to check its texts and, for a full history, its pixels.
 */
package com.valsalor.sgcraft.mod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.mod.block.entity.DialingComputerBlockEntity;
import com.valsalor.sgcraft.mod.client.computer.DialingComputerScreen;
import com.valsalor.sgcraft.mod.computer.ComputerDialMode;
import com.valsalor.sgcraft.mod.computer.ComputerPayloads;
import com.valsalor.sgcraft.mod.computer.DialerRef;
import com.valsalor.sgcraft.mod.network.SGNetwork;
import com.mojang.blaze3d.platform.InputConstants;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/// The dialing computer's plain screen, opened and closed by the server's status packets, sending its buttons'
/// actions.
class DialingComputerScreenTest {

    /// The game starts before any packet reaches it.
    private static final Minecraft MC = ClientGame.MC;

    /**
     * Every status and action in these tests names this one computer, so the screen's match on its
     * dialer can be checked against another one.
     */
    private static final DialerRef AT = DialerRef.of(new BlockPos(10, 64, 10));

    /**
     * Clears the screen after each test, so no test starts with a computer screen left open.
     */
    @AfterEach
    void close() {
        MC.gui.setScreen(null);
    }

    /**
     * A status for AT with one dialed entry. The three flags after the mode stay fixed, so only
     * the open flag and the mode change between tests.
     */
    private static ComputerPayloads.Status status(final boolean open, final ComputerDialMode mode) {
        return new ComputerPayloads.Status(AT, open, mode, true, false, false,
                                           List.of(new DialingComputerBlockEntity.Dialed("ABCD-EFG", true)));
    }

    /// The middle of a button of the screen, placed as it places them from its top left.
    private static void press(final int x, final int y) {
        // Centres a 220 by 216 panel. On a 320 by 240 screen, for example, left is 50 and top is
        // 12.
        final int left = (MC.gui.screen().width - 220) / 2;
        final int top = (MC.gui.screen().height - 216) / 2;
        // Offsets (x, y) from the panel's corner, then by 30 and 10 into the button, so the click
        // falls inside it rather than on its edge.
        ClientGame.click(left + x + 30, top + y + 10);
    }

    @Test
    void theDialButtonSendsTheTypedAddress() {
        // A SLOW status with the open flag set opens the screen.
        SGNetwork.handleOnClient(status(true, ComputerDialMode.SLOW));
        assertInstanceOf(DialingComputerScreen.class, MC.gui.screen(), "the status opened the screen");
        assertTrue(ClientGame.draw(0, 0).texts().containsAll(List.of("Dials slowly", "ABCD-EFG")), "it shows the status");

        "ab12cd7".chars().forEach(c -> MC.keyboardHandler.charTyped(new CharacterEvent(c)));
        // '!' is typed after the address; the check below expects it dropped and the letters sent
        // in upper case.
        MC.keyboardHandler.charTyped(new CharacterEvent('!'));
        // (150, 28) is the dial button's corner within the panel.
        press(150, 28);
        final ComputerPayloads.Action dial = ClientGame.PLATFORM.last(ComputerPayloads.Action.class);
        assertEquals(AT, dial.dialer());
        assertEquals(ComputerPayloads.Action.Kind.DIAL, dial.kind());
        // Both sides go through Address.parse, so the check is on the address and not on the exact
        // spelling of the text.
        assertEquals(Address.parse("AB12CD7"), Address.parse(dial.text()), "the letters typed, upper case, no '!'");
    }

    @Test
    void modeAndAlarmButtonsAskForTheNextModeAndFlipTheAlarm() {
        SGNetwork.handleOnClient(status(true, ComputerDialMode.FAST));
        // The mode button is 26 below the dial button. From FAST, the next mode asked for is
        // "gate".
        press(150, 54);
        assertEquals(new ComputerPayloads.Action(AT, ComputerPayloads.Action.Kind.MODE, "gate"),
                     ClientGame.PLATFORM.last(ComputerPayloads.Action.class), "after fast comes the gate's own mode");
        // The alarm button is another 26 down; only the kind of its action is checked.
        press(150, 80);
        assertEquals(ComputerPayloads.Action.Kind.ALARM, ClientGame.PLATFORM.last(ComputerPayloads.Action.class).kind());
    }

    @Test
    void anAddressThatIsNoneIsNotSentAndBackspaceMends() {
        SGNetwork.handleOnClient(status(true, ComputerDialMode.GATE));
        // Counts the payloads first, because the list also holds those sent by earlier tests.
        final int before = ClientGame.PLATFORM.payloads.size();
        "ABCDEFGHIJ".chars().forEach(c -> MC.keyboardHandler.charTyped(new CharacterEvent(c)));
        // Return submits the ten symbols typed, which the screen must not send.
        MC.keyboardHandler.keyPress(new KeyEvent(InputConstants.KEY_RETURN, 0));
        assertEquals(before, ClientGame.PLATFORM.payloads.size(), "ten symbols are no address");
        // Backspace drops the last symbol, leaving nine, which the next Return sends.
        MC.keyboardHandler.keyPress(new KeyEvent(InputConstants.KEY_BACKSPACE, 0));
        MC.keyboardHandler.keyPress(new KeyEvent(InputConstants.KEY_RETURN, 0));
        assertEquals(Address.parse("ABCDEFGHI"), Address.parse(ClientGame.PLATFORM.last(ComputerPayloads.Action.class).text()));
    }

    @Test
    void aClosedStatusClosesOnlyItsComputersScreen() {
        SGNetwork.handleOnClient(status(true, ComputerDialMode.GATE));
        // A closed status for another dialer, ABOARD, must leave AT's screen alone.
        SGNetwork.handleOnClient(new ComputerPayloads.Status(DialerRef.ABOARD, false, ComputerDialMode.GATE, false, false,
                                                             false, List.of()));
        assertInstanceOf(DialingComputerScreen.class, MC.gui.screen(), "another computer's end leaves it open");
        SGNetwork.handleOnClient(status(false, ComputerDialMode.GATE));
        assertNull(MC.gui.screen());
    }

    @Test
    void aFullHistoryIsDrawnInsideThePanel() {
        final List<DialingComputerBlockEntity.Dialed> history = new ArrayList<>();
        // Fills the history to its limit; each entry gets its own last letter, and the flags
        // alternate.
        for (int i = 0; i < DialingComputerBlockEntity.HISTORY; i++) {
            history.add(new DialingComputerBlockEntity.Dialed("ABCD-EF" + (char) ('A' + i), i % 2 == 0));
        }
        SGNetwork.handleOnClient(new ComputerPayloads.Status(AT, true, ComputerDialMode.GATE, true, false, false, history));
        final BufferedImage frame = ClientGame.draw(0, 0).image();
        // The frame's centre pixel gives the panel's colour.
        final int panel = frame.getRGB(frame.getWidth() / 2, frame.getHeight() / 2);
        int panelBottom = -1;
        int lowestDrawn = -1;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                // Rows are scanned top to bottom, so each variable ends on the lowest row with its
                // match: the panel's colour, or any pixel that isn't black once alpha is masked
                // off.
                panelBottom = frame.getRGB(x, y) == panel ? y : panelBottom;
                lowestDrawn = (frame.getRGB(x, y) & 0xFFFFFF) != 0 ? y : lowestDrawn;
            }
        }
        // Equal only when the panel's bottom row is also the lowest drawn row; a history row drawn
        // past the panel makes lowestDrawn larger.
        assertEquals(panelBottom, lowestDrawn, "a history row is drawn below the panel");
    }
}

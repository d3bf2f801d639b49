/*
 * Sends MALP status and remote view packets to the client through SGNetwork.handleOnClient. It
 * then checks the control screen that opens, the picture drawn for view 5 once a frame arrives,
 * the Drive payloads sent on each tick while keys are held, and how Escape and a close from the
 * server differ. Each test ends by sending a closed status and the end of view 5, so the next test
 * starts with neither a screen nor a view.
 */
package com.valsalor.sgcraft.mod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valsalor.sgcraft.mod.client.malp.MalpControlScreen;
import com.valsalor.sgcraft.mod.client.view.RemoteViewPicture;
import com.valsalor.sgcraft.mod.malp.MalpPayloads;
import com.valsalor.sgcraft.mod.network.SGNetwork;
import com.valsalor.sgcraft.mod.view.RemoteViewPackets;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/// The MALP console's and tablet's screen, opened and closed by the server's status, showing the feed the remote
/// view sends, and sending the driver's steering and buttons.
class MalpControlScreenTest {

    private static final Minecraft MC = ClientGame.MC;
    /**
     * One random MALP id per run; driving() both pairs it and chooses it.
     */
    private static final UUID MALP = UUID.randomUUID();

    @AfterEach
    void close() {
        SGNetwork.handleOnClient(MalpPayloads.Status.CLOSED);
        // Ends view 5, the view that the feed test begins.
        SGNetwork.handleOnClient(new RemoteViewPackets.End(5));
    }

    private static MalpPayloads.Status driving() {
        // A live feed with one paired MALP, named Rover, which is also the one chosen; the other
        // values stay the same in every test.
        return new MalpPayloads.Status(Optional.of(MalpPayloads.Feed.LIVE), true,
                                       List.of(new MalpPayloads.Paired(MALP, "Rover")), Optional.of(MALP), Optional.empty());
    }

    @Test
    void theFeedOfTheOwnViewIsShownOnceItsSourceHasAFrame() {
        SGNetwork.handleOnClient(driving());
        assertInstanceOf(MalpControlScreen.class, MC.gui.screen());
        SGNetwork.handleOnClient(new RemoteViewPackets.Begin(5, Identifier.withDefaultNamespace("overworld"), null, -64, 384,
                                                             true));
        // The view has begun but has no frame yet, so no picture is drawn.
        assertEquals(List.of(), ClientGame.draw(0, 0).pictures(), "no picture before the source's first frame");
        // After the first frame for view 5, the next draw carries a picture whose state names view
        // 5.
        SGNetwork.handleOnClient(new RemoteViewPackets.Frame(5, new Vec3(0.5, 70.0, 0.5), 90.0F, 10.0F, true));
        assertEquals(5, ((RemoteViewPicture.State) ClientGame.draw(0, 0).pictures().getFirst()).view());
    }

    @Test
    void heldKeysDriveEachTickAndLettingGoStopsTheMalpOnce() {
        SGNetwork.handleOnClient(driving());
        MC.keyboardHandler.keyPress(new KeyEvent(InputConstants.KEY_W, 0));
        MC.keyboardHandler.keyPress(new KeyEvent(InputConstants.KEY_LEFT, 0));
        // A Drive is looked for only after a tick. The expected values pair W with the first
        // component and Left with the third.
        MC.tick();
        assertEquals(new MalpPayloads.Drive(1.0F, 0.0F, -3.0F, 0.0F), ClientGame.PLATFORM.last(MalpPayloads.Drive.class));
        MC.keyboardHandler.keyRelease(new KeyEvent(InputConstants.KEY_W, 0));
        MC.keyboardHandler.keyRelease(new KeyEvent(InputConstants.KEY_LEFT, 0));
        // The tick after both keys are released sends one all-zero Drive, which stops the MALP.
        MC.tick();
        final int sent = ClientGame.PLATFORM.payloads.size();
        assertEquals(new MalpPayloads.Drive(0.0F, 0.0F, 0.0F, 0.0F), ClientGame.PLATFORM.payloads.getLast());
        // A further tick with nothing held must send nothing, not even another zero Drive.
        MC.tick();
        assertEquals(sent, ClientGame.PLATFORM.payloads.size(), "nothing more while no key is held");
    }

    @Test
    void escapeLetsTheConsoleGoButTheServersCloseDoesNot() {
        SGNetwork.handleOnClient(driving());
        // Escape is pressed and released; the screen closes and sends a CLOSE console action to
        // the server.
        MC.keyboardHandler.keyPress(new KeyEvent(KeyEvent.ESCAPE, 0));
        MC.keyboardHandler.keyRelease(new KeyEvent(KeyEvent.ESCAPE, 0));
        assertNull(MC.gui.screen());
        assertEquals(MalpPayloads.ConsoleAction.of(MalpPayloads.ConsoleAction.Kind.CLOSE), ClientGame.PLATFORM.payloads.getLast());

        SGNetwork.handleOnClient(driving());
        final int sent = ClientGame.PLATFORM.payloads.size();
        // A close from the server shuts the screen without sending CLOSE back, so the count stays
        // at sent.
        SGNetwork.handleOnClient(MalpPayloads.Status.CLOSED);
        assertNull(MC.gui.screen());
        assertEquals(sent, ClientGame.PLATFORM.payloads.size());
    }
}

package com.valsalor.sgcraft.mod.client.malp;

import com.valsalor.sgcraft.mod.client.ClientPlatform;
import com.valsalor.sgcraft.mod.client.MenuScreen;
import com.valsalor.sgcraft.mod.client.ScreenButton;
import com.valsalor.sgcraft.mod.client.view.RemoteViewPicture;
import com.valsalor.sgcraft.mod.client.view.RemoteViewWorlds;
import com.valsalor.sgcraft.mod.malp.MalpPayloads;
import com.valsalor.sgcraft.mod.malp.MalpReadout;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/// A MALP console's or tablet's screen, as its [MalpPayloads.Status] shows it: the MALP's camera feed (the remote
/// view on the player's own screen) or why there is none, the MALPs paired to choose from, and the chosen one's
/// readout. The driver steers with W, A, S and D and turns the camera with the arrow keys, sent each tick as
/// [MalpPayloads.Drive]; the buttons send [MalpPayloads.ConsoleAction]s. The server opens it with a status that has
/// a feed and closes it with one that has none; closing it here tells the server.
public final class MalpControlScreen extends Screen {

    /// Degrees the camera turns a tick while an arrow key is held.
    private static final float CAMERA_STEP = 3.0F;
    private static final int FEED_WIDTH = 240;
    private static final int FEED_HEIGHT = 135;
    private static final int TEXT = 0xFFE0E0E0;
    private static final int DIM = 0xFF909090;

    /**
     * Every key pressed while the screen is open, as key codes; the drive axes are read from it
     * each tick.
     */
    private final Set<Integer> held = new HashSet<>();
    private final List<ScreenButton> buttons;
    private MalpPayloads.Status status;
    private boolean moving;
    private boolean closedByServer;

    MalpControlScreen(final MalpPayloads.Status status) {
        super(Component.literal("MALP"));
        this.status = status;
        this.buttons = List.of(
                action(0, "Lamp", MalpPayloads.ConsoleAction.Kind.LAMP),
                action(1, "Center", MalpPayloads.ConsoleAction.Kind.CENTER),
                action(2, "Feed", MalpPayloads.ConsoleAction.Kind.FEED),
                new ScreenButton(FEED_WIDTH + 16, 20 + 3 * 22, 80, ScreenButton.HEIGHT, () -> Component.literal("Unpair"),
                                 () -> this.status.selected().isPresent() && this.status.driving(),
                                 () -> send(new MalpPayloads.ConsoleAction(MalpPayloads.ConsoleAction.Kind.REMOVE,
                                                                           this.status.selected()))));
    }

    /**
     * Buttons stack 22 apart right of the feed: row 0 at y 20, and Unpair (row 3) at 86.
     */
    private ScreenButton action(final int row, final String label, final MalpPayloads.ConsoleAction.Kind kind) {
        return new ScreenButton(FEED_WIDTH + 16, 20 + row * 22, 80, ScreenButton.HEIGHT, () -> Component.literal(label),
                                () -> this.status.driving(), () -> send(MalpPayloads.ConsoleAction.of(kind)));
    }

    /// Acts on a status from the server: opens the screen, shows the status on it, or closes it once the console or
    /// tablet closed.
    public static void receive(final MalpPayloads.Status status) {
        final Minecraft minecraft = Minecraft.getInstance();
        final MalpControlScreen open = minecraft.gui.screen() instanceof final MalpControlScreen screen ? screen : null;
        // An empty feed means the console or tablet closed.
        if (status.feed().isEmpty()) {
            if (open != null) {
                // Set before setScreen(null), which calls removed(); otherwise a CLOSE would go
                // back to the server.
                open.closedByServer = true;
                minecraft.gui.setScreen(null);
            }
        } else if (open != null) {
            // Swapped in place, so held keys and the moving flag carry over.
            open.status = status;
        } else {
            minecraft.gui.setScreen(new MalpControlScreen(status));
        }
    }

    @Override
    public void tick() {
        // A watcher sends nothing.
        if (!this.status.driving()) {
            return;
        }
        final float forward = axis(InputConstants.KEY_W, InputConstants.KEY_S);
        final float turn = axis(InputConstants.KEY_D, InputConstants.KEY_A);
        // The camera axes are scaled to degrees, so holding Right pans 3 a tick; the drive axes
        // stay -1, 0 or 1.
        final float pan = CAMERA_STEP * axis(InputConstants.KEY_RIGHT, InputConstants.KEY_LEFT);
        final float tilt = CAMERA_STEP * axis(InputConstants.KEY_DOWN, InputConstants.KEY_UP);
        final boolean moving = forward != 0.0F || turn != 0.0F || pan != 0.0F || tilt != 0.0F;
        // Held keys are sent each tick; letting go is sent once, so the MALP stops.
        if (moving || this.moving) {
            send(new MalpPayloads.Drive(forward, turn, pan, tilt));
        }
        this.moving = moving;
    }

    /**
     * 1 for plus alone, -1 for minus alone, and 0 for both or neither.
     */
    private float axis(final int plus, final int minus) {
        return (this.held.contains(plus) ? 1.0F : 0.0F) - (this.held.contains(minus) ? 1.0F : 0.0F);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        this.held.add(event.key());
        // Still passed on, so keys the base screen handles, such as Escape, keep working.
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(final KeyEvent event) {
        // Reported as handled only for keys seen pressed here.
        return this.held.remove(event.key());
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float a) {
        graphics.fill(0, 0, this.width, this.height, 0xE0101010);
        graphics.text(this.font, this.title, 8, 6, TEXT, false);
        final Optional<RemoteViewWorlds.Scene> view = RemoteViewWorlds.own().filter(scene -> scene.frame().isPresent());
        // A status without a feed reads as off.
        final MalpPayloads.Feed feed = this.status.feed().orElse(MalpPayloads.Feed.OFF);
        // The picture needs both the server's word that the feed is live and a frame in this
        // client's own view. Live without a frame reads as waiting.
        if (feed == MalpPayloads.Feed.LIVE && view.isPresent()) {
            RemoteViewPicture.show(graphics, view.get().view(), 8, 20, 8 + FEED_WIDTH, 20 + FEED_HEIGHT);
        } else {
            graphics.fill(8, 20, 8 + FEED_WIDTH, 20 + FEED_HEIGHT, 0xFF000000);
            // A switch expression over the enum: a new Feed constant won't compile until it gets a
            // line here.
            graphics.text(this.font, switch (feed) {
                case LIVE -> "Waiting for the feed";
                case NO_SIGNAL -> "No signal";
                case NO_POWER -> "The MALP has no power";
                case NO_TABLET_POWER -> "The tablet's battery is flat";
                case OFF -> "Feed off";
            }, 16, 20 + FEED_HEIGHT / 2, DIM, false);
        }
        // The MALP list starts under the feed at y 161, with a row every 10. mouseClicked counts
        // rows from the same spot.
        int y = 20 + FEED_HEIGHT + 6;
        for (final MalpPayloads.Paired paired : this.status.malps()) {
            // Marked when its id equals the selected one; with nothing selected, no row is marked.
            final boolean chosen = this.status.selected().filter(paired.id()::equals).isPresent();
            graphics.text(this.font, (chosen ? "> " : "  ") + paired.name(), 8, y, chosen ? TEXT : DIM, false);
            y += 10;
        }
        this.status.readout().ifPresent(readout -> readout(graphics, readout));
        graphics.text(this.font, this.status.driving() ? "WASD drive, arrows turn the camera" : "Watching", 8,
                      this.height - 12, DIM, false);
        for (final ScreenButton button : this.buttons) {
            button.extract(graphics, this.font, 0, 0, mouseX, mouseY);
        }
    }

    private void readout(final GuiGraphicsExtractor graphics, final MalpReadout readout) {
        final int x = FEED_WIDTH + 16;
        // Starts below the fourth button row, at y 112.
        final int y = 20 + 4 * 22 + 4;
        graphics.text(this.font, readout.name(), x, y, TEXT, false);
        graphics.text(this.font, MenuScreen.energy(readout.energy()) + " in battery", x, y + 10, TEXT, false);
        graphics.text(this.font, !readout.powerRequired() ? "Needs no power" : readout.powered() ? "Powered" : "No power",
                      x, y + 20, TEXT, false);
        graphics.text(this.font, "Signal: " + readout.signal().name().toLowerCase(java.util.Locale.ROOT), x, y + 30, TEXT,
                      false);
        graphics.text(this.font, readout.lamp() ? "Lamp lit" : "Lamp off", x, y + 40, TEXT, false);
    }

    /// A click on a paired MALP's name chooses it; the buttons act.
    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        if (ScreenButton.press(this.buttons, event, 0, 0)) {
            return true;
        }
        // Floored so that clicks above the list give a negative row. A click at y 175 is (175 -
        // 161) / 10 = 1.4, which is row 1.
        final int row = (int) Math.floor((event.y() - (20 + FEED_HEIGHT + 6)) / 10.0);
        // Only the driver may choose, and only within the list's column, left of the buttons.
        if (this.status.driving() && event.x() < 8 + FEED_WIDTH && row >= 0 && row < this.status.malps().size()) {
            send(new MalpPayloads.ConsoleAction(MalpPayloads.ConsoleAction.Kind.SELECT,
                                                Optional.of(this.status.malps().get(row).id())));
            return true;
        }
        return false;
    }

    /// Closed by the player, the console or tablet is let go.
    @Override
    public void removed() {
        // A close the server ordered isn't reported back.
        if (!this.closedByServer) {
            send(MalpPayloads.ConsoleAction.of(MalpPayloads.ConsoleAction.Kind.CLOSE));
        }
    }

    private static void send(final MalpPayloads.Drive drive) {
        ClientPlatform.get().sendToServer(drive);
    }

    private static void send(final MalpPayloads.ConsoleAction action) {
        ClientPlatform.get().sendToServer(action);
    }
}

package com.valsalor.sgcraft.mod.client.computer;

import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.address.Symbol;
import com.valsalor.sgcraft.mod.block.entity.DialingComputerBlockEntity;
import com.valsalor.sgcraft.mod.client.ClientPlatform;
import com.valsalor.sgcraft.mod.client.ScreenButton;
import com.valsalor.sgcraft.mod.client.TypedLine;
import com.valsalor.sgcraft.mod.computer.ComputerDialMode;
import com.valsalor.sgcraft.mod.computer.ComputerPayloads;
import com.valsalor.sgcraft.mod.computer.DialerRef;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/// A dialing computer's screen, as its [ComputerPayloads.Status] shows it: the address typed to dial, how the
/// computer dials, whether it has a gate, its alarm, and the addresses it dialed, newest first. The server opens it
/// with the first status of a player's turn and closes it with a status no longer open; aboard a ship, the player
/// opens it, and the computer's status comes with the answer to their first action.
public final class DialingComputerScreen extends Screen {

    private static final int WIDTH = 220;
    /// The history's rows start at [#HISTORY_TOP], a font line (9) each; the panel holds them all.
    private static final int HISTORY_TOP = 118;
    /**
     * Rows are sized here at 9 each but drawn and hit-tested by the font's line height; the two
     * must agree or the last row leaves the panel.
     */
    private static final int HEIGHT = HISTORY_TOP + DialingComputerBlockEntity.HISTORY * 9 + 8;
    /// The longest address typed, dashes and spaces between groups included.
    private static final int MAX_TYPED = 17;
    private static final int PANEL = 0xE0101820;
    private static final int TEXT = 0xFFE0E0E0;
    private static final int DIM = 0xFF8090A0;
    private static final int FIELD = 0xFF000000;

    private final DialerRef dialer;
    private final List<ScreenButton> buttons;
    /**
     * Null until the first status arrives, which is how a screen opened aboard a ship starts.
     */
    private ComputerPayloads.@Nullable Status status;
    private final TypedLine typed = new TypedLine(MAX_TYPED);
    private int left;
    private int top;

    public DialingComputerScreen(final DialerRef dialer, final ComputerPayloads.@Nullable Status status) {
        super(Component.literal("Dialing Computer"));
        this.dialer = dialer;
        this.status = status;
        this.buttons = List.of(
                ScreenButton.of(150, 28, 60, () -> Component.literal("Dial"), this::dial),
                ScreenButton.of(150, 54, 60, () -> Component.literal("Mode"), this::nextMode),
                ScreenButton.of(150, 80, 60, () -> Component.literal(this.status != null && this.status.alarmOff()
                        ? "Alarm on" : "Alarm off"), () -> this.send(ComputerPayloads.Action.Kind.ALARM, "")));
    }

    /// Acts on a status from the server: shows it on the open screen of that computer, opens one for it, or closes it.
    public static void receive(final ComputerPayloads.Status status) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Only a screen for the same dialer counts; a screen of another computer is neither
        // updated nor closed here.
        final DialingComputerScreen open = minecraft.gui.screen() instanceof final DialingComputerScreen screen
                && screen.dialer.equals(status.dialer()) ? screen : null;
        // A closing status for a computer not on screen does nothing.
        if (!status.open()) {
            if (open != null) {
                open.onClose();
            }
        } else if (open != null) {
            // Updating in place keeps what the player has typed, where reopening would clear it.
            open.status = status;
        } else {
            minecraft.gui.setScreen(new DialingComputerScreen(status.dialer(), status));
        }
    }

    /// Opens the screen of the computer aboard the ship the player rides.
    public static void openAboard() {
        final Minecraft minecraft = Minecraft.getInstance();
        // Reopening while the aboard screen is up would drop its status and typed text, so an open
        // one is kept.
        if (!(minecraft.gui.screen() instanceof final DialingComputerScreen screen && screen.dialer.equals(DialerRef.ABOARD))) {
            minecraft.gui.setScreen(new DialingComputerScreen(DialerRef.ABOARD, null));
        }
    }

    @Override
    protected void init() {
        // Runs again on every resize, so the panel stays centred.
        this.left = (this.width - WIDTH) / 2;
        this.top = (this.height - HEIGHT) / 2;
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float a) {
        graphics.fill(this.left, this.top, this.left + WIDTH, this.top + HEIGHT, PANEL);
        graphics.text(this.font, this.title, this.left + 8, this.top + 8, TEXT, false);
        graphics.fill(this.left + 8, this.top + 30, this.left + 142, this.top + 46, FIELD);
        // The underscore marks where the next character goes.
        graphics.text(this.font, this.typed.text() + "_", this.left + 12, this.top + 34, TEXT, false);
        final ComputerPayloads.Status shown = this.status;
        if (shown == null) {
            graphics.text(this.font, "Waiting for the computer", this.left + 8, this.top + 56, DIM, false);
        } else {
            graphics.text(this.font, "Dials " + describe(shown.mode()), this.left + 8, this.top + 56, TEXT, false);
            graphics.text(this.font, shown.linked() ? "Gate linked" : "No gate in reach", this.left + 8, this.top + 70,
                          shown.linked() ? TEXT : DIM, false);
            graphics.text(this.font, shown.alarming() ? "INCOMING WORMHOLE" : shown.alarmOff() ? "Alarm off" : "Alarm on",
                          this.left + 8, this.top + 84, shown.alarming() ? 0xFFFF5050 : TEXT, false);
            graphics.text(this.font, "Dialed", this.left + 8, this.top + 106, DIM, false);
            for (int i = 0; i < shown.history().size(); i++) {
                final DialingComputerBlockEntity.Dialed dialed = shown.history().get(i);
                final int y = this.top + HISTORY_TOP + i * this.font.lineHeight;
                graphics.text(this.font, dialed.address(), this.left + 8, y, dialed.connected() ? TEXT : DIM, false);
                graphics.text(this.font, dialed.connected() ? "connected" : "failed", this.left + 110, y, DIM, false);
            }
        }
        for (final ScreenButton button : this.buttons) {
            button.extract(graphics, this.font, this.left, this.top, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        if (ScreenButton.press(this.buttons, event, this.left, this.top)) {
            return true;
        }
        final ComputerPayloads.Status shown = this.status;
        // Floor, not a cast: a click 4 above the first row gives -4/9, about -0.44, which floors
        // to -1 and is refused, where a cast would give row 0.
        final int row = (int) Math.floor((event.y() - this.top - HISTORY_TOP) / this.font.lineHeight);
        // The hit area runs from the text's left edge to the panel's right edge, and a click
        // copies the row's address into the field without dialing it.
        if (shown != null && event.x() >= this.left + 8 && event.x() < this.left + WIDTH && row >= 0
                && row < shown.history().size()) {
            this.typed.set(shown.history().get(row).address());
            return true;
        }
        return false;
    }

    /// Symbols, and the dashes and spaces that group them, go into the address; letters in upper case.
    @Override
    public boolean charTyped(final CharacterEvent event) {
        // Upper-cased before the symbol lookup, so lower-case letters are taken too.
        final char character = Character.toUpperCase((char) event.codepoint());
        // Anything else is refused and left unconsumed, and the field sees only accepted
        // characters.
        return (character == '-' || character == ' ' || Symbol.of(character).isPresent()) && this.typed.type(character);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // Erasing keys reach the field before Enter or the screen's own keys.
        if (this.typed.erase(event)) {
            return true;
        }
        if (event.key() == InputConstants.KEY_RETURN) {
            this.dial();
            return true;
        }
        // Other keys, Escape among them, get the screen's usual handling.
        return super.keyPressed(event);
    }

    /// Dials the address typed, when it is one.
    private void dial() {
        // Text that does not parse sends nothing; a parsed address is sent in its own form, not as
        // typed.
        Address.parse(this.typed.text()).ifPresent(address -> this.send(ComputerPayloads.Action.Kind.DIAL, address.toString()));
    }

    /// Switches to the mode after the one shown.
    private void nextMode() {
        final ComputerDialMode[] modes = ComputerDialMode.values();
        // Before any status, GATE stands in as the current mode.
        final ComputerDialMode now = this.status == null ? ComputerDialMode.GATE : this.status.mode();
        // Wraps from the last mode to the first. The mode shown does not change here, only when
        // the server's next status says so.
        this.send(ComputerPayloads.Action.Kind.MODE, modes[(now.ordinal() + 1) % modes.length].getSerializedName());
    }

    private void send(final ComputerPayloads.Action.Kind kind, final String text) {
        ClientPlatform.get().sendToServer(new ComputerPayloads.Action(this.dialer, kind, text));
    }

    private static String describe(final ComputerDialMode mode) {
        // A switch expression over the enum with no default, so a new mode does not compile until
        // it is described here.
        return switch (mode) {
            case GATE -> "as its gate does";
            case SLOW -> "slowly";
            case FAST -> "quickly";
        };
    }
}

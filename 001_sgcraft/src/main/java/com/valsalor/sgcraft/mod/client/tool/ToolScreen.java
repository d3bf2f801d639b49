package com.valsalor.sgcraft.mod.client.tool;

import com.valsalor.sgcraft.mod.client.ClientPlatform;
import com.valsalor.sgcraft.mod.client.ScreenButton;
import com.valsalor.sgcraft.mod.client.TypedLine;
import com.valsalor.sgcraft.mod.tool.ExplorerPayloads;
import com.valsalor.sgcraft.mod.tool.ToolPayloads;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jspecify.annotations.Nullable;

/// A tool's screen, as the last [ToolPayloads.Screen] the server sent for it shows it: a line the player types, the
/// rows the payload carries, one of them chosen by a click, and buttons that send the tool's actions to the server,
/// which answers each with the screen again. The payload opens it; one sent again while it is open is shown on it,
/// and a screen whose rows change by themselves asks for them again every second.
public abstract class ToolScreen<P extends ToolPayloads.Screen> extends Screen {

    private static final int WIDTH = 300;
    private static final int HEIGHT = 200;
    private static final int ROWS_TOP = 42;
    private static final int ROWS = 16;
    private static final int BUTTONS_LEFT = WIDTH - 78;
    private static final int REFRESH_TICKS = 20;
    private static final int PANEL = 0xE0101820;
    private static final int TEXT = 0xFFE0E0E0;
    private static final int DIM = 0xFF8090A0;
    private static final int FIELD = 0xFF000000;

    protected P shown;
    /// The row chosen; -1 for none.
    protected int chosen = -1;
    /// The line typed; null on a screen without one.
    private final @Nullable TypedLine typed;
    private final List<ScreenButton> buttons = new ArrayList<>();
    private int first;
    private int left;
    private int top;
    private int ticks;

    protected ToolScreen(final String title, final P shown, final int longestTyped) {
        super(Component.literal(title));
        this.shown = shown;
        // A longest length of zero or less gives the screen no typed line at all.
        this.typed = longestTyped > 0 ? new TypedLine(longestTyped) : null;
    }

    /// Acts on a tool's screen from the server: shows it on the open screen of that tool, or opens one for it.
    public static void receive(final ToolPayloads.Screen screen) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Only a payload of the class already shown goes to the open screen. Another tool's
        // payload replaces the screen, so the cast in show always meets the open screen's own
        // payload type.
        if (minecraft.gui.screen() instanceof final ToolScreen<?> open && open.shown.getClass() == screen.getClass()) {
            open.show(screen);
        } else {
            // This switch has no default, so it compiles only while these cases cover every kind
            // of ToolPayloads.Screen. A new screen kind needs its case here.
            minecraft.gui.setScreen(switch (screen) {
                case final ToolPayloads.PddScreen pdd -> new PddToolScreen(pdd);
                case final ToolPayloads.GdoScreen gdo -> new GdoToolScreen(gdo);
                case final ToolPayloads.TabletScreen tablet -> new TabletToolScreen(tablet);
                case final ToolPayloads.ConfiguratorScreen configurator -> new ConfiguratorToolScreen(configurator);
                case final ExplorerPayloads.Listing listing -> new ExplorerToolScreen(listing);
            });
        }
    }

    @SuppressWarnings("unchecked")
    private void show(final ToolPayloads.Screen screen) {
        // The cast holds because receive passes only a payload of the class already shown.
        this.shown = (P) screen;
        // This keeps the choice inside the new rows. With 3 rows, a choice of 5 falls to row 2,
        // and with no rows it becomes -1.
        this.chosen = Math.min(this.chosen, this.rows().size() - 1);
    }

    /// The rows of the payload shown.
    protected abstract List<String> rows();

    /// What asks the server for the screen again; null for a screen only the player's actions change.
    protected abstract @Nullable CustomPacketPayload refresh();

    /// Adds a button below those added before, pressed when `active` allows.
    protected final void button(final String label, final BooleanSupplier active, final Runnable action) {
        // Buttons stack 22 apart from y 22 on the right, so the fourth one's top sits at 22 + 3 *
        // 22 = 88.
        this.buttons.add(new ScreenButton(BUTTONS_LEFT, 22 + this.buttons.size() * 22, 70, ScreenButton.HEIGHT,
                                          () -> Component.literal(label), active, action));
    }

    /// The line typed; blank on a screen without one.
    protected final String typed() {
        return this.typed == null ? "" : this.typed.text();
    }

    protected final boolean isChosen() {
        return this.chosen >= 0;
    }

    protected static void send(final CustomPacketPayload payload) {
        ClientPlatform.get().sendToServer(payload);
    }

    /// A row of the parts given, blank ones left out.
    protected static String row(final String... parts) {
        // Parts are joined by two spaces.
        return Stream.of(parts).filter(part -> !part.isBlank()).collect(Collectors.joining("  "));
    }

    /// A row of a PDD's or tablet's list.
    protected static String row(final ToolPayloads.Line line) {
        return row(line.name(), line.address(), line.status().replace('_', ' '), line.locked() ? "locked" : "");
    }

    @Override
    protected void init() {
        this.left = (this.width - WIDTH) / 2;
        this.top = (this.height - HEIGHT) / 2;
    }

    @Override
    public void tick() {
        final CustomPacketPayload refresh = this.refresh();
        // The counter runs every tick; at 20 ticks a second, a screen with a refresh asks the
        // server once a second.
        if (++this.ticks % REFRESH_TICKS == 0 && refresh != null) {
            send(refresh);
        }
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float a) {
        graphics.fill(this.left, this.top, this.left + WIDTH, this.top + HEIGHT, PANEL);
        graphics.text(this.font, this.title, this.left + 8, this.top + 8, TEXT, false);
        if (this.typed != null) {
            graphics.fill(this.left + 8, this.top + 22, this.left + BUTTONS_LEFT - 8, this.top + 36, FIELD);
            graphics.text(this.font, this.typed.text() + "_", this.left + 11, this.top + 25, TEXT, false);
        }
        final List<String> rows = this.rows();
        // At most ROWS rows are drawn, from row first onward.
        for (int i = this.first; i < Math.min(rows.size(), this.first + ROWS); i++) {
            graphics.text(this.font, (i == this.chosen ? "> " : "  ") + rows.get(i), this.left + 8,
                          this.top + ROWS_TOP + (i - this.first) * this.font.lineHeight, i == this.chosen ? TEXT : DIM, false);
        }
        for (final ScreenButton button : this.buttons) {
            button.extract(graphics, this.font, this.left, this.top, mouseX, mouseY);
        }
    }

    /// The buttons act; a click on a row chooses it.
    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        if (ScreenButton.press(this.buttons, event, this.left, this.top)) {
            return true;
        }
        // floor keeps a click just above the list at -1; truncating would turn -0.5 into row 0.
        final int row = (int) Math.floor((event.y() - this.top - ROWS_TOP) / this.font.lineHeight);
        // A click left of the rows, among the buttons, past ROWS or below the last row chooses
        // nothing.
        if (event.x() >= this.left + 8 && event.x() < this.left + BUTTONS_LEFT && row >= 0 && row < ROWS
                && this.first + row < this.rows().size()) {
            this.chosen = this.first + row;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double scrollX, final double scrollY) {
        // Each scroll notch moves one row. first stays between 0 and rows - ROWS, so the last page
        // stays full: with 20 rows it runs 0 to 4, and with fewer than ROWS it stays 0.
        this.first = Math.max(0, Math.min(this.first - (int) Math.signum(scrollY), this.rows().size() - ROWS));
        return true;
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        final char character = (char) event.codepoint();
        // Control characters are refused here and left to keyPressed.
        return this.typed != null && !Character.isISOControl(character) && this.typed.type(character);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // The typed line gets the first chance at erase keys. Any key it doesn't take, such as
        // Escape, reaches Screen.
        return this.typed != null && this.typed.erase(event) || super.keyPressed(event);
    }
}

/*
 * Runs a horizontal bar of titled sub-menu entries: it lays the titles out in a row, paints them,
 * and opens each title's menu as a popup anchored under that title. measure fills the titleX,
 * titleWidth and spans arrays, and paint, hit-testing, mnemonics and openMenu all read them, so a
 * title cannot open until a layout pass has covered it. Pointer clicks, hover-switching, mnemonics
 * and keyboard mode go through userOpen, which sends a SELECT request and opens the menu only if
 * the request yields an index; select opens directly. openIndex records the open title and is
 * reset in menuClosed when the menu reports its close, and keyboardIndex tracks the highlighted
 * title while the bar holds the keyboard.
 */
package org.renvebex.strata.core.control.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.renvebex.strata.api.command.Command;
import org.renvebex.strata.api.control.menu.Menu;
import org.renvebex.strata.api.control.menu.MenuBar;
import org.renvebex.strata.api.control.menu.SubmenuItem;
import org.renvebex.strata.api.event.cause.CauseFrame;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.event.input.PointerEvent;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.RectCache;
import org.renvebex.strata.core.layout.Flow;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.CommandSource;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.node.KeyboardMenu;
import org.renvebex.strata.core.node.MnemonicTarget;
import org.renvebex.strata.core.text.MnemonicLine;
import org.renvebex.strata.core.text.Mnemonics;

/**
 * Besides showing titles, the bar gathers its menus' commands, answers mnemonic lookups and takes
 * part in keyboard navigation of the host root.
 */
public final class MenuBarImpl extends BuiltInComponent<MenuBar> implements MenuBar, CommandSource, MnemonicTarget, KeyboardMenu {

    /**
     * Used until a theme is applied, and as the fallback when the theme has no
     * menubar.title.padding.
     */
    public static final Insets DEFAULT_TITLE_PADDING = Insets.of(8f, 3f);

    /**
     * Titles in display order; after a layout pass the same index addresses titleX, titleWidth and
     * spans.
     */
    private final List<SubmenuItemImpl> entries = new ArrayList<>();
    /**
     * Index of the title whose menu is open, or -1; add and remove shift it so it keeps naming the
     * same entry.
     */
    private int openIndex = -1;
    /**
     * Title highlighted in keyboard mode, or -1 outside it; the key-grab release callback resets
     * it.
     */
    private int keyboardIndex = -1;
    /**
     * Set only while openMenu closes the previous menu, so menuClosed stays silent and openMenu
     * reports one combined change.
     */
    private boolean switching;
    /**
     * Last pointer x, so paint can find the hovered title without a pointer event.
     */
    private float pointerX;
    private final RectCache hoverRect = new RectCache();

    private Paint background = Paint.NONE;
    private Paint hovered = Paint.NONE;
    private TextStyle textStyle = TextStyle.DEFAULT;
    private TextStyle disabledTextStyle = TextStyle.DEFAULT;
    private Insets titlePadding = DEFAULT_TITLE_PADDING;

    /**
     * Offsets from the row's leading edge. These arrays are sized to the entry count at the last
     * measure and can lag behind entries until the next one, which is why lookups check both
     * lengths.
     */
    private float[] titleX = new float[0];
    private float[] titleWidth = new float[0];
    private MnemonicLine[] spans = new MnemonicLine[0];
    private float lineHeight;

    public MenuBarImpl(final ComponentFactoryImpl ui) {
        super(ui);
    }

    @Override
    public List<SubmenuItem> menus() {
        // Returns a copy, so callers cannot change the bar's list through it.
        return List.copyOf(this.entries);
    }

    @Override
    public MenuBar addMenu(final SubmenuItem entry) {
        return this.addMenu(this.entries.size(), entry);
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public MenuBar addMenu(final int index, final SubmenuItem entry) {
        // Only this library's own entry type can be a title, since the bar relies on its owner and
        // link handling.
        if (!(entry instanceof final SubmenuItemImpl impl)) {
            throw new IllegalArgumentException(entry + " is not a Strata menu entry");
        }

        // The bound is size + 1 because index == size appends.
        Objects.checkIndex(index, this.entries.size() + 1);
        if (impl.owner() != null) {
            throw new IllegalArgumentException(entry + " is already in a menu or a menu bar");
        }
        impl.check(impl.submenu(), this);
        impl.setOwner(this);
        impl.link(this);
        this.entries.add(index, impl);
        // Keeps openIndex on the same entry: with menu 2 open, inserting at 1 or at 2 moves it to
        // 3.
        if (this.openIndex >= index) {
            this.openIndex++;
        }
        // Forces a new measure, which resizes the layout arrays to the new count.
        this.invalidateLayout();

        return this;
    }

    @Override
    public MenuBar removeMenu(final SubmenuItem entry) {
        final int index = this.entries.indexOf(entry);
        // Removing an entry that is not a title of this bar does nothing.
        if (index < 0) {
            return this;
        }
        // Closing before removal keeps menuAt(openIndex) pointing at this entry while the close is
        // handled.
        if (index == this.openIndex) {
            this.select(-1);
        }
        final SubmenuItemImpl impl = this.entries.remove(index);
        impl.unlink();
        impl.setOwner(null);
        // Keeps openIndex on the same entry: with menu 3 open, removing index 1 moves it to 2.
        if (this.openIndex > index) {
            this.openIndex--;
        }
        this.invalidateLayout();

        return this;
    }

    @Override
    public MenuBar addMenu(final Text title, final Menu menu) {
        return this.addMenu(new SubmenuItemImpl(title).setMenu(menu));
    }

    /**
     * A title entry changed. If it is the open one and became unusable or lost its
     * sub-menu, the open menu is closed; the title row is laid out again either way.
     */
    void entryChanged(final MenuEntryImpl entry) {
        // Returns -1 for an entry that is not one of this bar's titles, so only layout is
        // invalidated then.
        final int index = this.entries.indexOf(entry);
        if (index >= 0 && index == this.openIndex) {
            // An open menu whose title is disabled or has lost its sub-menu is closed.
            if (!entry.usable() || entry.submenu() == null) {
                this.select(-1);
            }
        }
        // Relayout is needed even without a close, because measure picks the normal or disabled
        // text style from usable().
        this.invalidateLayout();
    }

    @Override
    public void collectCommands(final List<Command> out) {
        for (final SubmenuItemImpl entry : this.entries) {
            // Disabled titles and titles without a menu contribute no commands.
            if (entry.usable() && entry.submenu() != null) {
                entry.submenu().collectCommands(out);
            }
        }
    }

    /** The sub-menu of the title at {@code index}, always read from its entry. */
    private MenuImpl menuAt(final int index) {
        return this.entries.get(index).submenu();
    }

    /** Closes one title's menu with this bar pushed as the cause. */
    private void closeMenu(final int index) {
        // The frame names this bar as the cause for the duration of the close and is popped
        // afterwards, even if close throws.
        try (final CauseFrame ignored = this.node().causes().pushFrame().push(this)) {
            this.menuAt(index).close();
        }
    }

    @Override
    public int selectedIndex() {
        return this.openIndex;
    }

    @Override
    public Optional<Menu> selected() {
        // ofNullable because an entry's sub-menu may be null.
        return this.openIndex < 0 ? Optional.empty() : Optional.ofNullable(this.menuAt(this.openIndex));
    }

    @Override
    public MenuBar select(final int index) {
        // Only -1 means close; any other out-of-range index is rejected by checkIndex. With
        // nothing open, -1 is a no-op.
        if (index == -1) {
            if (this.openIndex >= 0) {
                this.closeMenu(this.openIndex);
            }
            return this;
        }
        Objects.checkIndex(index, this.entries.size());
        // On a detached bar a valid index is accepted but nothing opens, and openIndex stays as it
        // was.
        if (this.isAttached()) {
            this.openMenu(index, false);
        }

        return this;
    }

    @Override
    public MenuBar selectItem(final Menu menu) {
        // Matches by identity; the first title holding the menu wins, and no match closes the open
        // menu.
        for (int i = 0; i < this.entries.size(); i++) {
            if (this.menuAt(i) == menu) {
                return this.select(i);
            }
        }

        return this.select(-1);
    }

    void menuClosed(final MenuImpl menu) {
        // Closes of menus that are not the open one are ignored.
        if (this.openIndex >= 0 && this.menuAt(this.openIndex) == menu) {
            final int was = this.openIndex;
            this.openIndex = -1;
            // During a switch, openMenu reports the whole change itself, so this close is not
            // reported here.
            if (!this.switching) {
                this.report(SELECTED, -1, was);
            }
        }
    }

    /**
     * A user action that opens a title's menu through a {@code SELECT} request; the menu
     * opens only if the request yields an index.
     */
    private void userOpen(final int index, final boolean highlightFirst) {
        this.request(SELECT, index, chosen -> {
            // A null result means the request did not yield an index, and nothing opens.
            if (chosen != null) {
                this.openMenu(chosen, highlightFirst);
            }
        });
    }

    /**
     * Opens one title's menu, closing the current one first. The switch-close reports
     * nothing by itself.
     */
    private void openMenu(final int index, final boolean highlightFirst) {
        // Quietly ignores titles not yet laid out, the title that is already open and unusable
        // titles.
        if (index < 0 || index >= this.titleX.length || index >= this.entries.size() || index == this.openIndex
            || !this.entries.get(index).usable()) {
            return;
        }
        final MenuImpl menu = this.menuAt(index);
        if (menu == null) {
            return;
        }
        final int was = this.openIndex;
        if (was >= 0) {
            // The flag is cleared in finally so a failing close cannot leave later closes
            // unreported.
            this.switching = true;
            try {
                this.closeMenu(was);
            } finally {
                this.switching = false;
            }
        }
        // The popup is anchored to the title's rectangle in the row.
        final Rect row = this.bounds();
        // titleLeft mirrors the anchor in right-to-left layout, so the popup sits under the title
        // as painted.
        menu.open(new Rect(this.titleLeft(row, index), row.y(), this.titleWidth[index], row.height()));
        // The menu may not have opened.
        if (menu.isOpen()) {
            // openIndex changes only after the popup actually opened.
            this.openIndex = index;
            if (highlightFirst) {
                menu.highlightFirst();
            }
            // Reports the new index together with the previous one, which is -1 if nothing was
            // open.
            this.report(SELECTED, index, was);
        } else if (was >= 0) {
            // The old menu closed and nothing took its place.
            this.report(SELECTED, -1, was);
        }
    }

    /** Switches to the nearest usable menu in {@code direction}, on a key-driven open. */
    void step(final int direction) {
        final int count = this.entries.size();
        // Steps only while a menu is open; with fewer than two titles there is nowhere to go.
        if (this.openIndex < 0 || count < 2) {
            return;
        }
        for (int step = 1; step < count; step++) {
            // Wraps around: with 4 titles and menu 3 open, direction +1 tries 0, 1, 2; with menu 0
            // open, direction -1 tries floorMod(-1, 4) = 3 first. If no other title qualifies,
            // nothing changes.
            final int index = Math.floorMod(this.openIndex + step * direction, count);
            if (this.entries.get(index).usable() && this.menuAt(index) != null) {
                this.userOpen(index, true);
                return;
            }
        }
    }

    @Override
    protected void onApplyTheme(final Theme theme) {
        this.background = theme.paintOr("menubar.background", Paint.NONE);
        // Bar-specific keys come first, then the generic menu keys, then built-in defaults.
        this.hovered = theme.paintOr("menubar.item.hovered", theme.paintOr("menu.item.hovered", Paint.NONE));
        this.textStyle = theme.textStyleOr("menubar.text", theme.textStyleOr("menu.text", TextStyle.DEFAULT));
        // Without a disabled style, disabled titles look like enabled ones.
        this.disabledTextStyle = theme.textStyleOr("menu.text.disabled", this.textStyle);
        this.titlePadding = theme.insetsOr("menubar.title.padding", DEFAULT_TITLE_PADDING);
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        final TextMetrics metrics = context.text();
        final int count = this.entries.size();
        // The arrays are reallocated only when the count changes; otherwise they are overwritten
        // in place.
        if (this.titleX.length != count) {
            this.titleX = new float[count];
            this.titleWidth = new float[count];
            this.spans = new MnemonicLine[count];
        }

        float x = 0;
        for (int i = 0; i < count; i++) {
            final SubmenuItemImpl entry = this.entries.get(i);
            this.spans[i] = MnemonicLine.of(entry.text(), entry.usable() ? this.textStyle : this.disabledTextStyle, metrics);
            this.titleX[i] = x;
            // Width is the plain text width plus horizontal padding: a 40-wide label with 16 of
            // horizontal padding gives 56, and the next title starts at x = 56.
            this.titleWidth[i] = this.spans[i].plain().width() + this.titlePadding.horizontal();
            x += this.titleWidth[i];
        }

        this.lineHeight = metrics.lineHeight(this.textStyle);
        // Width is the sum of title widths; height is one text line plus vertical padding.
        return new Size(x, this.lineHeight + this.titlePadding.vertical());
    }

    /** The title under {@code x} (laid out left or right by inherited direction), or {@code -1}. */
    private int titleAt(final float x) {
        final Rect r = this.bounds();
        // Linear scan with half-open intervals, so a shared edge belongs to exactly one title.
        for (int i = 0; i < this.titleX.length; i++) {
            final float left = this.titleLeft(r, i);
            if (x >= left && x < left + this.titleWidth[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Bidi-mirrored title x: LTR increases rightward from the bounds origin, RTL decreases
     * leftward from the right edge.
     */
    private float titleLeft(final Rect bounds, final int index) {
        // With bounds x 0 and right 300, a title at offset 56 and 40 wide has left 56 in LTR and
        // 300 - 56 - 40 = 204 in RTL.
        return this.isRightToLeft()
            ? bounds.right() - this.titleX[index] - this.titleWidth[index]
            : bounds.x() + this.titleX[index];
    }

    @Override
    protected void paint(final Painter painter, final Rect bounds) {
        this.background.paint(painter, bounds);

        // The keyboard highlight wins over pointer hover; pointerX counts only while the bar is
        // hovered.
        final int hover = this.keyboardIndex >= 0 ? this.keyboardIndex
            : this.isHovered() ? this.titleAt(this.pointerX) : -1;
        // Mnemonics are marked when the host root shows them.
        final boolean marked = this.hostRoot() != null && this.hostRoot().showsMnemonics();
        final Insets padding = this.titlePadding;
        final float textY = bounds.y() + padding.top() + (bounds.height() - padding.vertical() - this.lineHeight) * 0.5f;

        for (int i = 0; i < this.spans.length; i++) {
            final float left = this.titleLeft(bounds, i);
            // The open title keeps the hover paint even when the pointer is elsewhere.
            if (i == hover || i == this.openIndex) {
                this.hovered.paint(painter, this.hoverRect.at(left, bounds.y(), this.titleWidth[i], bounds.height()));
            }
            this.spans[i].line(marked).draw(painter, left + padding.left(), textY);
        }
    }

    /** Whether a title can open its menu: on the row, usable, and with a menu mounted. */
    private boolean opens(final int index) {
        // Both lengths are checked because spans reflects the last measure, while entries may
        // already have changed.
        return index >= 0 && index < this.spans.length && index < this.entries.size()
            && this.entries.get(index).usable() && this.menuAt(index) != null;
    }

    /** The openable title carrying {@code mnemonic}, or {@code -1}. */
    private int titleWithMnemonic(final int mnemonic) {
        // With duplicate mnemonics the leftmost openable title wins.
        for (int i = 0; i < this.spans.length; i++) {
            if (this.opens(i) && this.spans[i].mnemonic() == mnemonic) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public boolean hasMnemonic(final int mnemonic) {
        return this.titleWithMnemonic(mnemonic) >= 0;
    }

    @Override
    public void activateMnemonic(final int mnemonic) {
        final int index = this.titleWithMnemonic(mnemonic);
        if (index >= 0) {
            this.userOpen(index, true);
        }
    }

    @Override
    public boolean enterKeyboard() {
        // Keyboard mode needs a host root to grab keys from; returns false if no title can open.
        if (this.hostRoot() == null) {
            return false;
        }
        for (int i = 0; i < this.spans.length; i++) {
            if (this.opens(i)) {
                // Highlights the first openable title and takes the keyboard until released.
                this.keyboardIndex = i;
                // Leaving keyboard mode clears the highlight.
                this.hostRoot().grabKeys(this.node(), () -> this.keyboardIndex = -1);
                return true;
            }
        }
        return false;
    }

    /** The nearest openable title in {@code direction}, wrapping around. */
    private void stepHighlight(final int direction) {
        final int count = this.spans.length;
        // No-op with one title; if no other title can open, the highlight stays put.
        for (int step = 1; step < count; step++) {
            final int index = Math.floorMod(this.keyboardIndex + step * direction, count);
            if (this.opens(index)) {
                this.keyboardIndex = index;
                return;
            }
        }
    }

    @Override
    protected void onKey(final KeyEvent event) {
        if (this.keyboardIndex < 0 || !event.action().isDown() || event.key().isModifier()) {
            return; // not in keyboard mode, not a key-down, or only a modifier moved
        }

        // Left and right are mapped through the layout direction.
        final Key key = event.key();
        // Arrow keys act on every key-down the guard lets through, but opening, Escape and
        // mnemonics act only on PRESS.
        final boolean press = event.action() == KeyAction.PRESS;
        final int mnemonic = Mnemonics.of(key);
        if (key == Key.LEFT || key == Key.RIGHT) {
            // Flow.key maps the key through the layout direction, and a resulting LEFT steps
            // backward.
            this.stepHighlight(Flow.key(key, this.isRightToLeft()) == Key.LEFT ? -1 : 1);
        } else if (key == Key.DOWN || key.isEnter() || key == Key.SPACE) {
            // DOWN is the standard "open the menu under the highlighted title".
            if (press) {
                // Saved first because releasing the keys can run the grab callback, which sets
                // keyboardIndex to -1.
                final int index = this.keyboardIndex;
                this.hostRoot().releaseKeys(this.node());
                this.userOpen(index, true);
            }
        } else if (key == Key.ESCAPE) {
            // Escape only leaves keyboard mode; its repeats are still consumed.
            if (press) {
                this.hostRoot().releaseKeys(this.node());
            }
        } else if (press && mnemonic != -1 && this.titleWithMnemonic(mnemonic) >= 0) {
            // Mnemonic keys stay swallowed while the bar is active.
            this.hostRoot().releaseKeys(this.node());
            this.activateMnemonic(mnemonic);
        } else {
            this.hostRoot().releaseKeys(this.node());
            return; // any other key leaves keyboard mode and is not consumed
        }

        event.consume();
    }

    @Override
    protected void onPointerMove(final PointerEvent event) {
        // Stored before the check so paint's hover lookup stays current even while no menu is
        // open.
        this.pointerX = event.x();
        // A sub-menu is already open: hovering another title switches immediately.
        if (this.openIndex >= 0) {
            // Hovering switches menus only while one is open; hover alone never opens a menu.
            final int index = this.titleAt(event.x());
            if (index >= 0 && index != this.openIndex && this.entries.get(index).usable() && this.menuAt(index) != null) {
                this.userOpen(index, false);
            }
        }
    }

    @Override
    protected void onClick(final PointerButtonEvent event) {
        if (event.button() != MouseButton.LEFT) {
            return;
        }
        final int index = this.titleAt(event.x());
        if (index < 0) {
            return; // click outside every title: trailing space does not close the menu
        }
        // Clicking the open title closes it, so the title acts as a toggle.
        if (index == this.openIndex) {
            this.closeMenu(index);
        } else if (this.entries.get(index).usable() && this.menuAt(index) != null) {
            this.userOpen(index, false);
        }

        // Clicks on a title are consumed even when the title is disabled and nothing opens.
        event.consume();
    }
}

/*
 * Keeps an ordered list of menu entries, lays them out and paints them as a vertical popup, and
 * turns pointer and key input into highlighting, opening submenus and choosing items. A
 * PopupSession handles opening and closing. Its close callback `closed` clears the highlight,
 * closes any open submenu and notifies the parent menu or the bar. Menus chain upward through
 * `parent`, and `top()` walks that chain so that a choice closes the whole tree. `measure` fills
 * `itemTop` and each entry's cached text lines, which `paint`, `itemAt` and `openSubmenu` then
 * read. For that reason `open` forces a layout straight away.
 */
package org.renvebex.strata.core.control.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.renvebex.strata.api.command.Command;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.control.menu.Menu;
import org.renvebex.strata.api.control.menu.MenuEntry;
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
import org.renvebex.strata.api.input.KeyStroke;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.Commands;
import org.renvebex.strata.core.control.CorePopup;
import org.renvebex.strata.core.control.PopupSession;
import org.renvebex.strata.core.layout.Flow;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.node.Node;
import org.renvebex.strata.core.node.Root;
import org.renvebex.strata.core.text.MnemonicLine;
import org.renvebex.strata.core.text.Mnemonics;
import org.renvebex.strata.core.text.TextLine;

/** The built-in {@link Menu}, a vertical list of choices shown as a popup. */
public final class MenuImpl extends BuiltInComponent<Menu> implements Menu, CorePopup {

    /** Default padding around the item list. */
    public static final Insets DEFAULT_PADDING = Insets.of(2F);
    /** Default padding around one item's text. */
    public static final Insets DEFAULT_ITEM_PADDING = Insets.of(14F, 3F);
    /** The gap between an item's text and its keyboard-shortcut text. */
    public static final float SHORTCUT_GAP = 16F;
    /** The height of a separator row. */
    public static final float SEPARATOR_HEIGHT = 5F;
    /** The minimum menu width, before the anchor's width is reached for. */
    public static final float MIN_WIDTH = 60F;
    /**
     * Side length of the square check or radio mark, drawn in the gutter that the item's left
     * padding leaves.
     */
    private static final float CHECK_SIZE = 4F;
    /**
     * Keys reported by requiredStyleKeys; onApplyTheme still falls back to Paint.NONE when they
     * are absent.
     */
    private static final Set<String> REQUIRED = Set.of("menu.background", "menu.item.hovered");

    /**
     * Supplies the overlay popup placement in open and the key text for shortcut strokes in
     * measure.
     */
    private final ComponentFactoryImpl ui;
    /**
     * Entries in display order, each owned by this menu while it is listed; highlighted and
     * itemTop index into this list.
     */
    private final List<MenuEntryImpl> items;
    /**
     * The menu this one opens from as a submenu, or null at top level; walked by top() and
     * checkNotAbove.
     */
    private MenuImpl parent;
    /**
     * Set for a top-level bar menu; told when the menu closes and used to step between bar menus
     * on LEFT and RIGHT.
     */
    private MenuBarImpl bar;
    /**
     * Anchor width from openBelow, a lower bound on the measured width; closed() resets it to 0.
     */
    private float anchorWidth;
    /**
     * Last rect given to open(Rect), which the no-argument open() reuses.
     */
    private Rect lastAnchor;
    private final PopupSession session;
    /**
     * The child menu currently open from one of this menu's items, or null.
     */
    private MenuImpl openSubmenu;
    /**
     * Index of the highlighted row, -1 for none; addItem and removeItem shift it so it keeps
     * pointing at the same entry.
     */
    private int highlighted;
    /**
     * Set by key input and keyboard opening; makes paint draw mnemonic marks, and cleared on
     * close.
     */
    private boolean fromKeyboard;

    private Paint background;
    private Paint itemHovered;
    private Paint separator;
    private TextStyle textStyle;
    private TextStyle disabledTextStyle;
    private TextStyle shortcutStyle;

    /**
     * Row height and line height, computed in measure and read by paint and itemAt.
     */
    private float itemHeight;
    private Insets itemPadding = DEFAULT_ITEM_PADDING;
    private Insets padding = DEFAULT_PADDING;
    private float lineHeight;
    /**
     * Top offset of each row from the menu's top edge, filled by measure; separators get an entry
     * too.
     */
    private float[] itemTop;

    public MenuImpl(final ComponentFactoryImpl ui) {
        super(ui);
        this.ui = ui;
        this.items = new ArrayList<>();
        // The session is given closed() for state cleanup and a callback that reports CLOSED.
        this.session = new PopupSession(this::closed, () -> report(CLOSED));
        this.highlighted = -1;
        this.background = Paint.NONE;
        this.itemHovered = Paint.NONE;
        this.separator = Paint.NONE;
        this.textStyle = TextStyle.DEFAULT;
        this.disabledTextStyle = TextStyle.DEFAULT;
        this.shortcutStyle = TextStyle.DEFAULT;
        this.itemTop = new float[0];

        // Focus reaches the menu through requestFocus in open, not through Tab traversal.
        this.setTabbable(false);
    }

    public List<MenuEntry> items() {
        // Maps each entry to its public face and returns a new unmodifiable list, so callers
        // cannot edit the internal list.
        return this.items.stream().map(MenuEntryImpl::entry).toList();
    }

    @Override
    public Menu addItem(final MenuEntry entry) {
        return this.addItem(this.items.size(), entry);
    }

    public Menu addItem(final int index, final MenuEntry entry) {
        final MenuEntryImpl impl = MenuEntryImpl.of(entry);
        // The bound is size + 1, so appending is allowed: with 3 items, index 3 is accepted and 4
        // throws.
        Objects.checkIndex(index, this.items.size() + 1);
        // An entry may sit in only one menu or bar; remove and clear set its owner back to null.
        if (impl.owner() != null) {
            throw new IllegalArgumentException(entry + " is already in a menu or a menu bar");
        }
        // The submenu check runs before any state changes, so a rejected submenu leaves the entry
        // unowned and unlisted.
        if (impl instanceof final SubmenuItemImpl item) {
            item.check(item.submenu(), this);
        }
        impl.setOwner(this);
        if (impl instanceof final SubmenuItemImpl item) {
            item.link(this);
        }
        this.items.add(index, impl);
        // Inserting at or before the highlighted row moves it down one: highlighted 2 plus an
        // insert at 1 gives 3, the same entry.
        if (this.highlighted >= index) {
            this.highlighted++;
        }
        this.invalidateLayout();
        return this;
    }

    public Menu removeItem(final MenuEntry entry) {
        // Only this package's entry type can be found; any other entry, or one not in this list,
        // is ignored.
        final int index = entry instanceof final MenuEntryImpl impl ? this.items.indexOf(impl) : -1;
        if (index < 0) {
            return this;
        }
        final MenuEntryImpl impl = this.items.remove(index);
        if (impl instanceof final SubmenuItemImpl item) {
            // The open submenu reference is dropped so that later closes and highlights do not
            // reach a menu no longer listed here.
            if (this.openSubmenu == item.submenu()) {
                this.openSubmenu = null;
            }
            item.unlink();
        }
        impl.setOwner(null);
        // Removing the highlighted row clears the highlight; removing an earlier row shifts it,
        // e.g. highlighted 4 with row 1 removed gives 3.
        if (this.highlighted == index) {
            this.highlighted = -1;
        } else if (this.highlighted > index) {
            this.highlighted--;
        }
        this.invalidateLayout();
        return this;
    }

    public Menu addItem(final Text text, final Runnable action) {
        return this.addItem(new MenuItemImpl(text).setAction(action));
    }

    public Menu addItem(final Text text, final Text shortcut, final Runnable action) {
        return this.addItem(new MenuItemImpl(text).setShortcut(shortcut).setAction(action));
    }

    public Menu addCheckItem(final Text text, final boolean checked, final Consumer<Boolean> action) {
        return this.addItem(new CheckMenuItemImpl(text).setSelected(checked).setAction(action));
    }

    public Menu addSubmenu(final Text text, final Menu submenu) {
        return this.addItem(new SubmenuItemImpl(text).setMenu(submenu));
    }

    @Override
    public Menu addSeparator() {
        return this.addItem(new MenuSeparatorImpl());
    }

    public Menu clearItems() {
        // Closes first, taking any open submenu with it, before every entry is unlinked and
        // disowned.
        this.close();
        for (final MenuEntryImpl entry : this.items) {
            if (entry instanceof final SubmenuItemImpl item) {
                item.unlink();
            }
            entry.setOwner(null);
        }
        this.items.clear();
        this.invalidateLayout();
        return this;
    }

    /** An entry changed how it shows - relayout, and drop the highlight if it can't be used now. */
    void entryChanged(final MenuEntryImpl entry) {
        // A highlighted row that became unusable loses the highlight, which also closes its
        // submenu through highlight().
        final int index = this.items.indexOf(entry);
        if (index >= 0 && index == this.highlighted && !entry.usable()) {
            this.highlight(-1);
        }
        this.invalidateLayout();
    }

    /** Throws if this menu is {@code menu} or opens {@code menu} somewhere up its own chain. */
    void checkNotAbove(final MenuImpl menu) {
        // Walks from this menu up through its parents; finding menu means linking it here would
        // form a cycle.
        for (MenuImpl up = this; up != null; up = up.parent) {
            if (up == menu) {
                throw new IllegalArgumentException("A menu cannot open itself or a menu it opens from");
            }
        }
    }

    /** Sets the menu this one opens from. */
    void setParent(final MenuImpl parent) {
        this.parent = parent;
    }

    /** Gets the Strata menu behind a created one. */
    static MenuImpl of(final Menu menu) {
        if (menu instanceof final MenuImpl impl) {
            return impl;
        }
        throw new IllegalArgumentException(menu + " is not a Strata menu");
    }

    @Override
    public boolean isOpen() {
        return this.session.isOpen();
    }

    @Override
    public Menu open(final Rect anchor) {
        Objects.requireNonNull(anchor, "anchor");
        // Opening is ignored while already open or when there are no items, so an empty popup is
        // never shown.
        if (this.isOpen() || this.items.isEmpty()) {
            return this;
        }
        this.lastAnchor = anchor;
        // A top-level menu remembers what had focus, so closing hands it back; a submenu goes
        // back to the menu it opened from when that closes.
        final Component<?> returnFocus = this.parent == null ? this.focusedComponent() : null;
        this.highlighted = -1;
        this.session.start(this.ui.overlays().popup(this, anchor), returnFocus);
        if (this.hostRoot() != null) {
            this.hostRoot().layout(); // the menu is laid out now, not on the next frame
        }
        this.requestFocus(); // keys need somewhere to go
        this.report(OPENED);
        return this;
    }

    @Override
    public Menu openAt(final float x, final float y) {
        // A zero-size anchor at the point.
        return this.open(new Rect(x, y, 0, 0));
    }

    @Override
    public Menu open() {
        // Reuses the last anchor; failing that, opens at the host root's pointer position.
        if (this.lastAnchor != null) {
            return this.open(this.lastAnchor);
        }
        final Root root = this.hostRoot();
        // With no host root, it calls ui.overlays() and returns without opening.
        if (root == null) {
            this.ui.overlays();
            return this;
        }
        return this.openAt(root.pointerX(), root.pointerY());
    }

    @Override
    public Menu close() {
        // The submenu is closed before this session, so the children close first.
        if (this.openSubmenu != null) {
            this.openSubmenu.close();
        }
        this.session.close();
        return this;
    }

    /**
     * Runs when the session ends, whatever ended it.
     */
    private void closed() {
        this.highlighted = -1;
        this.fromKeyboard = false;
        // Dropping the anchor width and relaying out means a later plain open is not widened to an
        // old anchor.
        if (this.anchorWidth != 0) {
            this.anchorWidth = 0;
            this.invalidateLayout();
        }
        if (this.openSubmenu != null) {
            this.openSubmenu.close();
        }
        // Clears the parent's pointer only if it still refers to this menu.
        if (this.parent != null && this.parent.openSubmenu == this) {
            this.parent.openSubmenu = null;
        }
        if (this.bar != null) {
            this.bar.menuClosed(this);
        }
    }

    private Component<?> focusedComponent() {
        final Node node = this.hostRoot() == null ? null : this.hostRoot().focused();
        return node == null ? null : node.facade();
    }

    private MenuImpl top() {
        MenuImpl menu = this;
        while (menu.parent != null) {
            menu = menu.parent;
        }
        return menu;
    }

    /** The bar this menu is open by, if it is a top-level bar menu. */
    void setBar(final MenuBarImpl bar) {
        this.bar = bar;
    }

    /** {@code true} while no holder, bar, or parent menu owns this menu. */
    boolean isFree() {
        // A menu that is free may be bound to a holder; setHolder enforces the same three
        // conditions.
        return this.bar == null && this.parent == null && this.session.holder() == null;
    }

    @Override
    public boolean canOpen() {
        return !this.isOpen() && !this.items.isEmpty();
    }

    @Override
    public CorePopup.Holder holder() {
        return this.session.holder();
    }

    @Override
    public void setHolder(final CorePopup.Holder holder) {
        // Passing null or the current holder always goes through; a different holder is refused
        // while one is set or while a bar or parent owns the menu.
        if (holder != null && holder != this.session.holder()) {
            // Binding to another owner, or to one while a menu or bar owns this menu.
            if (this.session.holder() != null) {
                throw new IllegalArgumentException(this + " already belongs to another drop-down button");
            }
            if (this.bar != null || this.parent != null) {
                throw new IllegalArgumentException(this + " opens from a menu or a menu bar");
            }
        }
        this.session.setHolder(holder);
    }

    @Override
    public void openBelow(final Rect anchor, final boolean fromKeyboard) {
        Objects.requireNonNull(anchor, "anchor");
        if (!this.canOpen()) {
            return;
        }
        // Set before open so that the forced layout there already uses it: a 120-wide button gives
        // a menu at least 120 wide.
        this.anchorWidth = anchor.width();
        this.invalidateLayout();
        this.open(anchor);
        // Highlights only if open succeeded; opening from the keyboard starts on the first usable
        // row.
        if (this.isOpen() && fromKeyboard) {
            this.highlightFirst();
        }
    }

    public Menu setMinWidth(final float width) {
        // Keeps the current minimum height and changes only the width.
        return this.setMinSize(width, this.minHeight());
    }

    /** Highlights the first usable item, for a menu opened from the keyboard. */
    void highlightFirst() {
        this.fromKeyboard = true;
        // Starting at -1 with direction 1 makes index 0 the first candidate.
        this.highlight(this.nextUsable(-1, 1));
    }

    private void highlight(final int index) {
        // Re-highlighting the same row returns early, so its open submenu stays open.
        if (index == this.highlighted) {
            return;
        }
        this.highlighted = index;
        // The open submenu closes once the highlight leaves its opener or is cleared.
        if (this.openSubmenu != null && (index < 0 || this.items.get(index).submenu() != this.openSubmenu)) {
            this.openSubmenu.close(); // closes its subtree with it
        }
    }

    /** The usable item {@code direction} steps from {@code from}, wrapping, or -1. */
    private int nextUsable(final int from, final int direction) {
        // An empty list skips the loop and gives -1, which avoids floorMod by zero. Wrapping
        // example with 5 rows: from 0 going -1, step 1 is floorMod(-1, 5) = 4, the last row.
        final int count = this.items.size();
        for (int step = 1; step <= count; step++) {
            final int index = Math.floorMod(from + step * direction, count);
            if (this.items.get(index).usable()) {
                return index;
            }
        }
        return -1;
    }

    /** Opens the submenu the item at {@code index} holds, or refocuses it if already open. */
    private void openSubmenu(final int index, final boolean fromKeyboard) {
        final MenuImpl submenu = this.items.get(index).submenu();
        if (submenu == null) {
            return;
        }
        // An open submenu is only refocused, and from the keyboard it gets a first highlight if it
        // has none.
        if (submenu.isOpen()) {
            if (fromKeyboard) {
                submenu.requestFocus();
                if (submenu.highlighted < 0) {
                    submenu.highlightFirst();
                }
            }
            return;
        }
        final Rect bounds = this.bounds();
        // The anchor is a point on the right edge (the left edge when right-to-left) at this row's
        // top. Taking away the top padding lines the submenu's first row up with this row when the
        // submenu has the same padding.
        submenu.open(new Rect(this.isRightToLeft() ? bounds.x() : bounds.right(), bounds.y() + this.itemTop[index] - this.padding.top(), 0, 0));
        this.openSubmenu = submenu;
        if (fromKeyboard) {
            submenu.highlightFirst();
        } else {
            // Opened by the pointer: key focus stays on this menu.
            this.requestFocus();
        }
    }

    /** Chooses an item: a leaf runs, an opener opens its submenu. */
    private void choose(final int index) {
        // -1 arrives when Enter is pressed with nothing highlighted.
        if (index < 0) {
            return;
        }
        final MenuEntryImpl entry = this.items.get(index);
        if (!entry.usable()) {
            return;
        }
        // Opening items open their submenu with keyboard focus, since choose is reached from
        // click, key and letter paths alike.
        if (entry.submenu() != null || entry instanceof SubmenuItemImpl) {
            this.openSubmenu(index, true);
            return;
        }
        // Passes the entry to request(CHOOSE, ...) with run as the callback that performs it.
        this.request(CHOOSE, entry.entry(), this::run);
    }

    private void run(final MenuEntry chosen) {
        // Ignore an entry that has left this menu or can't be used now.
        if (!(chosen instanceof final MenuEntryImpl entry) || entry.owner() != this || !entry.usable()) {
            return;
        }
        // Each case closes the whole tree before running the action. Any other entry kind returns
        // early, so it neither reports CHOSEN nor runs a command.
        switch (chosen) {
            case final MenuItemImpl item -> {
                this.top().close(); // the whole tree
                item.action().run();
            }
            case final CheckMenuItemImpl item -> {
                this.top().close();
                item.setSelected(!item.isSelected());
                item.action().accept(item.isSelected()); // only after the flag is set
            }
            case final RadioMenuItemImpl item -> {
                this.top().close();
                // A radio item only ever becomes selected here; choosing it again does not clear
                // it.
                item.setSelected(true);
                item.action().run();
            }
            default -> {
                return;
            }
        }
        // CHOSEN is reported after the action has run.
        this.report(CHOSEN, chosen, chosen);
        // Only plain items run their command, using the causes of this menu's node.
        if (chosen instanceof final MenuItemImpl item) {
            Commands.run(this.node().causes(), item.shownCommand());
        }
    }

    /** Clears the other radio items in {@code selected}'s group. */
    void clearGroupBut(final RadioMenuItemImpl selected) {
        // Looks only at this menu's own items, not at its submenus.
        for (final MenuEntryImpl entry : this.items) {
            if (entry instanceof final RadioMenuItemImpl other && other != selected && other.sameGroup(selected)) {
                other.clear();
            }
        }
    }

    /** The commands behind every usable item, down through the submenus. */
    void collectCommands(final List<Command> out) {
        // Unusable entries are skipped along with their whole submenu; usable ones add their
        // command and then recurse.
        for (final MenuEntryImpl entry : this.items) {
            if (!entry.usable()) {
                continue;
            }
            if (entry.shownCommand() != null) {
                out.add(entry.shownCommand());
            }
            if (entry.submenu() != null) {
                entry.submenu().collectCommands(out);
            }
        }
    }

    @Override
    protected Set<String> requiredStyleKeys() {
        return REQUIRED;
    }

    @Override
    protected void onApplyTheme(final Theme theme) {
        // Fallbacks chain: the separator uses the generic separator paint, disabled text uses the
        // normal style, and the shortcut uses the disabled style.
        this.background = theme.paintOr("menu.background", Paint.NONE);
        this.itemHovered = theme.paintOr("menu.item.hovered", Paint.NONE);
        this.separator = theme.paintOr("menu.separator", theme.paintOr("separator", Paint.NONE));
        this.textStyle = theme.textStyleOr("menu.text", TextStyle.DEFAULT);
        this.disabledTextStyle = theme.textStyleOr("menu.text.disabled", this.textStyle);
        this.shortcutStyle = theme.textStyleOr("menu.shortcut", this.disabledTextStyle);
        this.itemPadding = theme.insetsOr("menu.item.padding", DEFAULT_ITEM_PADDING);
        this.padding = theme.insetsOr("menu.padding", DEFAULT_PADDING);
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        final TextMetrics metrics = context.text();
        // Taking the taller of the two styles keeps a row's height the same whether it is enabled
        // or not.
        this.lineHeight = Math.max(metrics.lineHeight(this.textStyle), metrics.lineHeight(this.disabledTextStyle));
        // For example, a line height of 14 with item padding whose vertical total is 6 gives rows
        // 20 tall.
        this.itemHeight = this.lineHeight + this.itemPadding.vertical();
        // The array is reallocated only when the item count has changed.
        if (this.itemTop.length != this.items.size()) {
            this.itemTop = new float[this.items.size()];
        }
        float textWidth = 0;
        float shortcutWidth = 0;
        float y = this.padding.top();
        for (int i = 0; i < this.items.size(); i++) {
            final MenuEntryImpl item = this.items.get(i);
            this.itemTop[i] = y;
            if (item.separator()) {
                y += SEPARATOR_HEIGHT;
                continue;
            }
            // Both styles are laid out with and without mnemonic marks, so paint can swap between
            // them without measuring. mnemonic and initial feed letter().
            final MnemonicLine line = MnemonicLine.of(item.label(), this.textStyle, metrics);
            final MnemonicLine disabledLine = MnemonicLine.of(item.label(), this.disabledTextStyle, metrics);
            item.span = line.plain();
            item.markedSpan = line.marked();
            item.disabledSpan = disabledLine.plain();
            item.markedDisabledSpan = disabledLine.marked();
            item.mnemonic = line.mnemonic();
            item.initial = Mnemonics.initial(line.plain().spans());
            final KeyStroke stroke = item.stroke();
            // A key stroke's text is preferred; failing that, the item's own hint text is used.
            item.shortcutSpan = TextLine.of(stroke != null ? this.ui.keyText(stroke) : item.hint(), this.shortcutStyle, metrics);
            // The widest of the enabled and disabled text sets the column, so toggling an item
            // never clips it.
            textWidth = Math.max(textWidth, Math.max(item.span.width(), item.disabledSpan.width()));
            item.shortcutWidth = item.shortcutSpan.width();
            shortcutWidth = Math.max(shortcutWidth, item.shortcutWidth);
            y += this.itemHeight;
        }
        // Example: padding horizontal total 4, item padding 28, text 80 and shortcut 40 give 4 +
        // 28 + 80 + 16 + 40 = 168.
        final float width = this.padding.horizontal() +
                this.itemPadding.horizontal() +
                textWidth +
                (shortcutWidth > 0 ? SHORTCUT_GAP + shortcutWidth : 0);
        // The width is at least MIN_WIDTH and the anchor width; the height ends with the bottom
        // padding.
        return new Size(Math.max(Math.max(MIN_WIDTH, this.anchorWidth), width), y + this.padding.bottom());
    }

    @Override
    protected void paint(final Painter painter, final Rect bounds) {
        this.background.paint(painter, bounds);
        // Marks show while the keyboard is in use or when the root shows mnemonics.
        final boolean marked = this.fromKeyboard || this.hostRoot() != null && this.hostRoot().showsMnemonics();
        final float left = bounds.x() + this.padding.left();
        final float width = bounds.width() - this.padding.horizontal();
        // Mirrored, the checks and shortcuts hug the other side and the arrow points left.
        final boolean mirrored = this.isRightToLeft();
        // x' = mirror - x - w reflects a span inside the bounds. With bounds at 10 and width 100,
        // mirror is 120: a span at 24, 30 wide, lands at 66, so its right edge at 96 sits 14 from
        // 110, as 24 sat 14 from 10.
        final float mirror = bounds.x() + bounds.right();
        for (int i = 0; i < this.items.size(); i++) {
            final MenuEntryImpl item = this.items.get(i);
            final float top = bounds.y() + this.itemTop[i];
            if (item.separator()) {
                // A 1-high rule inset by 1 on each side and 2 down, with 2 spare above and below
                // it in the 5-high row.
                this.separator.paint(painter, item.rowRect.at(left + 1, top + 2, width - 2, 1));
                continue;
            }
            if (i == this.highlighted) {
                this.itemHovered.paint(painter, item.rowRect.at(left, top, width, this.itemHeight));
            }
            final Insets padding = this.itemPadding;
            // Centres the line between the vertical paddings. With itemHeight as measure sets it,
            // the added offset is zero.
            final float textY = top + padding.top() + (this.itemHeight - padding.vertical() - this.lineHeight) * 0.5F;
            final TextLine text = item.usable() ?
                    (marked ? item.markedSpan : item.span) :
                    (marked ? item.markedDisabledSpan : item.disabledSpan);
            final float textX = left + padding.left();
            text.draw(painter, mirrored ? mirror - textX - text.width() : textX, textY);
            final int color = (item.usable() ? this.textStyle : this.disabledTextStyle).color();
            // The check/radio mark, in the gutter the padding leaves before the text.
            if (item.checked()) {
                // Centres the mark in the left padding: a padding of 14 and a mark of 4 put it 5
                // in from the left.
                final float markX = left + (padding.left() - CHECK_SIZE) * 0.5F;
                painter.fill(item.markRect.at(mirrored ? mirror - markX - CHECK_SIZE : markX, top + (this.itemHeight - CHECK_SIZE) * 0.5F, CHECK_SIZE, CHECK_SIZE), color);
            }
            if (!item.shortcutSpan.isEmpty()) {
                // The shortcut is right-aligned against the right padding.
                final float hintX = left + width - padding.right() - item.shortcutWidth;
                item.shortcutSpan.draw(painter, mirrored ? mirror - hintX - item.shortcutWidth : hintX, textY);
            }
            if (item instanceof SubmenuItemImpl) {
                // The submenu arrow, centred in the right padding.
                final float arrowX = left + width - (padding.right() + 4F) * 0.5F;
                final float arrowY = top + (this.itemHeight - 7F) * 0.5F;
                if (mirrored) {
                    item.arrow.left(painter, color, mirror - arrowX - 4F, arrowY);
                } else {
                    item.arrow.right(painter, color, arrowX, arrowY);
                }
            }
        }
    }

    /** The item under {@code y}, or -1 off the list. */
    private int itemAt(final float y) {
        // Scans from the last row back to the first one starting at or above y. A y below that
        // row's bottom (in the bottom padding) or above the first row gives -1.
        final float local = y - this.bounds().y();
        for (int i = this.items.size() - 1; i >= 0; i--) {
            if (local >= this.itemTop[i]) {
                final float height = this.items.get(i).separator() ? SEPARATOR_HEIGHT : this.itemHeight;
                return local < this.itemTop[i] + height ? i : -1;
            }
        }
        return -1;
    }

    @Override
    protected void onPointerMove(final PointerEvent event) {
        final int index = this.itemAt(event.y());
        // Hovering over padding or an unusable row leaves the highlight and any open submenu as
        // they are.
        if (index < 0 || !this.items.get(index).usable()) {
            return;
        }
        this.highlight(index);
        if (this.items.get(index).submenu() != null) {
            // A hover-opened submenu keeps key focus on this menu.
            this.openSubmenu(index, false);
        }
    }

    @Override
    protected void onClick(final PointerButtonEvent event) {
        if (event.button() != MouseButton.LEFT) {
            return;
        }
        final int index = this.itemAt(event.y());
        if (index >= 0 && this.items.get(index).usable()) {
            this.highlight(index);
            this.choose(index);
        }
        event.consume(); // a click inside the menu never reaches what is behind
    }

    @Override
    protected void onKey(final KeyEvent event) {
        // Repeats pass this check, so held arrows keep moving; Escape, Enter, Space and letters
        // act only on PRESS.
        if (!event.action().isDown()) {
            return;
        }
        // LEFT and RIGHT below act on the key as Flow.key gives it for this menu's direction.
        final Key key = Flow.key(event.key(), this.isRightToLeft());
        final boolean press = event.action() == KeyAction.PRESS;
        // Read before the switch changes anything.
        final boolean opensSubmenu = this.highlighted >= 0 && this.items.get(this.highlighted).submenu() != null;
        this.fromKeyboard = true;
        switch (key) {
            // UP with no highlight starts from 0 going back, which wraps to the last usable row;
            // DOWN from -1 reaches the first.
            case UP -> this.highlight(this.nextUsable(this.highlighted < 0 ? 0 : this.highlighted, -1));
            case DOWN -> this.highlight(this.nextUsable(this.highlighted, 1));
            case HOME -> this.highlight(this.nextUsable(-1, 1));
            case END -> this.highlight(this.nextUsable(0, -1));
            case RIGHT -> {
                if (opensSubmenu) {
                    this.openSubmenu(this.highlighted, true);
                } else if (this.top().bar != null) {
                    this.top().bar.step(1);
                }
            }
            case LEFT -> {
                // In a submenu, LEFT closes it and hands focus back to the menu it opened from.
                if (this.parent != null) {
                    final MenuImpl from = this.parent;
                    this.close();
                    from.requestFocus();
                } else if (this.bar != null) {
                    this.bar.step(-1);
                }
            }
            case ESCAPE -> {
                if (!press) {
                    return;
                }
                // Closes only when the CLOSE request is granted.
                if (this.request(CLOSE)) {
                    final MenuImpl from = this.parent;
                    this.close();
                    if (from != null) {
                        from.requestFocus();
                    }
                }
            }
            default -> {
                if (press && (key.isEnter() || key == Key.SPACE)) {
                    this.choose(this.highlighted);
                } else if (press && !event.modifiers().control() && !event.modifiers().superKey()
                        && this.letter(Mnemonics.of(key))) {
                    // Handled by a mnemonic or an item's initial letter.
                } else {
                    // Unhandled keys return without consuming the event.
                    return;
                }
            }
        }
        // Every handled navigation key is consumed, even when the highlight did not move.
        event.consume();
    }

    /** A letter key: marked items first; with no mark among them, the bare initials serve. */
    private boolean letter(final int letter) {
        // -1 stands for a key that has no letter.
        if (letter == -1) {
            return false;
        }
        int first = -1;
        int count = 0;
        for (int i = 0; i < this.items.size(); i++) {
            final MenuEntryImpl entry = this.items.get(i);
            if (entry.usable() && entry.mnemonic == letter) {
                count++;
                if (first < 0) {
                    first = i;
                }
            }
        }
        // A single usable item with this mnemonic is chosen at once.
        if (count == 1) {
            this.highlight(first);
            this.choose(first);
            return true;
        }
        // Several mnemonic matches only cycle the highlight; with none, item initials are cycled
        // instead. For example, with Save and Send both marked S and Save highlighted, S moves to
        // Send without choosing.
        final boolean byMnemonic = count > 1;
        final int size = this.items.size();
        for (int step = 1; step <= size; step++) {
            // The search starts just after the highlight and wraps; with no highlight it starts at
            // row 0.
            final int index = Math.floorMod(this.highlighted + step, size);
            final MenuEntryImpl entry = this.items.get(index);
            if (entry.usable() && (byMnemonic ? entry.mnemonic == letter : entry.initial == letter)) {
                this.highlight(index);
                return true;
            }
        }
        return false;
    }

}

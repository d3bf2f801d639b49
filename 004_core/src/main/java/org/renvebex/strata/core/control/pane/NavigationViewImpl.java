package org.renvebex.strata.core.control.pane;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.control.menu.Menu;
import org.renvebex.strata.api.control.menu.MenuItem;
import org.renvebex.strata.api.control.menu.SubmenuItem;
import org.renvebex.strata.api.control.pane.NavigationEntry;
import org.renvebex.strata.api.control.pane.NavigationItem;
import org.renvebex.strata.api.control.pane.NavigationView;
import org.renvebex.strata.api.event.input.FocusEvent;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.layout.Anchor;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.layout.ScrollPanel;
import org.renvebex.strata.api.layout.StackPanel;
import org.renvebex.strata.api.layout.VerticalAlignment;
import org.renvebex.strata.api.overlay.Overlay;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.Badge;
import org.renvebex.strata.core.control.Motion;
import org.renvebex.strata.core.control.Rings;
import org.renvebex.strata.core.layout.Flow;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.BuiltInComposite;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.node.Node;
import org.renvebex.strata.core.node.Root;
import org.renvebex.strata.core.text.TextLine;

/**
 * Built-in {@link NavigationView}: a navigation pane of items beside a content area.
 *
 * The pane shows in one of three looks — expanded, compact (icons only) or minimal (a bar
 * with a toggle and the title) — and, when toggled open, is moved onto the popup layer as
 * an overlay over the content. Keyboard focus rests on the view itself; the arrow keys move
 * a cursor over the item rows.
 */
public final class NavigationViewImpl extends BuiltInComposite<NavigationView> implements NavigationView {

    // default paddings, used until a theme supplies its own.
    public static final Insets DEFAULT_ITEM_PADDING = new Insets(6, 5, 6, 5);
    public static final Insets DEFAULT_PANE_PADDING = Insets.of(2);
    public static final float GAP = 4.0f;
    public static final float SEPARATOR_SPACE = 4.0f;

    private static final Set<String> REQUIRED = Set.of("nav.item.selected");

    private static final int WHITE = 0xFFFFFFFF;

    private static final int DISABLED_ICON_TINT = 0xFF808080;

    private final ComponentFactoryImpl ui;

    // the top-level entries of the main list and of the footer, headers and separators
    // included.
    private final List<NavigationEntryImpl> entries;
    private final List<NavigationEntryImpl> footerEntries;

    // one row per entry, the children of items included.
    private final Map<NavigationEntryImpl, Row> rows;

    // every item in tree order, main list first then footer; rebuilt lazily.
    private List<NavigationItemImpl> all;

    private NavigationItemImpl selected;
    private int reportedIndex;

    // the item the keyboard stands on.
    private NavigationItemImpl cursor;

    private Text title;

    // the requested mode, the mode on screen, the widths that resolve AUTO, and the
    // pane's width.
    private NavigationView.DisplayMode displayMode;
    private NavigationView.DisplayMode shownMode;
    private float compactBelow;
    private float minimalBelow;
    private float paneWidth;

    private boolean toggleShown;

    // whether a single click activates an item; otherwise a click only selects and a
    // double click activates.
    private boolean activateOnClick;

    private Component<?> paneHeader;
    private Component<?> paneFooter;
    private Component<?> content;
    private Component<?> shown;

    // transient pane: open means it rides the popup layer, over the content.
    private boolean paneOpen;
    private Overlay overlay;
    private Menu menu;

    private final Pane pane;
    private long animationMillis;

    // drives the pane sliding onto the popup layer.
    private final Motion paneSlide = new Motion(this::slid);

    // the minimal mode's toggle; the bar also shows the title beside it.
    private final Toggle barToggle;

    // theme paints.
    private Paint panePaint;
    private Paint paneOverlayPaint;
    private Paint itemHovered;
    private Paint itemSelected;
    private Paint indicator;
    private Paint separatorPaint;
    private Paint togglePaint;
    private Paint toggleHoveredPaint;
    private Paint focusRing;

    // theme text and spacing.
    private TextStyle itemText;
    private TextStyle itemTextSelected;
    private TextStyle itemTextDisabled;
    private TextStyle headerText;
    private TextStyle titleText;
    private Insets itemPadding;
    private Insets panePadding;
    // the item text's line height, and the row height built from it.
    private float lineHeight;
    private float rowHeight;

    // the minimal bar's title, whole and as fitted, with where to paint it.
    private TextLine barTitleWhole;
    private TextLine barTitle;
    private Rect barRect;
    private float barTitleX;
    private float barTitleY;

    public NavigationViewImpl(ComponentFactoryImpl ui) {
        super(ui);
        this.ui = ui;
        this.entries = new ArrayList<>();
        this.footerEntries = new ArrayList<>();
        this.rows = new IdentityHashMap<>();
        this.reportedIndex = -1;
        this.title = Text.empty();
        this.displayMode = DisplayMode.AUTO;
        this.shownMode = DisplayMode.EXPANDED;
        this.compactBelow = 400.0f;
        this.minimalBelow = 240.0f;
        this.paneWidth = 120.0f;
        this.toggleShown = true;
        this.activateOnClick = true;
        this.panePaint = Paint.NONE;
        this.paneOverlayPaint = Paint.NONE;
        this.itemHovered = Paint.NONE;
        this.itemSelected = Paint.NONE;
        this.indicator = Paint.NONE;
        this.separatorPaint = Paint.NONE;
        this.togglePaint = Paint.NONE;
        this.toggleHoveredPaint = Paint.NONE;
        this.focusRing = Paint.NONE;
        this.itemText = TextStyle.DEFAULT;
        this.itemTextSelected = TextStyle.DEFAULT;
        this.itemTextDisabled = TextStyle.DEFAULT;
        this.headerText = TextStyle.DEFAULT;
        this.titleText = TextStyle.DEFAULT;
        this.itemPadding = DEFAULT_ITEM_PADDING;
        this.panePadding = DEFAULT_PANE_PADDING;
        this.barTitleWhole = TextLine.EMPTY;
        this.barTitle = TextLine.EMPTY;
        this.barRect = Rect.ZERO;

        // the same pane is shown in place and, when opened, in the overlay.
        this.pane = new Pane(ui);
        this.barToggle = new Toggle(ui);
        addChild(this.pane);
        addChild(this.barToggle);

        setAlignment(HorizontalAlignment.STRETCH, VerticalAlignment.STRETCH);
        syncLook();
    }

    @Override public List<NavigationEntry> items() {
        return this.entries.stream().map(NavigationEntryImpl::asEntry).toList();
    }

    @Override public NavigationView addItem(NavigationEntry entry) {
        return addItem(this.entries.size(), entry);
    }

    @Override public NavigationView addItem(int index, NavigationEntry entry) {
        var impl = entry(entry);
        Objects.checkIndex(index, this.entries.size() + 1);
        impl.setOwner(this);
        this.entries.add(index, impl);
        structureChanged();
        return this;
    }

    @Override public NavigationView removeItem(NavigationEntry entry) {
        if (entry instanceof NavigationEntryImpl impl && this.entries.remove(impl)) {
            impl.setOwner(null);
            entryRemoved(impl);
        }
        return this;
    }

    @Override public NavigationView clearItems() {
        for (var item : List.copyOf(this.entries)) {
            removeItem(item.asEntry());
        }
        return this;
    }

    @Override public NavigationView addItem(Text text, Function<ComponentFactory, ? extends Component<?>> page) {
        return addItem(new NavigationItemImpl(text).setPage(page));
    }

    @Override public NavigationView addHeader(Text text) {
        return addItem(new NavigationHeaderImpl(text));
    }

    @Override public NavigationView addSeparator() {
        return addItem(new NavigationSeparatorImpl());
    }

    @Override public List<NavigationEntry> footerItems() {
        return this.footerEntries.stream().map(NavigationEntryImpl::asEntry).toList();
    }

    @Override public NavigationView addFooterItem(NavigationEntry entry) {
        return addFooterItem(this.footerEntries.size(), entry);
    }

    @Override public NavigationView addFooterItem(int index, NavigationEntry entry) {
        var impl = entry(entry);
        Objects.checkIndex(index, this.footerEntries.size() + 1);
        impl.setOwner(this);
        this.footerEntries.add(index, impl);
        structureChanged();
        return this;
    }

    @Override public NavigationView removeFooterItem(NavigationEntry entry) {
        if (entry instanceof NavigationEntryImpl impl && this.footerEntries.remove(impl)) {
            impl.setOwner(null);
            entryRemoved(impl);
        }
        return this;
    }

    @Override public NavigationView clearFooterItems() {
        for (var item : List.copyOf(this.footerEntries)) {
            removeFooterItem(item.asEntry());
        }
        return this;
    }

    @Override public List<NavigationItem> allItems() {
        return List.copyOf(all());
    }

    // only entries made by this implementation are accepted.
    private static NavigationEntryImpl entry(NavigationEntry entry) {
        if (entry instanceof NavigationEntryImpl impl) {
            return impl;
        }
        throw new IllegalArgumentException(entry + " is not a Strata navigation entry");
    }

    // WORK WITH THE PANE

    // Every item flattened in tree order, headers and separators left out: the view's
    // indices point into this list.
    private List<NavigationItemImpl> all() {
        if (this.all == null) {
            var list = new ArrayList<NavigationItemImpl>();
            collect(this.entries, list);
            collect(this.footerEntries, list);
            this.all = Collections.unmodifiableList(list);
        }
        return this.all;
    }

    private static void collect(List<? extends NavigationEntryImpl> entries, List<NavigationItemImpl> out) {
        for (var entry : entries) {
            if (entry instanceof NavigationItemImpl item) {
                out.add(item);
                collect(item.children(), out);
            }
        }
    }

    private int indexOf(NavigationItemImpl item) {
        return item == null ? -1 : all().indexOf(item);
    }

    private NavigationItemImpl itemAt(Integer index) {
        return index == null || index < 0 || index >= all().size() ? null : all().get(index);
    }

    // The entries changed: the rows are rebuilt, the selection index re-reported if it
    // moved, and a selection or cursor that left the view dropped.
    void structureChanged() {
        // The flat list is dropped first because selectedIndex and cursorStops below read it and
        // must see the new structure.
        this.all = null;

        // an open menu may show entries that just moved or left
        closeMenu();
        // Rows are rebuilt before the selection check so shownSelection and isShowing below work
        // on the new rows.
        rebuildRows();

        if (this.selected != null && this.selected.view() != this) {
            this.selected = null; // it was removed with its branch
            showPage();
        }
        // Inserts and removals before the selection shift its flat index even when the item stays;
        // the new index is reported only when it actually moved.
        int index = selectedIndex();
        if (index != this.reportedIndex) {
            int previous = this.reportedIndex;
            this.reportedIndex = index;
            report(SELECTED, index, previous);
        }
        if (this.cursor != null && this.cursor.view() != this) {
            this.cursor = null;
        }
        invalidateLayout();
    }

    void entryRemoved(NavigationEntryImpl entry) {
        if (entry instanceof NavigationItemImpl item) {
            discardPages(item);
        }
        structureChanged();
    }

    private void discardPages(NavigationItemImpl item) {
        // A page is removed from the tree only if it is the one on screen; others are not children
        // and need only forgetting. The walk covers every descendant, since a removed branch takes
        // their pages with it.
        if (item.keptPage() != null && item.keptPage() == this.shown) {
            removeChild(this.shown);
            this.shown = null;
        }
        item.setKeptPage(null);

        for (var child : item.children()) {
            discardPages(child);
        }
    }

    void entryChanged(NavigationEntryImpl entry) {
        var row = this.rows.get(entry);
        if (row != null) {
            row.sync();
        }
    }

    void itemExpanded(NavigationItemImpl item, boolean expanded) {
        // show or hide the rows under the item
        updateRows();
        // Collapsing can hide the row the cursor stood on; the cursor then moves to the item that
        // was collapsed, which is still showing.
        if (this.cursor != null && !isShowing(this.cursor)) {
            this.cursor = item;
        }
        invalidateLayout();
        // The report is made after the rows have changed, with the opposite state as the previous
        // value.
        report(ITEM_EXPANDED, new Expansion(item, expanded), new Expansion(item, !expanded));
    }

    void pageChanged(NavigationItemImpl item) {
        var old = item.keptPage();
        item.setKeptPage(null);
        if (old != null && old == this.shown) {
            // Only the page on screen is detached; a kept page of an item that is not shown is
            // just dropped.
            removeChild(old); // rebuilt by showPage if the item is still selected
            this.shown = null;
        }
        if (item == this.selected) {
            showPage();
        }
    }

    // The rows: one per entry; `Pane` only arranges them. Rows of entries still present
    // are reused.
    private void rebuildRows() {
        // Rows are kept by identity, not equality, so an entry keeps its own row across rebuilds
        // and two equal entries never share one.
        var kept = new IdentityHashMap<>(this.rows);
        this.rows.clear();
        this.pane.items.clear();
        this.pane.footer.clear();

        // Depth restarts at 0 for each list; children get their parent's depth plus one as addRows
        // recurses.
        addRows(this.pane.items, this.entries, 0, kept);
        addRows(this.pane.footer, this.footerEntries, 0, kept);
        updateRows();
    }

    private void addRows(StackPanel stack, List<? extends NavigationEntryImpl> list, int depth, Map<NavigationEntryImpl, Row> kept) {
        for (var entry : list) {
            var row = kept.get(entry);
            if (row == null) {
                row = new Row(this.ui, entry);
            }
            row.depth = depth;
            this.rows.put(entry, row);
            // A parent's row is added before its children's, so the stack lists rows in the same
            // tree order as all().
            stack.add(row);
            if (entry instanceof NavigationItemImpl item) {
                addRows(stack, item.children(), depth + 1, kept);
            }
        }
    }

    private void updateRows() {
        boolean compact = compactLook();
        for (var row : this.rows.values()) {
            boolean show;
            if (row.entry instanceof NavigationHeaderImpl) {
                show = !compact; // headers are hidden in the compact look
            } else if (row.entry instanceof NavigationItemImpl item && row.depth > 0) {
                // hidden under a collapsed ancestor at any depth; in the compact look the
                // sub-items are not shown at all, their parent opens a flyout instead.
                show = !compact && ancestorsExpanded(item);
            } else {
                show = true;
            }
            row.setVisible(show);
            row.sync();
        }
    }

    // Every ancestor expanded: only then is a sub-item's row shown.
    private static boolean ancestorsExpanded(NavigationItemImpl item) {
        // The walk stops at the first owner that is not an item, i.e. the view itself.
        for (var at = item.owner(); at instanceof NavigationItemImpl parent; at = parent.owner()) {
            if (!parent.isExpanded()) {
                return false;
            }
        }
        return true;
    }

    // Whether the item's row is on screen: visible, and the pane not hidden by the
    // minimal look.
    private boolean isShowing(NavigationItemImpl item) {
        Row row = this.rows.get(item);
        // A visible row still is not on screen while the minimal look hides the pane, unless the
        // pane is open in the overlay.
        return row != null && row.isVisible() && (this.paneOpen || this.shownMode != DisplayMode.MINIMAL);
    }

    // The selection to show: the selected item, or its nearest ancestor whose row is
    // visible.
    private NavigationItemImpl shownSelection() {
        // Walks up from the selection until a visible row is found, so a selected child under a
        // collapsed parent highlights the parent instead; null when nothing is selected or no
        // ancestor's row is visible.
        for (Object at = this.selected; at instanceof NavigationItemImpl item; at = item.owner()) {
            var row = this.rows.get(item);
            if (row != null && row.isVisible()) {
                return item;
            }
        }
        return null;
    }

    // where the arrows can stand right now: every enabled item whose row is showing.
    private List<NavigationItemImpl> cursorStops() {
        var stops = new ArrayList<NavigationItemImpl>();
        for (var item : all()) {
            if (item.isEnabled() && isShowing(item)) {
                stops.add(item);
            }
        }
        return stops;
    }

    private boolean compactLook() {
        return this.shownMode == DisplayMode.COMPACT && !this.paneOpen;
    }

    private void syncLook() {
        // MINIMAL hides the pane unless it is open as an overlay.
        this.pane.setVisible(this.paneOpen || this.shownMode != DisplayMode.MINIMAL);
        // The pane's own toggle shows while the pane is open or in the compact look; the expanded
        // look has nothing to toggle, and the minimal look uses the bar toggle instead.
        this.pane.toggle.setVisible(this.toggleShown && (this.paneOpen || this.shownMode == DisplayMode.COMPACT));
        this.barToggle.setVisible(this.toggleShown && this.shownMode == DisplayMode.MINIMAL);
        // Extras and rows are synced before the relayout because both depend on the look just set.
        this.pane.syncExtras();
        updateRows();
        this.pane.relayout();
        invalidateLayout();
    }

    // WORK WITH THE SELECTION

    @Override public int selectedIndex() {
        return indexOf(this.selected);
    }

    @Override public Optional<NavigationItem> selected() {
        return Optional.ofNullable(this.selected);
    }

    @Override public NavigationView select(int index) {
        if (index != -1) {
            Objects.checkIndex(index, all().size());
        }
        applySelection(index == -1 ? null : all().get(index));
        return this;
    }

    @Override public NavigationView selectItem(NavigationItem item) {
        return select(item instanceof NavigationItemImpl impl ? indexOf(impl) : -1);
    }

    @Override public NavigationView setActivateOnClick(boolean onClick) {
        this.activateOnClick = onClick;
        return this;
    }

    // the selection itself: shows the item's page and reports SELECTED. The rows read
    // `selected` when they paint.
    private void applySelection(NavigationItemImpl item) {
        // Selecting the selected item again does nothing, so SELECTED is never reported with equal
        // old and new indices from here.
        if (item == this.selected) {
            return;
        }
        // The page is shown before selected changes; if building the page throws, the selection
        // stays as it was.
        showPage(item);

        this.selected = item;

        int index = selectedIndex();
        int previous = this.reportedIndex;
        this.reportedIndex = index;
        report(SELECTED, index, previous);
    }

    // the selected page in the content area, built on first use and kept; without a
    // page the view's own content shows.
    private void showPage() {
        showPage(this.selected);
    }

    private void showPage(NavigationItemImpl item) {
        var next = this.content;
        if (item != null && item.page() != null) {
            if (item.keptPage() == null) {
                // A page factory must return a new component; null is refused, and so is one
                // already in a tree.
                var page = Objects.requireNonNull(item.page().apply(this.ui), "page");
                checkFree(page);
                // The page is built once and kept on the item, so switching back to it shows the
                // same component with its state.
                item.setKeptPage(page);
            }
            next = item.keptPage();
        }
        // Only a change of shown component detaches and attaches; selecting between items without
        // pages keeps the view's content in place.
        if (next != this.shown) {
            if (this.shown != null) {
                removeChild(this.shown);
            }
            this.shown = next;
            if (next != null) {
                addContent(next);
            }
            invalidateLayout();
        }
    }

    // a component already in a tree cannot be adopted.
    private void checkFree(Component<?> component) {
        Node node = nodeOf(component);
        // A component with a parent or a root belongs to another tree; adopting it would give it
        // two parents.
        if (node.parentNode() != null || node.root() != null) {
            throw new IllegalArgumentException(component + " is already part of a tree");
        }
    }

    // Activation of an item: asks ACTIVATE, then selects or expands it, reports ACTIVATED
    // and closes the transient pane or opens the flyout.
    private void pick(NavigationItemImpl item) {
        if (!item.isEnabled() || !isEnabled()) {
            return;
        }
        // The request may change the index, so the item acted on is looked up again from what the
        // handler returns; an index that left the list or points at a disabled item does nothing.
        request(ACTIVATE, indexOf(item), i -> {
            var target = itemAt(i);
            if (target != null && target.isEnabled()) {
                // The outcome is taken before ACTIVATED is reported, so handlers see the selection
                // or expansion already applied.
                var outcome = choose(target);
                int index = indexOf(target);
                // ACTIVATED reports the same index as old and new value: it marks an event, not a
                // change.
                report(ACTIVATED, index, index);
                finish(target, outcome);
            }
        });
    }

    // Selects or expands the item without asking for or reporting activation.
    private void pickWithoutActivating(NavigationItemImpl item) {
        if (!item.isEnabled() || !isEnabled()) {
            return;
        }
        finish(item, choose(item));
    }

    // Only asks for and reports activation.
    private void activateOnly(NavigationItemImpl item) {
        if (!item.isEnabled() || !isEnabled()) {
            return;
        }
        request(ACTIVATE, indexOf(item), i -> {
            var target = itemAt(i);
            if (target != null && target.isEnabled()) {
                int index = indexOf(target);
                report(ACTIVATED, index, index);
            }
        });
    }

    // What choosing an item does: select it, toggle its expansion, or offer its children
    // in a flyout.
    private Outcome choose(NavigationItemImpl item) {
        // in the compact look an item with children opens the flyout instead of an
        // expander that is not on screen; a selectable one is still selected.
        if (compactLook() && !item.children().isEmpty()) {
            if (item.isSelectable() && item != this.selected) {
                userSelect(item);
            }
            return Outcome.MENU;
        }
        if (item.isSelectable()) {
            if (item != this.selected) {
                userSelect(item);
            }
            return Outcome.PICKED;
        }
        if (!item.children().isEmpty()) {
            userExpand(item, !item.isExpanded());
            return Outcome.EXPANDED;
        }
        // An item with neither a page to select nor children still counts as picked, so it closes
        // the open pane like any other choice.
        return Outcome.PICKED; // nothing to select or expand
    }

    private void finish(NavigationItemImpl item, Outcome outcome) {
        if (outcome == Outcome.MENU) {
            openMenu(item);
        } else if (outcome == Outcome.PICKED && this.paneOpen) {
            setExpanded(false);
        }
    }

    // user selection and expansion go through request(), so handlers may change or
    // refuse them. Deselection arrives as -1.
    private void userSelect(NavigationItemImpl item) {
        request(SELECT, indexOf(item), i -> {
            // A handler may answer -1 to turn the request into a deselection; null, or an index
            // that is out of range or disabled, does nothing.
            if (i != null && i == -1) {
                applySelection(null);
                return;
            }
            var target = itemAt(i);
            if (target != null && target.isEnabled()) {
                applySelection(target);
            }
        });
    }

    private void userExpand(NavigationItemImpl item, boolean expanded) {
        request(EXPAND_ITEM, new Expansion(item, expanded), e -> {
            // The expansion is applied only to an item still in this view; a handler may return
            // another item or one that has since been removed.
            if (e != null && e.item() instanceof NavigationItemImpl target && target.view() == this) {
                target.setExpanded(e.expanded());
            }
        });
    }

    // WORK WITH THE COMPACT MENU

    // The compact look's flyout: a menu of the item's children, opened beside the pane at
    // the row.
    private void openMenu(NavigationItemImpl item) {
        closeMenu();
        var row = this.rows.get(item);
        // The flyout needs both a row to anchor to and a root to open on; without either nothing
        // opens.
        var root = row == null || item.children().isEmpty() ? null : hostRoot();
        if (root == null) {
            return;
        }
        var built = this.ui.menu();
        fill(built, item);
        this.menu = built;
        // The flyout opens at the pane's trailing edge, its right side or its left in RTL, level
        // with the item's row.
        built.openAt(isRightToLeft() ? this.pane.bounds().x() : this.pane.bounds().right(), row.bounds().y());
    }

    // One level per group: an item with children of its own becomes a submenu, so the
    // flyout reaches as deep as the tree does.
    private void fill(Menu target, NavigationItemImpl parent) {
        for (var child : parent.children()) {
            // Leaf children become menu items; a child with its own children becomes a submenu,
            // recursing as deep as the tree goes.
            if (child.children().isEmpty()) {
                var entry = this.ui.menuItem(child.text())
                    .setAction(() -> menuPicked(child))
                    .setEnabled(child.isEnabled());
                target.addItem(entry);
            } else {
                var inner = this.ui.menu();
                fill(inner, child);
                var entry = this.ui.submenuItem(child.text()).setMenu(inner).setEnabled(child.isEnabled());
                target.addItem(entry);
            }
        }
    }

    // ignore items that left the view while the menu was open.
    private void menuPicked(NavigationItemImpl child) {
        // A menu action can run after the item was removed; it is then ignored.
        if (child.view() == this) {
            pick(child);
        }
    }

    private void closeMenu() {
        if (this.menu != null) {
            // The field is cleared before close() so that a close that calls back in here sees no
            // menu and does not close it twice.
            var open = this.menu;
            this.menu = null;
            open.close();
        }
    }

    // WORK WITH DISPLAY MODES

    @Override public NavigationView.DisplayMode displayMode() {
        return this.displayMode;
    }

    @Override public NavigationView setDisplayMode(DisplayMode mode) {
        this.displayMode = Objects.requireNonNull(mode, "mode");
        // A fixed mode is applied at once; AUTO waits for arrange, which knows the width.
        if (mode != DisplayMode.AUTO && mode != this.shownMode) {
            applyShownMode(mode);
        }
        invalidateLayout();
        return this;
    }

    @Override public DisplayMode shownMode() {
        return this.shownMode;
    }

    @Override public float compactBelow() {
        return this.compactBelow;
    }

    @Override public float minimalBelow() {
        return this.minimalBelow;
    }

    @Override public NavigationView setAutoWidths(float compactBelow, float minimalBelow) {
        // The negated comparisons also reject NaN, which fails every >= test; minimalBelow may
        // equal compactBelow, which leaves no width where AUTO picks COMPACT.
        if (!(compactBelow >= 0.0f) || !(minimalBelow >= 0.0f) || Float.isInfinite(compactBelow)
            || Float.isInfinite(minimalBelow) || minimalBelow > compactBelow) {
            throw new IllegalArgumentException(
                "Auto widths must be finite, not negative, and the minimal one no greater than the compact one: "
                    + compactBelow + ", " + minimalBelow);
        }
        this.compactBelow = compactBelow;
        this.minimalBelow = minimalBelow;
        invalidateLayout();
        return this;
    }

    // the widest look that fits the given width — what AUTO shows.
    private DisplayMode autoMode(float width) {
        // Widths are compared with >=, so a width exactly at compactBelow is still expanded, and
        // exactly at minimalBelow still compact; with the defaults 400 and 240, a width of 300
        // gives COMPACT.
        if (width >= this.compactBelow) {
            return DisplayMode.EXPANDED;
        }
        return width >= this.minimalBelow ? DisplayMode.COMPACT : DisplayMode.MINIMAL;
    }

    private void applyShownMode(DisplayMode mode) {
        // a flyout anchored to the old look no longer fits
        closeMenu();
        // Changing look collapses the pane before shownMode changes, so paneClosed restores the
        // pane under the old look.
        setExpanded(false);
        this.shownMode = mode;
        syncLook();
    }

    // WORK WITH THE PANE OPEN

    @Override public boolean isExpanded() {
        return this.paneOpen;
    }

    @Override public NavigationView setExpanded(boolean expanded) {
        if (expanded) {
            openPane();
        } else if (this.overlay != null) {
            // Closing only asks the overlay; the pane is put back by the CLOSED handler, so
            // setExpanded(false) without an overlay does nothing.
            this.overlay.close(); // paneClosed puts the pane back
        }
        return this;
    }

    // the expanded look already shows the whole pane; the overlay also needs a root.
    private boolean canOpenPane() {
        // Opening is refused while already open and in the expanded look, which already shows the
        // whole pane.
        return !this.paneOpen
            && this.shownMode != DisplayMode.EXPANDED
            && isEnabled()
            && isVisible()
            && isAttached()
            && hostRoot() != null;
    }

    private void openPane() {
        if (!canOpenPane()) {
            return;
        }
        closeMenu();

        var root = hostRoot(); // canOpenPane checked it
        // The pane is taken out of the view before it is handed to the popup layer, since a node
        // has one parent; paneClosed reinserts it at index 0 so it stays before the toggle and
        // content.
        removeChild(this.pane);
        this.paneOpen = true;
        syncLook();

        // clipped while it slides in, so it stays inside the view's area.
        var area = overlayArea();
        // The overlay covers only the pane's area, clamped to the view's width, so a pane wider
        // than the view never spills past it.
        this.overlay = root.popupIn(this.pane, area, true);
        this.overlay.onEvent(Overlay.CLOSED, event -> paneClosed());
        // With no animation time or a zero-width area there is nothing to slide, so the overlay
        // opens at rest and is never clipped.
        if (this.animationMillis > 0L && area.width() > 0.0f) {
            root.setPopupClipped(this.overlay, true);
            this.paneSlide.move(motionAnimator(), this.animationMillis,
                // starts off by its width on the leading side, at rest at zero
                isRightToLeft() ? area.width() : -area.width(), 0.0f);
        }
        root.layout();

        report(EXPANDED, true, false);
    }

    private void paneClosed() {
        // Stopping the motion first keeps a late frame from moving a pane that is already back in
        // place; the offset is then reset to zero by hand.
        this.paneSlide.stop();
        this.pane.slideTo(0.0f);
        this.overlay = null;
        this.paneOpen = false;
        // Index 0 restores the pane's original place ahead of the bar toggle and any content,
        // matching the order the constructor added them in.
        insertChild(0, this.pane);
        syncLook();
        report(EXPANDED, false, true);
    }

    private void slid(float offset) {
        this.pane.slideTo(offset);
        var open = this.overlay;
        var root = hostRoot();
        // Clipping is lifted only once the motion has stopped at zero with the overlay still open,
        // so a slide interrupted by a close does not touch an overlay that is gone.
        if (offset == 0.0f && !this.paneSlide.isMoving() && open != null && open.isOpen() && root != null) {
            root.setPopupClipped(open, false); // at rest: no longer clipped
        }
    }

    // The pane's area — where the overlay rides while open.
    private Rect overlayArea() {
        Rect bounds = bounds();
        return flow(new Rect(bounds.x(), bounds.y(), Math.min(this.paneWidth, bounds.width()), bounds.height()));
    }

    // internal -------------------------------------------------------------------------------

    // the toggle asks through request() like other user changes.
    void userToggle() {
        boolean open = !this.paneOpen;
        // Closing is always allowed while enabled; opening first checks that it could succeed, so
        // no EXPAND request is made that would fail.
        if (!isEnabled() || (open && !canOpenPane())) {
            return;
        }
        request(EXPAND, open, o -> {
            // A null answer from a handler cancels the change.
            if (o != null) {
                setExpanded(o);
            }
        });
    }

    // WORK WITH THE PANE

    @Override public float paneWidth() {
        return this.paneWidth;
    }

    @Override public NavigationView setPaneWidth(float width) {
        // Written as !(width >= 0) so NaN is refused along with negatives.
        if (!(width >= 0.0f) || Float.isInfinite(width)) {
            throw new IllegalArgumentException("Pane width must be finite and not negative: " + width);
        }
        this.paneWidth = width;
        invalidateLayout();
        return this;
    }

    @Override public boolean isToggleShown() {
        return this.toggleShown;
    }

    @Override public NavigationView setToggleShown(boolean shown) {
        this.toggleShown = shown;
        syncLook();
        return this;
    }

    // WORK WITH THE CONTENTS

    @Override public Text title() {
        return this.title;
    }

    @Override public NavigationView setTitle(Text title) {
        this.title = Objects.requireNonNull(title, "title");
        this.pane.relayout();
        invalidateLayout();
        return this;
    }

    @Override public Optional<Component<?>> paneHeader() {
        return Optional.ofNullable(this.paneHeader);
    }

    @Override public NavigationView setPaneHeader(Component<?> header) {
        if (header != this.paneHeader) {
            if (header != null) {
                checkFree(header);
            }
            this.paneHeader = header;
            this.pane.syncExtras();
        }
        return this;
    }

    @Override public Optional<Component<?>> paneFooter() {
        return Optional.ofNullable(this.paneFooter);
    }

    @Override public NavigationView setPaneFooter(Component<?> footer) {
        if (footer != this.paneFooter) {
            if (footer != null) {
                checkFree(footer);
            }
            this.paneFooter = footer;
            this.pane.syncExtras();
        }
        return this;
    }

    @Override public Optional<Component<?>> content() {
        return Optional.ofNullable(this.content);
    }

    @Override public NavigationView setContent(Component<?> content) {
        if (content != this.content) {
            if (content != null) {
                checkFree(content);
            }
            this.content = content;
            showPage();
        }
        return this;
    }

    // OVERRIDES

    @Override protected Set<String> requiredStyleKeys() {
        return REQUIRED;
    }

    @Override protected void onApplyTheme(Theme theme) {
        this.panePaint = theme.paintOr("nav.pane", Paint.NONE);
        this.paneOverlayPaint = theme.paintOr("nav.pane.overlay",
            theme.paint("nav.pane").orElseGet(() -> theme.paintOr("combobox.popup", Paint.NONE)));
        this.itemHovered = theme.paintOr("nav.item.hovered", theme.paintOr("list.row.hovered", Paint.NONE));
        this.itemSelected = theme.paintOr("nav.item.selected", Paint.NONE);
        this.indicator = theme.paintOr("nav.indicator", Paint.NONE);
        this.separatorPaint = theme.paintOr("nav.separator", theme.paintOr("separator", Paint.NONE));
        this.togglePaint = theme.paintOr("nav.toggle", Paint.NONE);
        this.toggleHoveredPaint = theme.paintOr("nav.toggle.hovered", this.itemHovered);
        this.focusRing = theme.paintOr("nav.focus", theme.paintOr("button.focus", Paint.NONE));
        this.itemText = theme.textStyleOr("nav.item.text", TextStyle.DEFAULT);
        this.itemTextSelected = theme.textStyleOr("nav.item.text.selected", this.itemText);
        this.itemTextDisabled = theme.textStyleOr("nav.item.text.disabled",
            theme.textStyleOr("textbox.text.disabled", this.itemText));
        this.headerText = theme.textStyleOr("nav.header.text", this.itemTextDisabled);
        this.titleText = theme.textStyleOr("nav.title.text", TextStyle.DEFAULT);
        this.itemPadding = theme.insetsOr("nav.item.padding", DEFAULT_ITEM_PADDING);
        this.panePadding = theme.insetsOr("nav.pane.padding", DEFAULT_PANE_PADDING);
        this.animationMillis = Motion.millis(theme, "nav.animation");
    }

    // the sizes the whole look is built from: the item line and the row around it.
    private void measureLines(TextMetrics metrics) {
        this.lineHeight = metrics.lineHeight(this.itemText);
        this.rowHeight = this.lineHeight + this.itemPadding.vertical();
    }

    private float compactWidth() {
        return this.rowHeight + this.panePadding.horizontal();
    }

    private float barHeight() {
        return this.rowHeight + this.panePadding.vertical();
    }

    // The width the look gives the pane: the set one, the icon column, or nothing — the
    // minimal look draws no pane, the bar standing in for it.
    private float paneSide() {
        return switch (this.shownMode) {
            // AUTO is never the shown mode after arrange resolves it, but it falls back to the set
            // pane width so the switch stays total.
            case EXPANDED, AUTO -> this.paneWidth;
            case COMPACT -> compactWidth();
            case MINIMAL -> 0.0f;
        };
    }

    // layout/paint -----------------------------------------------------------------------------

    @Override protected Size measure(MeasureContext context, float availableWidth, float availableHeight) {
        var metrics = context.text();
        measureLines(metrics);

        boolean minimal = this.shownMode == DisplayMode.MINIMAL;
        float side = paneSide();
        float top = minimal ? barHeight() : 0.0f;

        // an open pane is measured by the overlay, not here.
        var paneSize = Size.ZERO;
        if (!this.paneOpen) {
            paneSize = context.measure(this.pane, side, availableHeight);
        }
        context.measure(this.barToggle, this.rowHeight, this.rowHeight);
        this.barTitleWhole = minimal ? TextLine.of(this.title, this.titleText, metrics) : TextLine.EMPTY;

        var contentSize = Size.ZERO;
        if (this.shown != null) {
            // Content gets what is left beside the pane or under the bar, never a negative size.
            contentSize = context.measure(this.shown, Math.max(0.0f, availableWidth - side), Math.max(0.0f, availableHeight - top));
        }
        if (minimal) {
            // a one-row bar above the content
            float bar = this.panePadding.horizontal()
                + (this.toggleShown ? this.rowHeight + GAP : 0.0f)
                + this.barTitleWhole.width();
            // The bar's width is padding, the toggle with its gap when shown, and the whole title,
            // e.g. 4 + (22 + 4) + 80 = 110; the view is at least that wide or as wide as the
            // content below it.
            return new Size(Math.max(bar, contentSize.width()), top + contentSize.height());
        }
        // Height is the taller of pane and content, as they sit side by side; width adds them.
        return new Size(side + contentSize.width(), Math.max(paneSize.height(), contentSize.height()));
    }

    @Override protected void arrange(ArrangeContext context, Rect bounds) {
        // AUTO picks the look from the width it is given.
        if (this.displayMode == DisplayMode.AUTO) {
            var mode = autoMode(bounds.width());
            if (mode != this.shownMode) {
                // Switching look during arrange also closes any flyout and the overlay, since
                // applyShownMode collapses the pane before the new look is synced.
                applyShownMode(mode);
                // the bar title was measured for the previous look
                this.barTitleWhole = this.shownMode == DisplayMode.MINIMAL
                    ? TextLine.of(this.title, this.titleText, context.text()) : TextLine.EMPTY;
            }
        }

        boolean minimal = this.shownMode == DisplayMode.MINIMAL;
        float side = Math.min(paneSide(), bounds.width());
        float top = minimal ? Math.min(barHeight(), bounds.height()) : 0.0f;

        // an open pane is arranged by the overlay.
        if (!this.paneOpen) {
            // The pane takes the full width of the look's side, clamped to the bounds so a narrow
            // view never gives it more than it has.
            var paneRect = new Rect(bounds.x(), bounds.y(), side, bounds.height());
            context.measure(this.pane, paneRect.width(), paneRect.height());
            context.arrange(this.pane, paneRect);
        }

        var padding = this.panePadding;
        context.measure(this.barToggle, this.rowHeight, this.rowHeight);
        context.arrange(this.barToggle,
            new Rect(bounds.x() + padding.left(), bounds.y() + padding.top(), this.rowHeight, this.rowHeight));

        this.barRect = new Rect(bounds.x(), bounds.y(), bounds.width(), top);
        // Without the toggle the title starts at the rows' own inset so it lines up with the item
        // text.
        float titleLeft = bounds.x() + padding.left() + (this.toggleShown ? this.rowHeight + GAP : this.itemPadding.left());
        this.barTitle = this.barTitleWhole.ellipsize(Math.max(0.0f, bounds.right() - padding.right() - titleLeft),
            this.titleText, context.text());
        this.barTitleX = titleLeft;
        // The title is centred vertically in the bar's one row.
        this.barTitleY = bounds.y() + padding.top() + (this.rowHeight - this.barTitle.height()) * 0.5f;

        if (this.shown != null) {
            var area = minimal
                ? new Rect(bounds.x(), bounds.y() + top, bounds.width(), Math.max(0.0f, bounds.height() - top))
                : new Rect(bounds.x() + side, bounds.y(), Math.max(0.0f, bounds.width() - side), bounds.height());
            context.measure(this.shown, area.width(), area.height());
            context.arrange(this.shown, area);
        }

        // keep an open overlay over the pane's current area.
        if (this.overlay != null && hostRoot() != null) {
            hostRoot().setPopupArea(this.overlay, overlayArea());
        }
    }

    @Override protected void paint(Painter painter, Rect bounds) {
        // the pane paints itself and its rows; the view paints only the minimal bar.
        if (this.shownMode == DisplayMode.MINIMAL) {
            this.panePaint.paint(painter, this.barRect);
            this.barTitle.draw(painter, isRightToLeft()
                ? Flow.mirrorX(this.barTitleX, bounds) - this.barTitle.width()
                : this.barTitleX, this.barTitleY);
        }
    }

    @Override protected void onDisabled() {
        closeMenu();
        setExpanded(false);
    }

    // input ------------------------------------------------------------------------------------

    @Override protected void onFocusGained(FocusEvent event) {
        // the cursor starts on the shown selection, or else the first stop
        var stops = cursorStops();
        // A cursor still on a showing, enabled item is kept; otherwise it starts on the shown
        // selection, or the first stop, or null when there are none.
        if (!stops.contains(this.cursor)) {
            var selection = shownSelection();
            this.cursor = stops.contains(selection) ? selection
                : stops.isEmpty() ? null : stops.getFirst();
        }
    }

    @Override protected void onKey(KeyEvent event) {
        // Only keys aimed at the view itself count; PRESS and repeats both move the cursor, while
        // activation below takes only the first press.
        if (event.target() != this || !event.action().isDown()) {
            return;
        }
        // Flow.key swaps left and right in RTL, so LEFT always means toward the parent.
        var key = Flow.key(event.key(), isRightToLeft());
        boolean press = event.action() == KeyAction.PRESS;
        switch (key) {
            case UP, DOWN, HOME, END -> {
                moveCursor(key);
                event.consume();
            }
            case LEFT -> {
                // collapses an expanded item, otherwise moves to its parent; the compact
                // look has no tree to walk.
                if (this.cursor != null && isShowing(this.cursor) && !compactLook()) {
                    if (!this.cursor.children().isEmpty() && this.cursor.isExpanded()) {
                        userExpand(this.cursor, false);
                    } else if (this.cursor.owner() instanceof NavigationItemImpl parent && isShowing(parent)) {
                        this.cursor = parent;
                        scrollTo(parent);
                    }
                    event.consume();
                }
            }
            case RIGHT -> {
                if (this.cursor != null && !this.cursor.children().isEmpty() && isShowing(this.cursor)) {
                    if (compactLook()) {
                        openMenu(this.cursor);
                    } else if (!this.cursor.isExpanded()) {
                        userExpand(this.cursor, true);
                    }
                    event.consume();
                }
            }
            default -> {
                if (press && (key.isEnter() || key == Key.SPACE)) {
                    // A cursor that is no longer a stop (hidden or disabled) is not picked; in the
                    // minimal look with the pane closed, Enter opens it instead.
                    if (this.cursor != null && cursorStops().contains(this.cursor)) {
                        pick(this.cursor);
                    } else if (this.shownMode == DisplayMode.MINIMAL && !this.paneOpen) {
                        userToggle();
                    }
                    event.consume();
                }
            }
        }
    }

    private void moveCursor(Key key) {
        var stops = cursorStops();
        if (stops.isEmpty()) {
            return;
        }
        int at = stops.indexOf(this.cursor);
        var next = switch (key) {
            // Moves stop at the ends rather than wrapping; with no cursor among the stops UP
            // starts from the last and DOWN from the first.
            case UP -> at < 0 ? stops.getLast() : stops.get(Math.max(0, at - 1));
            case HOME -> stops.getFirst();
            case END -> stops.getLast();
            default -> at < 0 ? stops.getFirst() : stops.get(Math.min(stops.size() - 1, at + 1));
        };
        this.cursor = next;
        scrollTo(next);
    }

    // Only rows in the scrolled item list can be scrolled to; footer rows are always in
    // view.
    private void scrollTo(NavigationItemImpl item) {
        var row = this.rows.get(item);
        // Only rows held by the scrolled stack can be scrolled to; footer rows sit outside the
        // scroller.
        if (row != null && row.parent().orElse(null) == this.pane.items) {
            this.pane.scroll.scrollToVisible(row);
        }
    }

    // Presses in the open overlay pane bring the focus back to the view.
    private void refocus() {
        if (isEnabled()) {
            requestFocus();
        }
    }

    // A row click: the expander area toggles expansion, anything else picks the item.
    private void rowClicked(Row row, PointerButtonEvent event) {
        // Headers, separators and disabled items take no clicks and leave the event unconsumed.
        if (!(row.entry instanceof NavigationItemImpl item) || !item.isEnabled() || !isEnabled()) {
            return;
        }
        event.consume();
        // A click moves the keyboard cursor to the row, so arrows continue from where the pointer
        // chose.
        this.cursor = item;
        // an RTL row puts the expander on the left; the coordinate is compared in the
        // layout frame, so fold it before the test.
        float arrowZone = row.bounds().right() - this.itemPadding.right() - 7.0f - GAP;
        // Comparing in the layout frame keeps one threshold for both directions; in RTL the press
        // is mirrored across the row before the test rather than mirroring the zone.
        float pressed = isRightToLeft() ? Flow.mirrorX(event.x(), row.bounds()) : event.x();
        if (!compactLook() && !item.children().isEmpty() && pressed >= arrowZone) {
            userExpand(item, !item.isExpanded());
        } else if (this.activateOnClick) {
            pick(item);
        } else if (event.clicks() >= 2) {
            // without activate-on-click, a double click activates
            activateOnly(item);
        } else {
            pickWithoutActivating(item);
        }
    }

    @Override protected Object snapshotState() {
        return new State(selectedIndex(), this.shownMode, this.paneOpen);
    }

    public NavigationItem cursorItem() {
        return this.cursor;
    }

    // pieces -----------------------------------------------------------------------------------

    // what choosing an item did: selected it, toggled its expansion, or needs the flyout.
    private enum Outcome {PICKED, EXPANDED, MENU}

    /**
     * The navigation pane: the toggle and title row, the optional header, the scrolled
     * items, the footer items and the optional footer.
     */
    private final class Pane extends BuiltInComposite<Pane> {

        private final Toggle toggle;
        private final ScrollPanel scroll;
        private final StackPanel items;
        private final StackPanel footer;

        private Component<?> headerShown;
        private Component<?> footerShown;

        // the title row's parts, fitted to the pane's width.
        private TextLine titleWhole;
        private TextLine titleLine;
        private float topHeight;
        private float titleX;
        private float titleY;

        // Moves the pane sideways by an offset, without a new layout.
        void slideTo(float offset) {
            setOffset(offset, 0.0f);
        }

        Pane(ComponentFactoryImpl ui) {
            super(ui);
            this.toggle = new Toggle(ui);

            this.items = ui.stackPanel();
            this.items.setAlignment(HorizontalAlignment.STRETCH, VerticalAlignment.TOP);

            this.scroll = ui.scrollPanel().add(this.items);
            // the view holds the focus; its cursor moves over the rows.
            this.scroll.setFocusable(false);
            this.scroll.setAnchor(Anchor.FILL);

            this.footer = ui.stackPanel();
            this.footer.setAlignment(HorizontalAlignment.STRETCH, VerticalAlignment.TOP);

            this.titleWhole = TextLine.EMPTY;
            this.titleLine = TextLine.EMPTY;

            addChild(this.toggle);
            addChild(this.scroll);
            addChild(this.footer);
            setAnchor(Anchor.FILL);
        }

        void relayout() {
            invalidateLayout();
        }

        void syncExtras() {
            // The header and footer are left out in the compact look, where the pane is one icon
            // wide.
            boolean show = !compactLook(); // header and footer hide in the compact look
            var header = show ? paneHeader : null;
            if (header != this.headerShown) {
                if (this.headerShown != null) {
                    removeChild(this.headerShown);
                }
                this.headerShown = header;
                // above the scroller
                if (header != null) {
                    // Index 1 puts the header after the toggle and before the scroller.
                    insertContent(1, header);
                }
            }

            var foot = show ? paneFooter : null;
            if (foot != this.footerShown) {
                if (this.footerShown != null) {
                    removeChild(this.footerShown);
                }
                this.footerShown = foot;
                if (foot != null) {
                    addContent(foot); // below the footer items
                }
            }
            invalidateLayout();
        }

        @Override protected Size measure(MeasureContext context, float availableWidth, float availableHeight) {
            var view = NavigationViewImpl.this;
            view.measureLines(context.text());
            var padding = view.panePadding;
            float inner = Math.max(0.0f, availableWidth - padding.horizontal());

            // the title shows outside the compact look; the top row is there if the toggle
            // or the title is.
            boolean full = !view.compactLook();
            this.titleWhole = full ? TextLine.of(view.title, view.titleText, context.text()) : TextLine.EMPTY;
            // The top row takes a full row height if either the toggle or the title is there, and
            // none if both are absent.
            this.topHeight = this.toggle.isVisible() || !this.titleWhole.isEmpty() ? view.rowHeight : 0.0f;
            context.measure(this.toggle, view.rowHeight, view.rowHeight);

            // the parts stacked at their own heights.
            float height = padding.vertical() + this.topHeight;
            float width = 0.0f;
            for (var part : new Component<?>[] {this.headerShown, this.scroll, this.footer, this.footerShown}) {
                if (part != null) {
                    // Parts are measured at unbounded height to learn their natural heights;
                    // arrange then gives the scroller only what is left.
                    var size = context.measure(part, inner, Float.POSITIVE_INFINITY);
                    height += size.height();
                    width = Math.max(width, size.width());
                }
            }
            // the offered width when there is one, the widest part's otherwise.
            return new Size(Float.isInfinite(availableWidth) ? width + padding.horizontal() : availableWidth, height);
        }

        @Override protected void arrange(ArrangeContext context, Rect bounds) {
            var view = NavigationViewImpl.this;
            var padding = view.panePadding;
            float x = bounds.x() + padding.left();
            float width = Math.max(0.0f, bounds.width() - padding.horizontal());
            float bottom = bounds.bottom() - padding.bottom();
            float y = bounds.y() + padding.top();

            context.arrange(this.toggle, new Rect(x, y, view.rowHeight, view.rowHeight));
            // the title after the toggle, or at the rows' own inset without one.
            this.titleX = this.toggle.isVisible() ? x + view.rowHeight + GAP : x + view.itemPadding.left();
            this.titleLine = this.titleWhole.ellipsize(Math.max(0.0f, bounds.right() - padding.right() - this.titleX), view.titleText, context.text());
            this.titleY = y + (this.topHeight - this.titleLine.height()) * 0.5f;
            y += this.topHeight;

            // The header and footers at their measured heights, the scroller taking the
            // band left between them.
            if (this.headerShown != null) {
                float height = context.outerSize(this.headerShown).height();
                context.arrange(this.headerShown, new Rect(x, y, width, height));
                y += height;
            }
            float footerHeight = this.footerShown == null ? 0.0f : context.outerSize(this.footerShown).height();
            float footerItemsHeight = context.outerSize(this.footer).height();
            // The scroller gets the band between header and footers, never negative; a short pane
            // squeezes the item list first, the footers keeping their heights.
            float scrollHeight = Math.max(0.0f, bottom - y - footerItemsHeight - footerHeight);
            context.measure(this.scroll, width, scrollHeight);
            context.arrange(this.scroll, new Rect(x, y, width, scrollHeight));
            y += scrollHeight;
            context.arrange(this.footer, new Rect(x, y, width, footerItemsHeight));
            y += footerItemsHeight;
            if (this.footerShown != null) {
                context.arrange(this.footerShown, new Rect(x, y, width, footerHeight));
            }
        }

        @Override protected void paint(Painter painter, Rect bounds) {
            var view = NavigationViewImpl.this;
            (view.paneOpen ? view.paneOverlayPaint : view.panePaint).paint(painter, bounds);
            this.titleLine.draw(painter, isRightToLeft()
                ? Flow.mirrorX(this.titleX, bounds) - this.titleLine.width()
                : this.titleX, this.titleY);
        }
    }

    /**
     * The three-bar button that opens and closes the pane.
     */
    private final class Toggle extends BuiltInComponent<Toggle> implements HasCursor<Toggle> {

        // the three bars depend only on the bounds they sit in: built once per bounds and
        // kept.
        private Rect placedFor;
        private final Rect[] lines = new Rect[3];

        Toggle(ComponentFactoryImpl ui) {
            super(ui);
            setCursor(CursorKind.HAND);
        }

        @Override protected Size measure(MeasureContext context, float availableWidth, float availableHeight) {
            NavigationViewImpl.this.measureLines(context.text());
            float side = NavigationViewImpl.this.rowHeight;
            // Measuring forgets the cached bars, since a new row height can change the bounds.
            this.placedFor = null;
            return new Size(side, side);
        }

        @Override protected void paint(Painter painter, Rect bounds) {
            var view = NavigationViewImpl.this;
            (isHovered() ? view.toggleHoveredPaint : view.togglePaint).paint(painter, bounds);

            if (!bounds.equals(this.placedFor)) {
                // The glyph is a 7-by-7 square of three one-unit bars three units apart, at
                // offsets 0, 3 and 6, centred in the toggle.
                float glyphX = bounds.x() + (bounds.width() - 7.0f) * 0.5f;
                float glyphY = bounds.y() + (bounds.height() - 7.0f) * 0.5f;
                for (int i = 0; i < 3; i++) {
                    this.lines[i] = new Rect(glyphX, glyphY + i * 3, 7.0f, 1.0f);
                }
                this.placedFor = bounds;
            }
            // the glyph takes the item text's colour.
            int color = (view.isEnabled() ? view.itemText : view.itemTextDisabled).color();
            for (var line : this.lines) {
                painter.fill(line, color);
            }
        }

        @Override protected void onClick(PointerButtonEvent event) {
            if (event.button() == MouseButton.LEFT) {
                userToggle();
                event.consume();
            }
        }
    }

    /**
     * One entry's row: an item with its icon, text, badge and expander, a header, or a
     * separator. Child rows follow their parent, indented by depth.
     */
    private final class Row extends BuiltInComponent<Row> implements HasCursor<Row>, HasTooltip<Row> {

        private final NavigationEntryImpl entry;

        // the entry's nesting depth, set when the rows are rebuilt.
        private int depth;

        private final Badge badge;

        // the whole text for each state the paint can show.
        private TextLine normal;
        private TextLine selectedLine;
        private TextLine disabled;

        // the geometry for the bounds, look and direction it was placed for, with the
        // texts fitted to it.
        private Rect placedFor;
        private boolean placedCompact;
        private boolean placedRightToLeft;
        private TextLine shownNormal;
        private TextLine shownSelected;
        private TextLine shownDisabled;
        private Rect iconRect;
        private Rect indicatorRect;
        private Rect badgeRect;
        private Rect lineRect;
        private float textX;
        private float textY;
        private float arrowX;
        private float arrowY;

        private final Rings.Arrow arrow = new Rings.Arrow();
        private final Rings.Ring ring = new Rings.Ring();

        Row(ComponentFactoryImpl ui, NavigationEntryImpl entry) {
            super(ui);
            this.entry = entry;
            this.badge = new Badge();
            this.normal = TextLine.EMPTY;
            this.selectedLine = TextLine.EMPTY;
            this.disabled = TextLine.EMPTY;
            this.shownNormal = TextLine.EMPTY;
            this.shownSelected = TextLine.EMPTY;
            this.shownDisabled = TextLine.EMPTY;
            this.iconRect = Rect.ZERO;
            this.indicatorRect = Rect.ZERO;
            this.badgeRect = Rect.ZERO;
            this.lineRect = Rect.ZERO;

            setAlignment(HorizontalAlignment.STRETCH, VerticalAlignment.TOP);
        }

        // Brings the cursor and tooltip over from the entry.
        void sync() {
            if (this.entry instanceof NavigationItemImpl item) {
                setCursor(item.isEnabled() ? CursorKind.HAND : null);

                // in the compact look, an item without its own tooltip shows its text as
                // one.
                var own = item.tooltip().orElse(null);
                // In the compact look the text is hidden, so an item without a tooltip of its own
                // shows its text as one; outside it such an item has no tooltip.
                var tooltip = own == null && compactLook() ? Tooltip.text(item.text()) : own;
                if (tooltip == null) {
                    clearTooltip();
                } else {
                    setTooltip(tooltip);
                }
            }
            invalidateLayout();
        }

        @Override protected void onApplyTheme(Theme theme) {
            this.badge.applyTheme(theme);
        }

        @Override protected Size measure(MeasureContext context, float availableWidth, float availableHeight) {
            var view = NavigationViewImpl.this;
            var metrics = context.text();
            view.measureLines(metrics);
            // Texts are remeasured, so the fitted texts from the last place() no longer apply.
            this.placedFor = null;

            var padding = view.itemPadding;

            // a separator: its line with the space above and below it
            if (this.entry instanceof NavigationSeparatorImpl) {
                // A separator's 9 units are its 1-unit line with SEPARATOR_SPACE, 4, above and
                // below it.
                return new Size(padding.horizontal(), 9.0f);
            }

            if (this.entry instanceof NavigationHeaderImpl header) {
                this.normal = TextLine.of(header.text(), view.headerText, metrics);
                return new Size(padding.horizontal() + this.normal.width(), view.rowHeight);
            }

            var item = (NavigationItemImpl) this.entry;
            this.normal = TextLine.of(item.text(), view.itemText, metrics);
            this.selectedLine = TextLine.of(item.text(), view.itemTextSelected, metrics);
            this.disabled = TextLine.of(item.text(), view.itemTextDisabled, metrics);
            this.badge.setCount(item.badge());
            this.badge.measure(metrics);

            // the compact look's column: a square for the icon.
            if (view.compactLook()) {
                return new Size(view.rowHeight, view.rowHeight);
            }

            // Width: padding, one line-plus-gap indent per depth, the icon and its gap, then the
            // widest of the three texts, so switching state never changes the width; e.g. 10 + 1 ×
            // (14 + 4) + 14 + 4 + 60 = 106.
            float width = padding.horizontal()
                + this.depth * (view.lineHeight + GAP)
                + view.lineHeight + GAP
                + Math.max(this.normal.width(), Math.max(this.selectedLine.width(), this.disabled.width()));
            if (this.badge.isShown()) {
                width += GAP + this.badge.width();
            }
            if (!item.children().isEmpty()) {
                width += GAP + 7.0f;
            }
            return new Size(width, view.rowHeight);
        }

        // The geometry for one set of bounds, one look and one direction.
        private void place(Rect bounds, boolean compact) {
            var view = NavigationViewImpl.this;
            var padding = view.itemPadding;
            float line = view.lineHeight;
            this.placedFor = bounds;
            this.placedCompact = compact;
            this.placedRightToLeft = isRightToLeft();
            // the selection indicator at the row's leading edge.
            this.indicatorRect = flow(new Rect(bounds.x(), bounds.y(), 3.0f, bounds.height()));

            if (this.entry instanceof NavigationSeparatorImpl) {
                // In the compact look the separator runs nearly the whole column, inset by half a
                // gap each side.
                float inset = compact ? GAP * 0.5f : padding.left();
                this.lineRect = flow(new Rect(bounds.x() + inset, bounds.y() + SEPARATOR_SPACE,
                    Math.max(0.0f, bounds.width() - inset * 2.0f), 1.0f));
                return;
            }

            var metrics = environment().text();

            if (this.entry instanceof NavigationHeaderImpl) {
                this.textX = bounds.x() + padding.left();
                this.textY = bounds.y() + (bounds.height() - this.normal.height()) * 0.5f;
                this.shownNormal = this.normal.ellipsize(Math.max(0.0f, bounds.right() - padding.right() - this.textX),
                    view.headerText, metrics);
                return;
            }

            var item = (NavigationItemImpl) this.entry;

            // compact: the icon centred in the square, the badge on its corner.
            if (compact) {
                this.iconRect = flow(fitIcon(item,
                    bounds.x() + (bounds.width() - line) * 0.5f,
                    bounds.y() + (bounds.height() - line) * 0.5f, line));
                // In the compact look the badge sits on the square's bottom-right corner.
                this.badgeRect = flow(this.badge.cornerAt(bounds.right(), bounds.bottom()));
                return;
            }

            float left = bounds.x() + padding.left() + this.depth * (line + GAP);
            this.iconRect = flow(fitIcon(item, left, bounds.y() + (bounds.height() - line) * 0.5f, line));

            // The row's end: the expander arrow last, the badge before it, the text taking
            // whatever room is left.
            float right = bounds.right() - padding.right();
            if (!item.children().isEmpty()) {
                this.arrowX = right - 7.0f;
                this.arrowY = bounds.y() + (bounds.height() - 4.0f) * 0.5f;
                right = this.arrowX - GAP;
            } else {
                // Without children the arrow has no place; its x is parked at the row's end and it
                // is not drawn.
                this.arrowX = bounds.right();
            }
            if (this.badge.isShown()) {
                var badgeRect = new Rect(right - this.badge.width(),
                    bounds.y() + (bounds.height() - this.badge.height()) * 0.5f,
                    this.badge.width(), this.badge.height());
                this.badgeRect = flow(badgeRect);
                right = badgeRect.x() - GAP;
            }
            // in RTL the arrow moves to the mirrored end of the row.
            if (this.placedRightToLeft && !item.children().isEmpty()) {
                // In RTL the arrow's left edge is mirrored and then moved back its width, so its
                // 7-unit glyph occupies the mirrored span.
                this.arrowX = Flow.mirrorX(this.arrowX, bounds) - 7.0f;
            }

            this.textX = left + line + GAP;
            this.textY = bounds.y() + (bounds.height() - this.normal.height()) * 0.5f;

            // each state's text cut off where the room ends.
            float room = Math.max(0.0f, right - this.textX);
            this.shownNormal = this.normal.ellipsize(room, view.itemText, metrics);
            this.shownSelected = this.selectedLine.ellipsize(room, view.itemTextSelected, metrics);
            this.shownDisabled = this.disabled.ellipsize(room, view.itemTextDisabled, metrics);
        }

        // Centres the icon in a line-sized square, scaled down to fit and never up,
        // keeping its aspect.
        private static Rect fitIcon(NavigationItemImpl item, float x, float y, float line) {
            float width = item.iconWidth();
            float height = item.iconHeight();
            // The scale is capped at 1: a 32 by 16 icon in a 16 line is halved to 16 by 8, while
            // an 8 by 8 one stays 8 by 8, both centred.
            float scale = Math.min(1.0f, Math.min(width > line ? line / width : 1.0f,
                height > line ? line / height : 1.0f));
            float drawnWidth = width * scale;
            float drawnHeight = height * scale;
            return new Rect(x + (line - drawnWidth) * 0.5f, y + (line - drawnHeight) * 0.5f,
                drawnWidth, drawnHeight);
        }

        @Override protected void paint(Painter painter, Rect bounds) {
            var view = NavigationViewImpl.this;
            boolean compact = view.compactLook();

            // Geometry is cached per bounds, look and direction; any of the three changing
            // invalidates it, so a toggle between compact and expanded or a direction flip
            // repaints with fresh rects even when the bounds stay the same.
            if (!bounds.equals(this.placedFor) || compact != this.placedCompact
                || isRightToLeft() != this.placedRightToLeft) {
                place(bounds, compact);
            }

            if (this.entry instanceof NavigationSeparatorImpl) {
                view.separatorPaint.paint(painter, this.lineRect);
                return;
            }
            if (this.entry instanceof NavigationHeaderImpl) {
                // a header gets no highlight: it cannot be chosen
                this.shownNormal.draw(painter, textAt(this.shownNormal, bounds), this.textY);
                return;
            }

            var item = (NavigationItemImpl) this.entry;
            boolean enabled = item.isEnabled() && view.isEnabled();
            // Compared with the shown selection, so a collapsed parent of the selected item
            // carries the highlight.
            boolean isSelected = view.shownSelection() == item;

            // the selection highlight wins over the hover.
            if (isSelected) {
                view.itemSelected.paint(painter, bounds);
                view.indicator.paint(painter, this.indicatorRect);
            } else if (enabled && isHovered()) {
                view.itemHovered.paint(painter, bounds);
            }

            // untinted when enabled, greyed when not.
            int tint = enabled ? WHITE : DISABLED_ICON_TINT;
            if (item.visual() != null) {
                painter.visual(item.visual(), this.iconRect, tint);
            } else if (item.sprite() != null) {
                painter.sprite(item.sprite(), this.iconRect, tint);
            }

            // the compact look shows only the icon and the badge on its corner.
            if (!compact) {
                // The selected text style shows only for an enabled item; a disabled selected one
                // uses the disabled text.
                var text = isSelected && enabled ? this.shownSelected : (enabled ? this.shownNormal : this.shownDisabled);
                text.draw(painter, textAt(text, bounds), this.textY);
                if (!item.children().isEmpty()) {
                    // the arrow takes the text's colour
                    int color = (enabled ? view.itemText : view.itemTextDisabled).color();
                    if (item.isExpanded()) {
                        this.arrow.up(painter, color, this.arrowX, this.arrowY);
                    } else {
                        this.arrow.down(painter, color, this.arrowX, this.arrowY);
                    }
                }
            }
            this.badge.paint(painter, this.badgeRect);

            // the cursor row is ringed only while focus is shown
            if (view.isFocusVisible() && view.cursor == item) {
                this.ring.paint(painter, view.focusRing, bounds);
            }
        }

        // In RTL the text is mirrored to the other end of the row.
        private float textAt(TextLine text, Rect bounds) {
            return this.placedRightToLeft ? Flow.mirrorX(this.textX, bounds) - text.width() : this.textX;
        }

        @Override protected void onPointerPress(PointerButtonEvent event) {
            // Rows in the open overlay take no focus of their own, so a press brings it back to
            // the view for the arrows.
            if (NavigationViewImpl.this.paneOpen && event.button() == MouseButton.LEFT) {
                NavigationViewImpl.this.refocus();
            }
        }

        @Override protected void onClick(PointerButtonEvent event) {
            if (event.button() == MouseButton.LEFT) {
                NavigationViewImpl.this.rowClicked(this, event);
            }
        }
    }
}

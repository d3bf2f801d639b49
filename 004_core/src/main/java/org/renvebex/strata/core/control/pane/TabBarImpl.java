package org.renvebex.strata.core.control.pane;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.pane.Tab;
import org.renvebex.strata.api.control.pane.TabBar;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.layout.Anchor;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.core.control.Activation;
import org.renvebex.strata.core.control.Caption;
import org.renvebex.strata.core.control.RectCache;
import org.renvebex.strata.core.layout.Flow;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.BuiltInComposite;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.node.MnemonicTarget;
import org.renvebex.strata.core.text.MnemonicLine;
import org.renvebex.strata.core.text.TextLine;

/**
 * The implementation of a {@link TabBar}: an equal-width horizontal row of {@link Tab}s, one
 * clickable {@link TabView} per tab, with at most one selected tab.
 *
 * <p>Disabled tabs stay visible but cannot be selected by the user, whether through the mouse,
 * a mnemonic, or the arrow keys.
 */
public final class TabBarImpl extends BuiltInComposite<TabBar> implements TabBar {

    /** The default tab padding. */
    public static final Insets DEFAULT_PADDING = new Insets(8.0F, 4.0F, 8.0F, 3.0F);

    /**
     * Every tab bar's theme must define both the normal and the selected tab paint.
     */
    private static final Set<String> REQUIRED = Set.of("tab.normal", "tab.selected");

    private final ComponentFactoryImpl ui;
    /**
     * Kept in display order; a view's position in this list is its tab's index, and selectedIndex
     * points into it.
     */
    private final List<TabView> views = new ArrayList<>();

    /**
     * -1 means no tab is selected, which holds whenever the bar is empty.
     */
    private int selectedIndex = -1;
    private float spacing;

    public TabBarImpl(final ComponentFactoryImpl ui) {
        super(ui);
        this.ui = ui;
    }

    public List<Tab> tabs() {
        return this.views.stream().<Tab>map(view -> view.tab).toList();
    }

    public Tab tab(final int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size - 1.
        return this.views.get(Objects.checkIndex(index, this.views.size())).tab;
    }

    public TabBar addTab(final Tab tab) {
        return this.addTab(this.views.size(), tab);
    }

    public TabBar addTab(final int index, final Tab tab) {
        // Only TabImpl can be added, because the bar wires itself into the tab through setBar and
        // is called back on model changes.
        if (!(tab instanceof TabImpl impl)) {
            throw new IllegalArgumentException(tab + " is not a Strata tab");
        }

        // The first tab into an empty bar is selected; tabs added later leave the selection alone.
        Objects.checkIndex(index, this.views.size() + 1);
        // Set before the view is built, so a tab already in another bar throws here and leaves
        // this bar unchanged.
        impl.setBar(this);
        final TabView view = new TabView(this.ui, this, impl);
        this.views.add(index, view);
        this.addChild(view);
        // An empty bar reaches this point only with selectedIndex at -1, so the first tab becomes
        // selected without a SELECTED report.
        if (this.selectedIndex < 0 && this.views.size() == 1) {
            this.selectedIndex = 0;
        } else if (this.selectedIndex >= index) {
            // The selected tab shifted one position to the right.
            this.selectedIndex++;
            // The selected tab is unchanged but its index is not, so listeners still hear about
            // it. For example, inserting at 0 while 2 is selected reports 3 with 2 as the previous
            // index.
            this.report(SELECTED, this.selectedIndex, this.selectedIndex - 1);
        }
        return this;
    }

    public TabBar removeTab(final Tab tab) {
        // Matched by identity, so an equal but distinct tab is not found and the call does
        // nothing.
        final int index = this.indexOf(tab);
        if (index < 0) {
            return this;
        }
        final TabView view = this.views.remove(index);
        this.removeChild(view);
        // Detaching lets the tab be added to another bar, and its later changes no longer call
        // back here.
        view.tab.setBar(null);

        final int previousSelected = this.selectedIndex;
        if (previousSelected == index) {
            // The selected tab was removed: select the one now at its index, or the last one.
            this.selectedIndex = Math.min(index, this.views.size() - 1);
            this.report(SELECTED, this.selectedIndex, previousSelected);
        } else if (previousSelected > index) {
            this.selectedIndex--;
            // The same tab stays selected; only its index drops by one.
            this.report(SELECTED, this.selectedIndex, previousSelected);
        }
        return this;
    }

    public TabBar removeTab(final int index) {
        return this.removeTab(this.tab(index)); // checks the index
    }

    public TabBar clearTabs() {
        if (this.views.isEmpty()) {
            return this;
        }
        // Every tab is detached before the list is cleared, so each one can join another bar.
        for (final TabView view : this.views) {
            this.removeChild(view);
            view.tab.setBar(null);
        }
        this.views.clear();
        final int previousSelected = this.selectedIndex;
        this.selectedIndex = -1;
        // Only reported when something was selected, so clearing an unselected bar fires nothing.
        if (previousSelected != -1) {
            this.report(SELECTED, -1, previousSelected);
        }
        return this;
    }

    /** Adds a new tab with the given text at the end of the bar. */
    public TabBar addTab(final Text text) {
        return this.addTab(new TabImpl(text));
    }

    private int indexOf(final Tab tab) {
        for (int i = 0; i < this.views.size(); i++) {
            if (this.views.get(i).tab == tab) {
                return i;
            }
        }
        return -1;
    }

    /** Called back from a {@link TabImpl} whose model changed; re-syncs that tab's view. */
    void tabChanged(final TabImpl tab) {
        final int index = this.indexOf(tab);
        if (index >= 0) {
            // Tabs not in this bar are ignored.
            this.views.get(index).sync();
        }
    }

    // --- selection ---

    public int selectedIndex() {
        return this.selectedIndex;
    }

    public Optional<Tab> selected() {
        return this.selectedIndex < 0 ? Optional.empty() : Optional.of(this.views.get(this.selectedIndex).tab);
    }

    @Override
    public TabBar selectItem(final Tab tab) {
        return this.select(this.indexOf(tab)); // -1 (unknown tab) selects nothing
    }

    @Override
    public TabBar select(final int index) {
        // Only -1 may fall outside the range; it clears the selection.
        if (index != -1) {
            Objects.checkIndex(index, this.views.size());
        }
        final int previous = this.selectedIndex;
        // Reselecting the current index neither reports nor fires.
        if (index == previous) {
            return this;
        }
        this.selectedIndex = index;
        this.report(SELECTED, index, previous);
        return this;
    }

    /** The shared selection path for clicks, mnemonics and arrow keys: requests the change before applying it. */
    private void userSelect(final int index) {
        if (index == this.selectedIndex) {
            return;
        }
        // The change happens only if the request is granted, and applyUserSelect checks the index
        // again at that point.
        this.request(SELECT, index, this::applyUserSelect);
    }

    /** Applies a granted selection if the index still names an enabled tab. */
    private void applyUserSelect(final Integer index) {
        // The bar may have changed, or the tab become disabled, between the request and the grant,
        // so a stale or null index is dropped rather than thrown.
        if (index != null && index >= 0 && index < this.views.size() && this.views.get(index).tab.isEnabled()) {
            this.select(index);
        }
    }

    // --- configuration ---

    public float spacing() {
        return this.spacing;
    }

    public TabBar setSpacing(final float spacing) {
        // The negated comparison also rejects NaN, which fails every comparison.
        if (!(spacing >= 0.0F) || Float.isInfinite(spacing)) {
            throw new IllegalArgumentException("Spacing must be finite and not negative: " + spacing);
        }
        this.spacing = spacing;
        this.invalidateLayout();
        return this;
    }

    @Override
    protected Set<String> requiredStyleKeys() {
        return REQUIRED;
    }

    // --- component ---

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        // Equal-width tabs: the natural width is count × the widest tab plus the gaps, while the
        // height is the tallest tab's.
        float widest = 0.0F;
        float height = 0.0F;
        for (final TabView view : this.views) {
            // Each tab is measured with unlimited width, so its natural caption width decides the
            // shared tab width.
            final Size size = context.measure(view, Float.POSITIVE_INFINITY, availableHeight);
            widest = Math.max(widest, size.width());
            height = Math.max(height, size.height());
        }
        final int count = this.views.size();
        // For 3 tabs at widest 40 and spacing 2, this gives 3 × 40 + 2 × 2 = 124.
        return new Size(widest * count + this.spacing * Math.max(0, count - 1), height);
    }

    @Override
    protected void arrange(final ArrangeContext context, final Rect bounds) {
        final int count = this.views.size();
        if (count == 0) {
            return;
        }

        // The spacing is subtracted before the division. On a whole-pixel width every tab gets a
        // whole width and the leftover pixels go one each to the first tabs; on fractional widths
        // the tabs share the room evenly.
        final float room = bounds.width() - this.spacing * (count - 1);
        // For example, 100 pixels of room over 3 tabs gives base 33 with 1 pixel left over, so the
        // widths are 34, 33, 33. Room of 100.5 gives 33.5 each.
        final boolean whole = room == Math.rint(room);
        final float base = whole ? (float) Math.floor(room / count) : room / count;
        // The leftover is always between 0 and count - 1, so it fits an int.
        final int extra = whole ? (int) (room - base * count) : 0;

        var x = bounds.x();
        for (var i = 0; i < count; i++) {
            final float tabWidth = base + (i < extra ? 1.0F : 0.0F);
            context.arrange(this.views.get(i), new Rect(x, bounds.y(), tabWidth, bounds.height()));
            x += tabWidth + this.spacing;
        }
    }

    @Override
    protected float baseline() {
        // The bar's baseline is the first tab's, computed at the bar's height; an empty bar has
        // none (NaN).
        return this.views.isEmpty() ? Float.NaN : this.views.getFirst().baselineAt(this.desiredHeight());
    }

    /**
     * The left and right arrows (mirrored right to left) move the selection to the nearest
     * enabled tab in that direction, stopping at the ends rather than wrapping.
     */
    @Override
    protected void onKey(final KeyEvent event) {
        // Only presses act; releases, and keys on an empty bar, are left unconsumed.
        if (!event.action().isDown() || this.views.isEmpty()) {
            return;
        }
        // Arrow keys are consumed even at the ends of the bar, where they move nothing.
        final int direction = switch (Flow.key(event.key(), this.isRightToLeft())) {
            case LEFT -> -1;
            case RIGHT -> 1;
            default -> 0;
        };
        if (direction == 0) {
            return;
        }
        // With nothing selected (-1), Right starts at tab 0 and Left finds nothing.
        var next = this.selectedIndex + direction;
        while (next >= 0 && next < this.views.size()) {
            // Disabled tabs are skipped. If no enabled tab is found, the selection stays as it
            // was.
            if (this.views.get(next).tab.isEnabled()) {
                this.userSelect(next);
                break;
            }
            next += direction;
        }
        event.consume();
    }

    /**
     * One tab's view: its background face, the selected tab's fill and underline, and its
     * caption. Every paint a theme leaves out is {@link Paint#NONE}, so an unstyled tab paints
     * nothing.
     */
    private static final class TabView extends BuiltInComponent<TabView> implements HasCursor<TabView>, HasTooltip<TabView>, MnemonicTarget {

        private final TabBarImpl bar;
        private final TabImpl tab;

        // Themed in onApplyTheme.
        private Paint normal;
        private Paint selected;
        private Paint hovered;
        private Paint disabled;
        private Paint selectedDisabled;
        private Paint selectedHovered;
        private Paint selectedFill;
        /**
         * Always set: the constructor initialises every paint, the fill insets and the text
         * styles, so paint can run before any theme is applied.
         */
        private Insets selectedFillInsets;
        private Paint underline;
        private Paint underlineDisabled;

        private final Caption caption;

        // Text styles and pads per face, themed in onApplyTheme; measure builds the caption lines
        // from them.
        private TextStyle textStyle;
        private TextStyle selectedText;
        private TextStyle disabledText;
        /**
         * Null until onApplyTheme runs, which measure and baselineAt rely on.
         */
        private Insets padding;
        private Insets selectedPadding;
        private float lineHeight;

        // The caption lines per face, rebuilt in measure: the plain line gives the size, and
        // paint picks the line with or without the mnemonic shown.
        private MnemonicLine span;
        private MnemonicLine selectedSpan;
        private MnemonicLine disabledSpan;

        // The wider of the normal and selected caption widths, cached by measure.
        private float textWidth;

        // Reused rects for the selected fill and the underline.
        private final RectCache fillRect = new RectCache();
        private final RectCache underlineRect = new RectCache();

        private final Activation activation;

        TabView(final ComponentFactoryImpl ui, final TabBarImpl bar, final TabImpl tab) {
            super(ui);
            this.bar = bar;
            this.tab = tab;
            this.normal = Paint.NONE;
            this.selected = Paint.NONE;
            this.hovered = Paint.NONE;
            this.disabled = Paint.NONE;
            this.selectedDisabled = Paint.NONE;
            this.selectedHovered = Paint.NONE;
            this.selectedFill = Paint.NONE;
            this.selectedFillInsets = Insets.NONE;
            this.underline = Paint.NONE;
            this.underlineDisabled = Paint.NONE;
            this.caption = new Caption();
            this.textStyle = TextStyle.DEFAULT;
            this.selectedText = TextStyle.DEFAULT;
            this.disabledText = TextStyle.DEFAULT;
            this.span = MnemonicLine.EMPTY;
            this.selectedSpan = MnemonicLine.EMPTY;
            this.disabledSpan = MnemonicLine.EMPTY;
            this.activation = new Activation(this::activatesOnPress, this::clicked);
            this.setAnchor(Anchor.FILL);
            this.sync();
        }

        void sync() {
            // A disabled tab is not clickable, so it keeps the default cursor rather than the hand.
            this.setCursor(this.tab.isEnabled() ? CursorKind.HAND : null);
            this.tab.tooltip().ifPresentOrElse(this::setTooltip, this::clearTooltip);
            this.invalidateLayout(); // the tab's text feeds measure
        }

        private int index() {
            // Found by identity in the bar's list, so it stays correct after insertions and
            // removals ahead of this tab.
            return this.bar.views.indexOf(this);
        }

        @Override
        protected void onApplyTheme(final org.renvebex.strata.api.theme.Theme theme) {
            // An unstyled face falls back to a related one: the states to `tab.normal`, the
            // selected hovered face to `tab.selected` and the selected disabled one to
            // `tab.disabled`, so a theme styling only `tab.normal` still gets a working bar.
            this.normal = theme.paintOr("tab.normal", Paint.NONE);
            // The fallbacks read fields assigned just above, so the order of these lines matters.
            this.selected = theme.paintOr("tab.selected", this.normal);
            this.hovered = theme.paintOr("tab.hovered", this.normal);
            this.disabled = theme.paintOr("tab.disabled", this.normal);
            // A disabled face that falls back to normal carries over here too.
            this.selectedDisabled = theme.paintOr("tab.selected.disabled", this.disabled);
            this.selectedHovered = theme.paintOr("tab.selected.hovered", this.selected);
            this.selectedFill = theme.paintOr("tab.selected.fill", Paint.NONE);
            this.selectedFillInsets = theme.insetsOr("tab.selected.fill.insets", Insets.NONE);
            // An unstyled disabled underline falls back to `tab.underline`.
            this.underline = theme.paintOr("tab.underline", Paint.NONE);
            this.underlineDisabled = theme.paintOr("tab.underline.disabled", this.underline);
            this.caption.applyTheme(theme, "tab.clip", "tab.text.scroll", "tab.text.scroll.minimum");
            this.textStyle = theme.textStyleOr("tab.text", TextStyle.DEFAULT);
            // The selected and disabled text fall back to `tab.text`.
            this.selectedText = theme.textStyleOr("tab.text.selected", this.textStyle);
            this.disabledText = theme.textStyleOr("tab.text.disabled", this.textStyle);
            this.padding = theme.insetsOr("tab.padding", DEFAULT_PADDING);
            this.selectedPadding = theme.insetsOr("tab.padding.selected", this.padding);
        }

        @Override
        protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
            final var metrics = context.text();
            final var text = this.tab.text();
            this.span = MnemonicLine.of(text, this.textStyle, metrics);
            this.selectedSpan = MnemonicLine.of(text, this.selectedText, metrics);
            this.disabledSpan = MnemonicLine.of(text, this.disabledText, metrics);

            // Sized for the larger of the normal and selected faces, pads included.
            this.textWidth = Math.max(this.span.plain().width(), this.selectedSpan.plain().width());
            // Sizing for the wider and taller of the two faces keeps the tab from resizing when it
            // is selected.
            this.lineHeight = Math.max(this.span.plain().height(), this.selectedSpan.plain().height());
            final float horizontal = Math.max(this.padding.left() + this.padding.right(),
                this.selectedPadding.left() + this.selectedPadding.right());
            final float vertical = Math.max(this.padding.top() + this.padding.bottom(),
                this.selectedPadding.top() + this.selectedPadding.bottom());
            return new Size(this.textWidth + horizontal, this.lineHeight + vertical);
        }

        float baselineAt(final float height) {
            // The caption centered vertically in the band the normal pads leave.
            final Insets pad = this.padding;
            return pad.top() + (height - pad.top() - pad.bottom() - this.lineHeight) * 0.5F
                + this.environment().text().ascent(this.textStyle);
        }

        @Override
        protected float baseline() {
            return this.baselineAt(this.desiredHeight());
        }

        @Override
        protected void paint(final org.renvebex.strata.api.extension.Painter painter, final Rect bounds) {
            final boolean isSelected = this.index() == this.bar.selectedIndex;
            // A disabled bar draws every tab as disabled, even though each tab's own flag is left
            // alone.
            final boolean enabled = this.tab.isEnabled() && this.bar.isEnabled();
            final Paint face;
            final MnemonicLine linePair;
            if (isSelected) {
                // Hover and visible keyboard focus both show the selected hovered face.
                face = !enabled ? this.selectedDisabled : this.isHovered() || this.bar.isFocusVisible() ? this.selectedHovered : this.selected;
                linePair = enabled ? this.selectedSpan : this.disabledSpan;
            } else {
                face = !enabled ? this.disabled : this.isHovered() ? this.hovered : this.normal;
                linePair = enabled ? this.span : this.disabledSpan;
            }
            final var root = this.hostRoot();
            // The mnemonic is shown only when a host root exists and asks for it.
            final TextLine shown = linePair.line(root != null && root.showsMnemonics());

            // The background covers the whole tab for both states.
            face.paint(painter, bounds);

            // The selected tab adds its themed fill, inset from the tab, and a short underline
            // under the caption; unthemed, neither is painted.
            if (isSelected) {
                // Compared by identity against the NONE constant, which is what the theme
                // fallbacks assign.
                if (this.selectedFill != Paint.NONE) {
                    final var inset = this.selectedFillInsets;
                    this.selectedFill.paint(painter, this.fillRect.at(bounds.x() + inset.left(), bounds.y() + inset.top(),
                        bounds.width() - inset.horizontal(), bounds.height() - inset.vertical()));
                }
                final Paint mark = enabled ? this.underline : this.underlineDisabled;
                if (mark != Paint.NONE) {
                    // As wide as the caption but at most the tab less 4 pixels, centered, just
                    // above the tab's bottom edge.
                    final float width = Math.max(0.0F, Math.min(shown.width(), bounds.width() - 4.0F));
                    final float spare = bounds.width() - width;
                    // Whole-pixel spare room is split with floor, so a 1-pixel remainder goes to
                    // the right. For example, a spare of 7 gives a left offset of 3.
                    final float left = bounds.x() + (spare == Math.rint(spare) ? (float) Math.floor(spare / 2.0F) : spare / 2.0F);
                    mark.paint(painter, this.underlineRect.at(left, bounds.bottom() - 2.0F, width, 1.0F));
                }
            }

            // The caption is drawn inside the face's pads, centered vertically in the band they
            // leave; another frame is requested while the caption asks for one.
            final Insets textPad = isSelected ? this.selectedPadding : this.padding;
            if (this.caption.draw(painter, shown, bounds, textPad, bounds.y() + textPad.top()
                    + (bounds.height() - textPad.top() - textPad.bottom() - this.lineHeight) * 0.5F,
                this.environment().millis())) {
                this.repaintNextFrame();
            }
        }

        @Override
        protected void onPointerPress(final PointerButtonEvent event) {
            this.activation.press(event);
        }

        @Override
        protected void onClick(final PointerButtonEvent event) {
            this.activation.click(event);
        }

        // --- MnemonicTarget ---

        @Override
        public boolean hasMnemonic(final int mnemonic) {
            // Matched against the normal line's mnemonic; disabled tabs never claim one.
            return this.tab.isEnabled() && this.span.mnemonic() == mnemonic;
        }

        @Override
        public void activateMnemonic(final int mnemonic) {
            // Focus is requested even if the selection request is later denied.
            this.bar.requestFocus();
            this.bar.userSelect(this.index());
        }

        private void clicked(final PointerButtonEvent event) {
            // The tab's own flag is checked, but focus also requires the bar to be enabled. A
            // click on a disabled bar can still select the tab.
            if (event.button() == org.renvebex.strata.api.input.MouseButton.LEFT && this.tab.isEnabled()) {
                if (this.bar.isEnabled()) {
                    this.bar.requestFocus();
                }
                this.bar.userSelect(this.index());
                event.consume();
            }
        }
    }
}

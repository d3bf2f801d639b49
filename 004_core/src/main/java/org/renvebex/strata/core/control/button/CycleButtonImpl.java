/*
 * A cycling selector button that shows a fixed caption joined with the label of the selected item
 * and steps through its items on pointer clicks or activation keys. Every selection change goes
 * through select, which stores the index and reports SELECTED. Steps from the user first pass a
 * SELECT request, and the granted index is applied through applySelect. The rendered caption is
 * cached in shown and shownDisabled for shownIndex, and each mutator that can change the text sets
 * shownIndex to -2 so that paint rebuilds it. Measure reserves room for every item's caption, and
 * baseline and paint share lineHeight to centre the line.
 */
package org.renvebex.strata.core.control.button;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.renvebex.strata.api.Strata;
import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.control.button.CycleButton;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.Activation;
import org.renvebex.strata.core.control.Caption;
import org.renvebex.strata.core.control.Rings;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.text.TextLine;

public final class CycleButtonImpl<T> extends BuiltInComponent<CycleButton<T>> implements CycleButton<T> {

    /**
     * Theme keys returned from requiredStyleKeys; the focus, text, padding and caption keys read
     * in onApplyTheme fall back to defaults instead.
     */
    private static final Set<String> REQUIRED = Set.of(
            "button.normal", "button.hovered", "button.pressed", "button.disabled");

    private Text text;

    /**
     * Refreshed only in measure from text.isEmpty(); join reads it to decide whether the caption
     * has a leading text part.
     */
    private boolean textEmpty;
    private List<T> items;
    /**
     * Maps an item to the object that Strata.appearances().nameOf turns into the value label.
     */
    private Function<? super T, ?> valueLabelFunction;
    /**
     * Identity by default; indexOfKey compares items through it, so a selection can be matched to
     * an item in a new list whose key is equal, even if the items themselves differ.
     */
    private Function<? super T, ?> keyFunction;
    /**
     * -1 means nothing is selected; any other value is an index into items.
     */
    private int selectedIndex;
    private Paint normal;
    private Paint hoveredPaint;
    private Paint pressedPaint;
    private Paint disabled;
    private Paint focusRing;
    private TextStyle textStyle;
    private TextStyle disabledTextStyle;
    private final Activation activation;
    private final Rings.Ring ring = new Rings.Ring();
    /**
     * Set in measure to the tallest caption line across both styles; baseline and paint both
     * centre with it.
     */
    private float lineHeight;
    private Insets padding = ButtonImpl.DEFAULT_PADDING;
    private final Caption caption = new Caption();
    private int shownIndex; // the index the cached caption lines were built for; -2 forces a rebuild
    private TextLine shown;
    private TextLine shownDisabled;

    /**
     * Starts with no items, no selection and NONE paints until a theme is applied; shownIndex -2
     * makes the first paint build the caption.
     */
    public CycleButtonImpl(final ComponentFactoryImpl ui, final Text text, final Function<? super T, ?> valueLabelFunction) {
        super(ui);
        this.text = Objects.requireNonNull(text, "text");
        this.valueLabelFunction = Objects.requireNonNull(valueLabelFunction, "valueLabelFunction");
        this.items = List.of();
        this.keyFunction = Function.identity();
        this.selectedIndex = -1;
        this.shownIndex = -2;
        this.shown = TextLine.EMPTY;
        this.shownDisabled = TextLine.EMPTY;
        this.normal = Paint.NONE;
        this.hoveredPaint = Paint.NONE;
        this.pressedPaint = Paint.NONE;
        this.disabled = Paint.NONE;
        this.focusRing = Paint.NONE;
        this.textStyle = TextStyle.DEFAULT;
        this.disabledTextStyle = TextStyle.DEFAULT;
        // Pointer presses and clicks are forwarded to this Activation, which calls clicked back
        // when it decides the button was activated.
        this.activation = new Activation(this::activatesOnPress, this::clicked);
        setCursor(CursorKind.HAND);
        setMinSize(ButtonImpl.MIN_WIDTH, 0f);
    }

    public Text text() {
        return this.text;
    }

    @Override
    public CycleButton<T> setText(final Text text) {
        this.text = Objects.requireNonNull(text, "text");
        this.shownIndex = -2;
        invalidateLayout();
        return this;
    }

    public CycleButton<T> setValueLabelFunction(final Function<? super T, ?> valueLabelFunction) {
        this.valueLabelFunction = Objects.requireNonNull(valueLabelFunction, "valueLabelFunction");
        this.shownIndex = -2;
        invalidateLayout();
        return this;
    }

    public List<T> items() {
        return this.items;
    }

    /**
     * Keeps the selection by key across the new list. If the old item's key is found there, that
     * index is used; otherwise the first item is selected, or -1 for an empty list. Example: [a,
     * b, c] with c selected, new list [c, d] gives index 0. List.copyOf rejects null elements.
     */
    @Override
    public CycleButton<T> setItems(final List<? extends T> items) {
        final Optional<T> before = selected();
        final int beforeIndex = this.selectedIndex;
        final boolean had = beforeIndex >= 0;
        // The old item must be read before items is replaced, or the lookup would use the new
        // list.
        final T beforeItem = had ? this.items.get(beforeIndex) : null;
        this.items = List.copyOf(items);
        int index = this.items.isEmpty() ? -1 : 0;
        if (had) {
            final int found = indexOfKey(beforeItem);
            if (found >= 0) {
                index = found;
            }
        }
        this.selectedIndex = index;
        this.shownIndex = -2;
        invalidateLayout();
        // Reports when the index moves or the item at an unchanged index differs. For example,
        // index 0 stays 0 but the new first item is not equal to the old one.
        if (index != beforeIndex || !selected().equals(before)) {
            report(SELECTED, index, beforeIndex);
        }
        return this;
    }

    @Override
    public CycleButton<T> refresh() {
        this.shownIndex = -2;
        invalidateLayout();
        return this;
    }

    @Override
    public CycleButton<T> setKeyFunction(final Function<? super T, ?> keyFunction) {
        this.keyFunction = Objects.requireNonNull(keyFunction, "keyFunction");
        return this;
    }

    /**
     * Linear scan that returns the first index whose key equals the key of item, or -1. A null
     * item has key null.
     */
    private int indexOfKey(final T item) {
        final Object key = item == null ? null : this.keyFunction.apply(item);
        for (int i = 0; i < this.items.size(); i++) {
            final T candidate = this.items.get(i);
            if (Objects.equals(key, candidate == null ? null : this.keyFunction.apply(candidate))) {
                return i;
            }
        }
        return -1;
    }

    public int selectedIndex() {
        return this.selectedIndex;
    }

    public Optional<T> selected() {
        return this.selectedIndex < 0 ? Optional.empty() : Optional.ofNullable(this.items.get(this.selectedIndex));
    }

    /**
     * -1 clears the selection, and any other out-of-range index throws IndexOutOfBoundsException.
     * An unchanged index does nothing. Layout is not invalidated, since measure already sizes the
     * button for every item.
     */
    @Override
    public CycleButton<T> select(final int index) {
        if (index != -1) {
            Objects.checkIndex(index, this.items.size());
        }
        final int previous = this.selectedIndex;
        if (index != previous) {
            this.selectedIndex = index;
            this.shownIndex = -2;
            report(SELECTED, index, previous);
        }
        return this;
    }

    /**
     * An item whose key matches nothing gives -1, which clears the selection.
     */
    @Override
    public CycleButton<T> selectItem(final T item) {
        return select(indexOfKey(item));
    }

    /**
     * Does nothing on an empty list.
     */
    public CycleButton<T> cycle(final int steps) {
        final int target = target(steps);
        if (target >= 0) {
            select(target);
        }
        return this;
    }

    /**
     * Wraps steps around the list. With no selection, a forward step starts from -1 so that +1
     * lands on 0, and a backward step starts from 0 so that -1 lands on the last item. Taking
     * steps % count first keeps the sum small. Example: count 3, selected 1, steps -5 gives -5 % 3
     * = -2, then 1 - 2 = -1, and floorMod(-1, 3) = 2.
     */
    private int target(final int steps) {
        final int count = this.items.size();
        if (count == 0) {
            return -1;
        }
        final int from = this.selectedIndex >= 0 ? this.selectedIndex : (steps > 0 ? -1 : 0);
        return Math.floorMod(from + steps % count, count);
    }

    // a user choice goes through the Select request before it is applied
    private void userCycle(final int steps) {
        final int target = target(steps);
        // No request is made when disabled or empty, or when the step lands on the current item,
        // such as any step in a one-item list that already has it selected.
        if (isEnabled() && target >= 0 && target != this.selectedIndex) {
            request(SELECT, target, this::applySelect);
        }
    }

    // applies a granted selection only if it is still in range
    private void applySelect(final Integer index) {
        // -1 is accepted and clears the selection.
        if (index != null && index >= -1 && index < this.items.size()) {
            select(index);
        }
    }

    private Text valueLabel(final int index) {
        // No selection gives empty text, which join turns into the bare caption.
        return index < 0 ? Text.empty() : Strata.appearances().nameOf(this.valueLabelFunction.apply(this.items.get(index)));
    }

    /**
     * Example: text "Mode" and value "Fast" give "Mode: Fast". With empty text, only "Fast" is
     * shown.
     */
    private Text join(final Text value) {
        if (this.textEmpty) {
            return value;
        }
        // with no value there is nothing to join — a trailing ": " would dangle
        return value.isEmpty() ? this.text : this.text.append(": ").append(value);
    }

    @Override
    protected Set<String> requiredStyleKeys() {
        return REQUIRED;
    }

    @Override
    protected void onApplyTheme(final Theme theme) {
        // The fallbacks chain so that a partial theme still differs by state: hovered falls back
        // to normal, pressed to hovered, disabled to normal, and the disabled text style to the
        // normal one.
        this.normal = theme.paintOr("button.normal", Paint.NONE);
        this.hoveredPaint = theme.paintOr("button.hovered", this.normal);
        this.pressedPaint = theme.paintOr("button.pressed", this.hoveredPaint);
        this.disabled = theme.paintOr("button.disabled", this.normal);
        this.focusRing = theme.paintOr("button.focus", Paint.NONE);
        this.textStyle = theme.textStyleOr("button.text", TextStyle.DEFAULT);
        this.disabledTextStyle = theme.textStyleOr("button.text.disabled", this.textStyle);
        this.padding = theme.insetsOr("button.padding", ButtonImpl.DEFAULT_PADDING);
        this.caption.applyTheme(theme, "button.clip", "button.text.scroll", "button.text.scroll.minimum");
        // Styles may have changed, so the cached caption lines are rebuilt on the next paint.
        this.shownIndex = -2;
    }

    @Override
    protected Size measureMinimum(final MeasureContext context) {
        return measure(context, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        final TextMetrics metrics = context.text();
        this.textEmpty = this.text.isEmpty();
        // Joining an empty value yields the bare text, which is what paint shows when nothing is
        // selected.
        float widest = TextLine.of(join(Text.empty()), this.textStyle, metrics).width();
        // either caption can become the shown one (the disabled style may be another weight), so
        // the reserved height covers both
        float height = Math.max(metrics.lineHeight(this.textStyle), metrics.lineHeight(this.disabledTextStyle));
        for (int i = 0; i < this.items.size(); i++) {
            final Text joined = join(valueLabel(i));
            final TextLine line = TextLine.of(joined, this.textStyle, metrics);
            final TextLine disabledLine = TextLine.of(joined, this.disabledTextStyle, metrics);
            widest = Math.max(widest, Math.max(line.width(), disabledLine.width()));
            height = Math.max(height, Math.max(line.height(), disabledLine.height()));
        }
        this.lineHeight = height;
        this.shownIndex = -2; // the old concatenation's metrics are stale
        return new Size(widest + this.padding.horizontal(), Math.max(ButtonImpl.MIN_HEIGHT, this.lineHeight + this.padding.vertical()));
    }

    // line centring matches paint() — the two must stay in lockstep
    @Override
    protected float baseline() {
        final Insets padding = this.padding;
        // Example: desired height 24, padding 4 top and 4 bottom, lineHeight 12 give 4 + (24 - 8 -
        // 12) * 0.5 = 6, plus the ascent. It uses desiredHeight, not the painted bounds.
        return padding.top() + (desiredHeight() - padding.vertical() - this.lineHeight) * 0.5f
                + environment().text().ascent(this.textStyle);
    }

    @Override
    protected void paint(final Painter painter, final Rect bounds) {
        final boolean enabled = isEnabled();
        // Disabled wins over every other state. The pressed face needs the pointer still over the
        // button, and visible focus looks the same as hover.
        final Paint face = !enabled ? this.disabled : ((isPressed() && isHovered()) ? this.pressedPaint : ((isHovered() || isFocusVisible()) ? this.hoveredPaint : this.normal));
        face.paint(painter, bounds);
        if (isFocusVisible() && this.focusRing != Paint.NONE) {
            this.ring.paint(painter, this.focusRing, bounds);
        }
        // shownIndex -2 never equals selectedIndex, which is at least -1, so an invalidation
        // always forces a rebuild here.
        if (this.selectedIndex != this.shownIndex) {
            final TextMetrics metrics = environment().text();
            final Text joined = join(valueLabel(this.selectedIndex));
            this.shown = TextLine.of(joined, this.textStyle, metrics);
            this.shownDisabled = TextLine.of(joined, this.disabledTextStyle, metrics);
            this.shownIndex = this.selectedIndex;
        }
        final TextLine line = enabled ? this.shown : this.shownDisabled;
        final Insets padding = this.padding;
        // When draw returns true, another frame is requested so the caption keeps updating over
        // time.
        if (this.caption.draw(painter, line, bounds, padding, bounds.y() + padding.top()
                + (bounds.height() - padding.vertical() - this.lineHeight) * 0.5f, environment().millis())) {
            repaintNextFrame();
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

    // primary advances; secondary, or primary with shift, retreats
    private void clicked(final PointerButtonEvent event) {
        final MouseButton button = event.button();
        // Other pointer buttons are left unconsumed. Right always retreats, with or without shift.
        if (button == MouseButton.LEFT || button == MouseButton.RIGHT) {
            userCycle(button != MouseButton.RIGHT && !event.modifiers().shift() ? 1 : -1);
            event.consume();
        }
    }

    // activation keys advance, or retreat with shift
    @Override
    protected void onKey(final KeyEvent event) {
        // Non-activation keys fall through unconsumed.
        if (Activation.isActivationKey(event)) {
            userCycle(event.modifiers().shift() ? -1 : 1);
            event.consume();
        }
    }

}

package org.renvebex.strata.core.control.collection;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.component.Validation;
import org.renvebex.strata.api.control.collection.ComboBox;
import org.renvebex.strata.api.control.display.Label;
import org.renvebex.strata.api.event.input.CharEvent;
import org.renvebex.strata.api.event.input.FocusEvent;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.layout.Anchor;
import org.renvebex.strata.api.overlay.Overlay;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextOverflow;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.Validity;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.node.Root;
import org.renvebex.strata.core.state.ConversionTarget;
import org.renvebex.strata.core.text.TextLine;

/**
 * The default {@link ComboBox}: a one-line button that shows its {@linkplain #selected() selection} and opens a popup list of
 * the options to change it. With nothing selected the button shows the {@linkplain #placeholder() placeholder}.
 */
public final class ComboBoxImpl<T> extends BuiltInComponent<ComboBox<T>> implements ComboBox<T>, ConversionTarget {

    /**
     * The default padding around the line.
     */
    public static final Insets DEFAULT_PADDING = Insets.of(4.0F, 3.0F);

    /**
     * The default blank width between the line and the arrow.
     */
    public static final float ARROW_GAP = 4.0F;

    /**
     * The default arrow width.
     */
    public static final float ARROW_WIDTH = 7.0F;

    private static final Set<String> REQUIRED = Set.of("combobox.normal", "combobox.popup");

    private final Validity validity;
    private final ComponentFactoryImpl ui;

    private Insets padding = ComboBoxImpl.DEFAULT_PADDING;
    private List<T> options;
    private Function<? super T, ?> labelFunction;
    private Function<? super T, ?> keyFunction;
    private Function<? super T, ?> typeAheadName;
    private boolean typeAheadOn;
    private final TypeAhead typeAhead;
    private int selectedIndex;

    /**
     * Whether a selection was ever made; until then, setting items selects the first one.
     */
    private boolean settled;

    private int maxVisible;
    private Text placeholder;

    private Overlay popup;
    private ListViewImpl<T> list;

    private Paint normal;
    private Paint hovered;
    private Paint disabled;
    private Paint popupPaint;
    private TextStyle textStyle;
    private TextStyle disabledText;
    private TextStyle placeholderStyle;

    /**
     * The height the button settles around: the tallest line any option or the placeholder renders, computed when the
     * button is {@link #measure measured}.
     */
    private float lineHeight;

    /**
     * The row the text below was built for; it starts at a value no row or -1 can hold, so the next paint rebuilds it.
     */
    private int shownIndex = -2;

    /**
     * The width the cached text was ellipsized to, {@code NaN} until the first paint.
     */
    private float shownForWidth = Float.NaN;

    /**
     * The line painted when enabled, ellipsized to the room beside the arrow.
     */
    private TextLine shown = TextLine.EMPTY;

    /**
     * The same line in the disabled text style.
     */
    private TextLine shownDisabled = TextLine.EMPTY;

    /**
     * The arrow triangle, cached until its bounds, padding or direction changes.
     */
    private Rect[] arrowLines;

    private Rect arrowBounds;
    private Insets arrowPadding;
    private boolean arrowRightToLeft;

    public ComboBoxImpl(ComponentFactoryImpl ui, Function<? super T, ?> labelFunction) {
        super(ui);
        this.validity = new Validity(node(), this::validated);
        this.ui = ui;
        this.options = List.of();
        this.labelFunction = Objects.requireNonNull(labelFunction, "labelFunction");
        this.keyFunction = Function.identity();
        this.typeAheadOn = true;
        this.typeAhead = new TypeAhead();
        this.selectedIndex = -1;
        this.maxVisible = 8;
        this.normal = Paint.NONE;
        this.hovered = Paint.NONE;
        this.disabled = Paint.NONE;
        this.popupPaint = Paint.NONE;
        this.textStyle = TextStyle.DEFAULT;
        this.disabledText = TextStyle.DEFAULT;
        this.placeholderStyle = TextStyle.DEFAULT;
        this.placeholder = Text.empty();
        setCursor(CursorKind.HAND);
    }

    public List<T> items() {
        return options;
    }

    @Override
    public ComboBox<T> setItems(List<? extends T> items) {
        // The copy rejects null items, so a null option never sits in the list and a non-empty
        // selection always holds a value.
        List<T> next = Items.copyOf(items);
        // An open popup lists the old items, so it closes before the list changes.
        close();
        Optional<T> before = selected();
        int beforeIndex = selectedIndex;
        // Keep the selection on the item with the same key; with none, the first item is selected until a selection is made.
        int index;
        if ( beforeIndex >= 0 ) {
            // The old item is read from the old list before it is replaced; if its key is gone the
            // selection becomes -1.
            index = Items.indexOf(next, keyFunction, options.get(beforeIndex));
        } else {
            // Only before any selection was made does a new list select its first row; once
            // settled, an empty selection stays empty.
            index = !settled && !next.isEmpty() ? 0 : -1;
        }
        this.options = next;
        selectedIndex = index;
        settled |= index >= 0;
        // The row number may hold a different item now, so the cached text is rebuilt on the next
        // paint.
        shownIndex = -2;
        invalidateLayout();
        // An event fires when the row moves or when the same row now holds an item that is not
        // equal, such as a replaced item with the same key.
        if ( index != beforeIndex || !selected().equals(before) ) {
            report(SELECTED, index, beforeIndex);
            validity.check();
        }
        return this;
    }

    @Override
    public ComboBox<T> refresh() {
        shownIndex = -2;
        invalidateLayout();
        if ( list != null ) {
            list.refresh();
        }
        return this;
    }

    @Override
    public ComboBox<T> refresh(T item) {
        // Matching goes by key, so an equal-keyed copy of a held item refreshes it too; an unheld
        // item changes nothing.
        Object key = keyFunction.apply(item);
        boolean held = false;
        for ( T option : options ) {
            held |= Objects.equals(key, keyFunction.apply(option));
        }
        if ( held ) {
            shownIndex = -2;
            invalidateLayout();
            if ( list != null ) {
                list.refresh(item);
            }
        }
        return this;
    }

    public Text placeholder() {
        return placeholder;
    }

    public ComboBox<T> setPlaceholder(Text placeholder) {
        this.placeholder = Objects.requireNonNull(placeholder, "placeholder");
        shownIndex = -2;
        invalidateLayout();
        return this;
    }

    @Override
    public ComboBox<T> setKeyFunction(Function<? super T, ?> keyFunction) {
        // The key function does not remap the current selection; it only governs later matching.
        this.keyFunction = Objects.requireNonNull(keyFunction, "keyFunction");
        return this;
    }

    public ComboBox<T> setLabelFunction(Function<? super T, ?> labelFunction) {
        this.labelFunction = Objects.requireNonNull(labelFunction, "labelFunction");
        invalidateLayout();
        return this;
    }

    public ComboBox<T> setTypeAhead(Function<? super T, ?> name) {
        // A null name turns type-ahead off entirely rather than falling back to labels.
        typeAheadOn = name != null;
        typeAheadName = name;
        typeAhead.reset();
        return this;
    }

    /**
     * The name type-ahead matches an option by: the type-ahead name when one is set, its label otherwise.
     *
     * @param index the option's row
     * @return that row's plain name
     */
    private String typeAheadName(int index) {
        T option = options.get(index);
        Object name = typeAheadName != null ? typeAheadName.apply(option) : labelFunction.apply(option);
        return ui.appearances().nameOf(name).plain();
    }

    public Optional<T> selected() {
        // The selected row always lies inside the list, since setItems and select keep it in range
        // or -1.
        return selectedIndex < 0 ? Optional.empty() : Optional.ofNullable(options.get(selectedIndex));
    }

    /**
     * The row the selection sits on.
     *
     * @return the selected row, or {@code -1}
     */
    public int selectedIndex() {
        return selectedIndex;
    }

    @Override
    public ComboBox<T> select(int index) {
        // -1 clears the selection; every other value must be a valid row or this throws.
        if ( index != -1 ) {
            Objects.checkIndex(index, options.size());
        }
        int previous = selectedIndex;
        // Even a call that changes nothing marks the control settled, so later item lists no
        // longer select the first row.
        settled = true;
        if ( index != previous ) {
            selectedIndex = index;
            shownIndex = -2;
            report(SELECTED, index, previous);
            validity.check();
        }
        return this;
    }

    @Override
    public ComboBox<T> selectItem(T item) {
        return select(Items.indexOf(options, keyFunction, item));
    }

    public int maxVisibleOptions() {
        return maxVisible;
    }

    public ComboBox<T> setMaxVisibleOptions(int count) {
        if ( count < 1 ) {
            throw new IllegalArgumentException("At least one option must show: " + count);
        }
        maxVisible = count;
        return this;
    }

    public boolean isOpen() {
        return popup != null && popup.isOpen();
    }

    @Override
    public ComboBox<T> open() {
        if ( !canOpen() ) {
            return this;
        }
        // The list opens from the button's bounds, so lay out first to have them current.
        Root root = hostRoot();
        if ( root != null ) {
            root.layout();
        }
        // Rows get 4 units over the tallest line; with a line height of 12 each row is 16 and
        // eight visible rows make the popup 128 high.
        float rowHeight = lineHeight(environment().text()) + 4.0F;
        ListViewImpl<T> fresh = new ListViewImpl<>(ui, this::cell);
        // Moving selects the row in the list; activating a row picks it and closes the popup.
        fresh.route(fresh::applySelect, this::pick, (index, previous) -> {});
        fresh.setFocusable(false);
        fresh.setTabbable(false);
        fresh.setRowHeight(rowHeight);
        fresh.setActivateOnClick(true);
        fresh.setItems(options);
        nodeOf(fresh).setBackground(popupPaint);
        // The popup is at least as wide as the button, but may grow for wider labels.
        fresh.setMinSize(bounds().width(), 0.0F);
        // The height covers at most maxVisible rows, and fewer when there are fewer options.
        fresh.setHeight(rowHeight * Math.min(maxVisible, options.size()));
        if ( selectedIndex >= 0 ) {
            fresh.select(selectedIndex);
        }
        this.list = fresh;
        this.popup = ui.overlays().popup(fresh, bounds());
        // hostRoot was already read above; open is reached only when attached, which canOpen
        // checks.
        hostRoot().setCloseTarget(popup, node());
        popup.onEvent(Overlay.CLOSED, event -> {
            // The fields clear when the overlay reports it closed, however that happened, so
            // isOpen and list stay in step.
            this.popup = null;
            this.list = null;
            report(CLOSED);
        });
        report(OPENED);
        return this;
    }

    private boolean canOpen() {
        return !isOpen() && isAttached() && isEnabled() && !options.isEmpty();
    }

    private void pick(int index) {
        // Closing first keeps the popup from staying up while the selection request is handled.
        close();
        userSelect(index);
    }

    /**
     * Opens the popup on a user gesture, if the request is granted.
     */
    private void userOpen() {
        if ( canOpen() && request(OPEN) ) {
            open();
        }
    }

    /**
     * Asks to select a row on a user gesture; a granted request applies it.
     *
     * @param index the option row
     */
    private void userSelect(int index) {
        // Picking the already selected row asks for nothing.
        if ( index != selectedIndex ) {
            request(SELECT, index, this::applySelect);
        }
    }

    private void applySelect(Integer index) {
        // The granted index may arrive null or out of range if the items changed meanwhile, so it
        // is checked again before selecting.
        if ( Items.isIndex(index, options.size()) ) {
            select(index);
        }
    }

    private Label cell(T option) {
        Label cell = ui.cellPadded(ui.label(ui.appearances().nameOf(labelFunction.apply(option)))
                .setStyle(textStyle));
        cell.setOverflow(TextOverflow.ELLIPSIS);
        cell.setAnchor(Anchor.MIDDLE_LEFT);
        return cell;
    }

    @Override
    public ComboBox<T> close() {
        if ( popup != null ) {
            popup.close();
        }
        return this;
    }

    private Text label(int index) {
        return index < 0 ? Text.empty() : ui.appearances().nameOf(labelFunction.apply(options.get(index)));
    }

    @Override
    protected Set<String> requiredStyleKeys() {
        return REQUIRED;
    }

    public Validation validation() {
        return validity.validation();
    }

    @Override
    public ComboBox<T> setValidation(Validation validation) {
        validity.set(validation);
        return this;
    }

    @Override
    public ComboBox<T> setValidator(Function<? super ComboBox<T>, Validation> validator) {
        validity.setValidator(validator == null ? null : () -> validator.apply(this));
        return this;
    }

    @Override
    public void setConversionError(Text message) {
        validity.setConversionError(message);
    }

    private void validated(Validation validation, Validation previous) {
        report(VALIDATED, validation, previous);
    }

    @Override
    protected void onApplyTheme(Theme theme) {
        // Fallbacks chain: hovered and disabled faces fall back to the normal face, and the
        // disabled and placeholder styles fall back to the text style.
        validity.applyTheme(theme, "combobox.invalid");
        this.normal = theme.paintOr("combobox.normal", Paint.NONE);
        this.hovered = theme.paintOr("combobox.hovered", this.normal);
        this.disabled = theme.paintOr("combobox.disabled", this.normal);
        this.padding = theme.insetsOr("combobox.padding", DEFAULT_PADDING);
        this.popupPaint = theme.paintOr("combobox.popup", Paint.NONE);
        this.textStyle = theme.textStyleOr("combobox.text", TextStyle.DEFAULT);
        this.disabledText = theme.textStyleOr("combobox.text.disabled", this.textStyle);
        this.placeholderStyle = theme.textStyleOr("textbox.placeholder", this.textStyle);
        // A new style changes the text's width and look, so the cached line is rebuilt.
        shownIndex = -2;
        typeAhead.applyTheme(theme);
    }

    @Override
    protected Size measure(MeasureContext context, float availableWidth, float availableHeight) {
        TextMetrics metrics = context.text();
        float width = 0.0F;
        for ( int i = 0; i < options.size(); i++ ) {
            // The button is as wide as its widest option or placeholder, so picking another option
            // never changes its size.
            width = Math.max(width, TextLine.of(label(i), textStyle, metrics).width());
        }
        if ( !placeholder.isEmpty() ) {
            width = Math.max(width, TextLine.of(placeholder, placeholderStyle, metrics).width());
        }
        this.lineHeight = lineHeight(metrics);
        // The line height may have changed, so the next paint rebuilds the shown text.
        this.shownIndex = -2;
        Insets padding = this.padding;
        // Budget the widest line, the gap between it and the arrow, and the arrow itself.
        return new Size(padding.left() + width + ARROW_GAP + ARROW_WIDTH + padding.right(), lineHeight + padding.vertical());
    }

    /**
     * The tallest line any option or the placeholder renders, each measured in the style it is painted in.
     *
     * @param metrics the text metrics
     * @return the height a line settles around
     */
    private float lineHeight(TextMetrics metrics) {
        // Both styles count, so switching between enabled and disabled never shifts the height.
        float height = Math.max(metrics.lineHeight(textStyle), metrics.lineHeight(disabledText));
        if ( !placeholder.isEmpty() ) {
            height = Math.max(height, TextLine.of(placeholder, placeholderStyle, metrics).height());
        }
        for ( int i = 0; i < options.size(); i++ ) {
            height = Math.max(height, TextLine.of(label(i), textStyle, metrics).height());
        }
        return height;
    }

    @Override
    protected float baseline() {
        // Centre the line on the height the button settled to.
        Insets padding = this.padding;
        // When the button is taller than its line, half the spare height goes above the line
        // before the ascent is added.
        return padding.top() + (desiredHeight() - padding.vertical() - lineHeight) * 0.5F
                + environment().text().ascent(textStyle);
    }

    @Override
    protected void paint(Painter painter, Rect bounds) {
        boolean enabled = isEnabled();
        // Face first, then the outline over it.
        Paint face;
        if ( !enabled ) {
            face = disabled;
        } else {
            // Hovering, keyboard focus and an open popup all show the hovered face, which validity
            // may swap for its invalid face.
            face = validity.face(isHovered() || isFocusVisible() || isOpen() ? hovered : normal);
        }
        face.paint(painter, bounds);
        if ( enabled ) {
            validity.paintOutline(painter, bounds);
        }
        Insets padding = this.padding;
        // This may be negative in a very narrow button; the ellipsized line then gets no room.
        float innerWidth = bounds.width() - padding.horizontal() - ARROW_GAP - ARROW_WIDTH;
        // The shown text is ellipsized to the room beside the arrow and cached until the row or that width changes.
        if ( selectedIndex != shownIndex || innerWidth != shownForWidth ) {
            TextMetrics textMetrics = environment().text();
            boolean hint = selectedIndex < 0;
            Text text = hint ? placeholder : label(selectedIndex);
            TextStyle style = hint ? placeholderStyle : textStyle;
            // The placeholder keeps its own style when disabled, since there is no disabled
            // placeholder style.
            TextStyle disabledStyle = hint ? placeholderStyle : disabledText;
            shown = TextLine.of(text, style, textMetrics).ellipsize(innerWidth, style, textMetrics);
            shownDisabled = TextLine.of(text, disabledStyle, textMetrics).ellipsize(innerWidth, disabledStyle, textMetrics);
            shownIndex = selectedIndex;
            shownForWidth = innerWidth;
        }
        // Centre the line vertically in the content box.
        float contentTop = bounds.y() + padding.top();
        float contentHeight = bounds.height() - padding.vertical();
        float textY = contentTop + (contentHeight - lineHeight) * 0.5F;
        // The arrow is drawn from shapes on the trailing side, mirrored in right-to-left layouts.
        boolean rightToLeft = isRightToLeft();
        TextLine line = enabled ? shown : shownDisabled;
        // In right-to-left layouts the text is right-aligned against the left padding value
        // measured from the right edge.
        float lineX = rightToLeft ? bounds.right() - padding.left() - line.width() : bounds.x() + padding.left();
        line.draw(painter, lineX, textY);
        // Bounds and padding are compared by identity, so an equal but new rectangle also rebuilds
        // the arrow.
        if ( arrowLines == null || arrowBounds != bounds || arrowPadding != padding || arrowRightToLeft != rightToLeft ) {
            float arrowX = rightToLeft ? bounds.x() + padding.right() : bounds.right() - padding.right() - ARROW_WIDTH;
            // 4.0F is the arrow's height.
            arrowLines = Shapes.down(arrowX, contentTop + (contentHeight - 4.0F) * 0.5F);
            arrowBounds = bounds;
            arrowPadding = padding;
            arrowRightToLeft = rightToLeft;
        }
        // The arrow takes the enabled or disabled text colour.
        Shapes.fill(painter, enabled ? textStyle.color() : disabledText.color(), arrowLines);
    }

    @Override
    protected void onClick(PointerButtonEvent event) {
        // With the popup open, a click on the button closes it instead of reopening it.
        if ( event.button() != MouseButton.LEFT || !isEnabled() ) {
            return;
        }
        if ( isOpen() ) {
            close();
        } else {
            userOpen();
        }
        event.consume();
    }

    @Override
    protected void onFocusLost(FocusEvent event) {
        // Focus moving into the list under the pointer keeps the popup open.
        boolean towardsList = list != null && nodeOf(list).isHoverWithin();
        if ( !towardsList ) {
            close();
        }
    }

    @Override
    protected void onChar(CharEvent event) {
        if ( !typeAheadOn || !isEnabled() || options.isEmpty() ) {
            return;
        }
        boolean open = isOpen();
        // While open, type-ahead searches from the list's highlighted row, not from the committed
        // selection.
        int current = open ? list.selectedIndex() : selectedIndex;
        int row = typeAhead.type(event, environment().millis(), current, options.size(), this::typeAheadName);
        // -2 means type-ahead did not take the character.
        if ( row == TypeAhead.NOT_TAKEN ) {
            return;
        }
        if ( row >= 0 ) {
            if ( open ) {
                // With the popup open, a type-ahead match only highlights the row; it is committed
                // later by Enter, Space or a click.
                list.select(row);
            } else {
                userSelect(row);
            }
        }
        event.consume();
    }

    @Override
    protected void onKey(KeyEvent event) {
        if ( !event.action().isDown() || !isEnabled() || options.isEmpty() ) {
            return;
        }
        Key key = event.key();
        boolean press = event.action() == KeyAction.PRESS;
        if ( isOpen() ) {
            // While open, the arrows move the list's selection, Escape closes and Enter or Space picks the row.
            int current = list.selectedIndex();
            switch (key) {
                case UP -> list.select(Math.max(0, current - 1));
                case DOWN -> list.select(Math.min(options.size() - 1, current + 1));
                case ESCAPE -> {
                    if ( request(CLOSE) ) {
                        close();
                    }
                }
                default -> {
                    // Only a first press picks; held-key repeats of Enter or Space are ignored and
                    // the event is left unconsumed.
                    if ( !press || !(key.isEnter() || key == Key.SPACE) ) {
                        return;
                    }
                    // The row is read before close clears the list field.
                    int chosen = current;
                    close();
                    if ( chosen >= 0 ) {
                        userSelect(chosen);
                    }
                }
            }
            event.consume();
            return;
        }
        // While closed, Enter, Space or Alt+Down opens; the arrows, Home and End change the selection directly.
        if ( press && (key.isEnter() || key == Key.SPACE || (key == Key.DOWN && event.modifiers().alt())) ) {
            userOpen();
            event.consume();
            return;
        }
        int last = options.size() - 1;
        int row = switch (key) {
            // With no selection (-1), Up lands on row 0 and Down on row 0 as well.
            case UP -> Math.max(0, selectedIndex - 1);
            case DOWN -> Math.min(last, selectedIndex + 1);
            case HOME -> 0;
            case END -> last;
            // Other keys give -1 and pass through unconsumed.
            default -> -1;
        };
        if ( row >= 0 ) {
            userSelect(row);
            event.consume();
        }
    }
}

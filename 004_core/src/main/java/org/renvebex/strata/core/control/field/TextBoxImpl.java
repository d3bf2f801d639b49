/*
 * A single-line editable text control. The text lives in a PlainBuffer, and LineEditor keeps the
 * caret and selection on it. PlainEdits applies edits with undo history, the length limit, the
 * filter and MODIFY/EDIT requests. The inner Editing and Edits classes are the callbacks those
 * helpers use to reach back into this control. Every public mutator ends with editor.settle().
 * Each applied change flows into changed, which reports EDITED, optionally MODIFIED, and rechecks
 * validity. User edits may also open a suggestions popup, an overlay holding a ListViewImpl.
 * Pointer, drag-and-drop, key and char events feed the editor, and paint caches the content box
 * before handing text drawing to Editing.drawText.
 */
package org.renvebex.strata.core.control.field;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.component.Validation;
import org.renvebex.strata.api.control.attribute.text.TextEntry;
import org.renvebex.strata.api.control.attribute.text.TextInput;
import org.renvebex.strata.api.control.display.Label;
import org.renvebex.strata.api.control.field.TextBox;
import org.renvebex.strata.api.event.input.CharEvent;
import org.renvebex.strata.api.event.input.DragEvent;
import org.renvebex.strata.api.event.input.FocusEvent;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.event.input.TransferEvent;
import org.renvebex.strata.api.extension.Environment;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.Modifier;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.layout.Anchor;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.overlay.Overlay;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextHighlighter;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextOverflow;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.api.transfer.DataFormat;
import org.renvebex.strata.api.transfer.DropEffect;
import org.renvebex.strata.api.transfer.Transfer;
import org.renvebex.strata.core.control.Rings;
import org.renvebex.strata.core.control.Validity;
import org.renvebex.strata.core.control.collection.ListViewImpl;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.state.ConversionTarget;
import org.renvebex.strata.core.text.StyledText;
import org.renvebex.strata.core.text.TextLine;

/** Generic editable single-line text control. */
public final class TextBoxImpl extends BuiltInComponent<TextBox> implements TextBox, ConversionTarget {
    public static final long BLINK_MILLIS = 500L;
    public static final float DEFAULT_WIDTH = 120f;
    /**
     * The text inset used until a theme supplies "textbox.padding" or setTextPadding overrides it.
     */
    public static final Insets DEFAULT_PADDING = Insets.of(4f, 5f);
    /**
     * Returned from requiredStyleKeys as the style keys this control expects from a theme.
     */
    static final Set<String> REQUIRED = Set.of("textbox.normal", "textbox.focused", "textbox.disabled");
    /**
     * Fallback selection and caret paints, passed to FieldLook both at construction and on every
     * theme change.
     */
    static final Paint DEFAULT_SELECTION = Paint.solid(0x806A9FFF);
    static final Paint DEFAULT_CARET = Paint.solid(0xFFE0E0E0);

    private final Validity validity;
    private final ComponentFactoryImpl ui;
    private final PlainBuffer buffer;
    private final TextBoundaries boundaries;
    private final LineEditor editor;
    private final PlainEdits edits;
    /**
     * Counted in code points, not chars. Integer.MAX_VALUE, the initial value, means no limit.
     */
    private int maxLength;
    // The text inset actually used: the one from the theme or setTextPadding, plus space for a down arrow in drop-down mode.
    private Insets textPadding;
    // The TextBox.setTextPadding value, or null to use the theme.
    private Insets setPadding;
    // The padding from the theme.
    private Insets themePadding;
    /**
     * Installed by setInternalFilter and read only by PlainEdits through Edits.filter. It may be
     * null.
     */
    private UnaryOperator<String> filter;
    private boolean readOnly;
    /**
     * Set by onDrop when a drag inside this box was applied as a single move edit. onTransferDone
     * then skips deleting the source range, and it resets the flag afterwards.
     */
    private boolean movedWithin;
    private boolean selectAllOnFocus;
    private HorizontalAlignment textAlignment;
    /**
     * Null disables suggestions. suggest(text, caret) serves typing and Ctrl+Space, while
     * every(text) serves the drop-down toggle.
     */
    private SuggestionProvider suggestionProvider;
    private boolean dropDown;
    private final Rings.Arrow arrow = new Rings.Arrow();
    /**
     * Caps the popup height in rows. setMaxVisibleSuggestions keeps it at 1 or more.
     */
    private int maxVisibleSuggestions;
    // The suggestions of the popup, in their shown order. Its item index is the suggestion index.
    private List<Suggestion> suggestions;
    // The suggestions popup, or null while none shows.
    private Overlay suggestionPopup;
    /**
     * Set and cleared together with suggestionPopup. Key routing and focus loss test this field to
     * know whether a popup is open.
     */
    private ListViewImpl<Suggestion> suggestionList;
    // Set while a completion is applied, so its own edit does not open suggestions again.
    private boolean completing;
    // Set while focus is moved back here from the suggestions popup.
    private boolean refocusing;

    /**
     * Chosen in paint: disabledPaint when disabled, otherwise focusedPaint or normal wrapped by
     * validity.face.
     */
    private Paint normal;
    private Paint focusedPaint;
    private Paint disabledPaint;
    /**
     * Holds the selection and caret paints and the hidePlaceholder flag read by Editing.drawText.
     */
    private FieldLook look;
    private TextStyle textStyle;
    private TextStyle disabledTextStyle;
    private TextStyle readOnlyTextStyle;
    private Paint suggestionsPaint;
    private TextStyle suggestionTextStyle;
    private Text placeholder;
    private TextStyle placeholderStyle;
    /**
     * Rebuilt in measure from placeholder and placeholderStyle, so setPlaceholder only needs to
     * invalidate layout.
     */
    private TextLine placeholderLine;
    /**
     * The larger of the enabled and disabled line heights, so the measured height is the same in
     * both states.
     */
    private float lineHeight;

    // The highlighted spans of the text.
    private final StyledText styled;
    private TextHighlighter highlighter;
    /**
     * Parallel arrays rebuilt by Editing.layoutText. displayX[i] is the x offset of
     * displaySpans[i] from the text origin.
     */
    private TextSpan[] displaySpans;
    private float[] displayX;
    // Spans restyled for the selection, cached per display spans and style.
    private TextSpan[] selectedSpans;
    /**
     * The displaySpans array and style the cache was built from. Both are compared by reference.
     */
    private TextSpan[] selectedSpansFor;
    private TextStyle selectedSpansStyle;
    /**
     * The padded text area cached by paint. contentFor, contentPadding and contentRightToLeft are
     * the keys it was computed for.
     */
    private Rect contentBox;
    private boolean contentRightToLeft;
    private Rect contentFor;
    private Insets contentPadding;

    /** Creates an empty single-line text box control. */
    public TextBoxImpl(final ComponentFactoryImpl ui) {
        super(ui);
        // Validity reports each validation change back through validated, which fires VALIDATED.
        this.validity = new Validity(node(), this::validated);
        this.ui = ui;
        this.buffer = new PlainBuffer();
        this.boundaries = new TextBoundaries(this.buffer);
        // The construction order matters: boundaries wraps the buffer, the editor needs both, and
        // edits needs the editor's inner TextEditor, so the editor must exist first.
        this.editor = new LineEditor(this.buffer, this.boundaries, new Editing());
        this.edits = new PlainEdits(this.buffer, this.boundaries, this.editor.editor(), new Edits());
        this.maxLength = Integer.MAX_VALUE;
        this.textAlignment = HorizontalAlignment.LEFT;
        this.textPadding = DEFAULT_PADDING;
        this.themePadding = DEFAULT_PADDING;
        this.maxVisibleSuggestions = 8;
        this.suggestions = List.of();
        this.normal = Paint.NONE;
        this.focusedPaint = Paint.NONE;
        this.disabledPaint = Paint.NONE;
        // The plain look stays in use until onApplyTheme builds one from a theme.
        this.look = FieldLook.plain(DEFAULT_SELECTION, DEFAULT_CARET);
        this.textStyle = TextStyle.DEFAULT;
        this.disabledTextStyle = TextStyle.DEFAULT;
        this.readOnlyTextStyle = TextStyle.DEFAULT;
        this.suggestionsPaint = Paint.NONE;
        this.suggestionTextStyle = TextStyle.DEFAULT;
        this.placeholder = Text.empty();
        this.placeholderStyle = TextStyle.DEFAULT;
        this.placeholderLine = TextLine.EMPTY;
        this.styled = new StyledText();
        this.highlighter = TextHighlighter.NONE;
        this.displaySpans = new TextSpan[0];
        this.displayX = new float[0];
        setCursor(CursorKind.TEXT);
        // The context menu acts on the same TextEditor, settles through the LineEditor and asks
        // canUndo/canRedo to enable its entries.
        setContextMenu(TextMenus.create(ui, this.editor.editor(), this.editor::settle, this::canUndo, this::canRedo));
        // A minimum width of 20 and no minimum height.
        setMinSize(20f, 0f);
    }

    public String text() {
        return this.buffer.toString();
    }

    @Override
    public TextBox setText(final String text) {
        Objects.requireNonNull(text, "text");
        // Newlines are removed first, then the text is cut to maxLength code points.
        final String clean = PlainEdits.truncate(FieldText.singleLine(text), this.maxLength);
        // Setting the same text does nothing: no events, no caret move, no history reset.
        if (!this.buffer.contentEquals(clean)) {
            final String previous = this.buffer.toString();
            // The buffer is written directly rather than through PlainEdits, so the filter,
            // read-only state and MODIFY/EDIT requests do not apply here. The caret goes to the
            // end and the history is cleared, so undo cannot return to the old text.
            this.buffer.set(clean);
            this.editor.place(this.buffer.length());
            this.edits.history().clear();
            hideSuggestions();
            changed(previous);
            this.editor.settle();
        }
        return this;
    }

    @Override
    public TextBox insert(final String text) {
        // Replaces the current selection, and the caret collapses after the inserted text.
        return change(selectionStart(), selectionEnd(), text,true);
    }

    @Override
    public TextBox replace(final int start, final int end, final String text) {
        return change(start, end, text, false);
    }

    @Override
    public TextBox append(final String text) {
        return change(this.buffer.length(), this.buffer.length(), text, false);
    }

    @Override
    public TextBox delete(final int start, final int end) {
        return change(start, end, "", false);
    }

    /**
     * The shared path of insert, replace, append and delete. Each goes through PlainEdits.change
     * and then settles the editor once.
     */
    private TextBox change(final int start, final int end, final String text, final boolean collapse) {
        this.edits.change(start, end, text, collapse);
        this.editor.settle();
        return this;
    }

    public boolean canUndo() {
        return this.edits.history().canUndo();
    }

    public boolean canRedo() {
        return this.edits.history().canRedo();
    }

    @Override
    public TextBox undo() {
        // The API passes false here, while the editor's own undo in Editing passes true.
        this.edits.undo(false);
        this.editor.settle();
        return this;
    }

    @Override
    public TextBox redo() {
        this.edits.redo(false);
        this.editor.settle();
        return this;
    }

    @Override
    public TextBox clearHistory() {
        this.edits.history().clear();
        return this;
    }

    public int historyLimit() {
        return this.edits.history().limit();
    }

    @Override
    public TextBox setHistoryLimit(final int edits) {
        // Zero is accepted.
        if (edits < 0) {
            throw new IllegalArgumentException("History limit must not be negative: " + edits);
        }
        this.edits.history().setLimit(edits);
        return this;
    }

    public int length() {
        // Counts code points, not chars: "a" followed by one emoji gives 2, while buffer.length()
        // gives 3.
        return codePoints();
    }

    public boolean isEmpty() {
        return this.buffer.isEmpty();
    }

    @Override
    public TextBox clear() {
        return setText("");
    }

    public int maxLength() {
        return this.maxLength;
    }

    @Override
    public TextBox setMaxLength(final int maxLength) {
        if (maxLength < 0) {
            throw new IllegalArgumentException("Max length must not be negative: " + maxLength);
        }
        this.maxLength = maxLength;
        // When the current text is longer than the new limit, its tail is removed as an edit. For
        // example, "hello" with a limit of 3 gives offsetByCodePoints(0, 3) = 3 and deletes 3..5,
        // leaving "hel".
        if (codePoints() > maxLength) {
            change(this.buffer.offsetByCodePoints(0, maxLength), this.buffer.length(), "", false);
        }
        return this;
    }

    public Text placeholder() {
        return this.placeholder;
    }

    public TextBox setPlaceholder(final Text placeholder) {
        this.placeholder = Objects.requireNonNull(placeholder, "placeholder");
        invalidateLayout();
        return this;
    }

    @Override
    public TextBox setTextPadding(final Insets padding) {
        this.setPadding = Objects.requireNonNull(padding, "padding");
        // updatePadding runs before invalidateLayout because measure reads textPadding.
        updatePadding();
        invalidateLayout();
        return this;
    }

    @Override
    public TextBox clearTextPadding() {
        this.setPadding = null;
        updatePadding();
        invalidateLayout();
        return this;
    }

    // The actual inset of the text: the padding with space for a down arrow reserved while dropDown is shown.
    private void updatePadding() {
        final Insets base = basePadding();
        // Drop-down mode widens the right inset by 4 + 7 = 11, the same 7 that paint uses as the
        // arrow offset. With a base right inset of 5, the text inset becomes 16.
        this.textPadding = this.dropDown
                ? new Insets(base.left(), base.top(), base.right() + 4f + 7f, base.bottom())
                : base;
    }

    // The inset from the setTextPadding value, or the theme.
    private Insets basePadding() {
        // A null setPadding means the theme's padding applies.
        return this.setPadding != null ? this.setPadding : this.themePadding;
    }

    public boolean isDropDown() {
        return this.dropDown;
    }

    public TextBox setDropDown(final boolean dropDown) {
        // An open popup stays open. Only the inset and layout change.
        this.dropDown = dropDown;
        updatePadding();
        invalidateLayout();
        return this;
    }

    // Alt+Down and the arrow click: shows every suggestion, or closes the popup when one shows.
    private void toggleEverySuggestion() {
        // The popup is closed when one is open. Otherwise it is filled from every(text), which,
        // unlike suggest, gets no caret.
        if (this.suggestionPopup != null) {
            hideSuggestions();
        } else if (this.suggestionProvider != null) {
            showFound(this.suggestionProvider.every(this.buffer.toString()));
        }
    }

    public int caret() {
        return this.editor.caret();
    }

    public int selectionStart() {
        return this.editor.selectionStart();
    }

    public int selectionEnd() {
        return this.editor.selectionEnd();
    }

    public String selectedText() {
        return this.buffer.substring(selectionStart(), selectionEnd());
    }

    /**
     * The anchor is the fixed end and the caret is the moving one. selectionStart and selectionEnd
     * give them in order.
     */
    @Override
    public TextBox select(final int anchor, final int caret) {
        this.editor.select(anchor, caret);
        this.editor.settle();
        return this;
    }

    @Override
    public TextBox selectAll() {
        this.editor.selectAll();
        this.editor.settle();
        return this;
    }

    void setInternalFilter(final UnaryOperator<String> filter) {
        this.filter = filter;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public TextHighlighter highlighter() {
        return this.highlighter;
    }

    @Override
    public TextBox setHighlighter(final TextHighlighter highlighter) {
        this.highlighter = Objects.requireNonNull(highlighter, "highlighter");
        // The editor is invalidated so the next layoutText re-runs syncStyled with the new
        // highlighter.
        this.editor.invalidate();
        return this;
    }

    @Override
    public TextBox setReadOnly(final boolean readOnly) {
        this.readOnly = readOnly;
        this.editor.invalidate();
        // Turning read-only on closes the popup. Turning it off reopens nothing.
        if (readOnly) {
            hideSuggestions();
        }
        return this;
    }

    public HorizontalAlignment textAlignment() {
        return this.textAlignment;
    }

    public TextBox setTextAlignment(final HorizontalAlignment alignment) {
        this.textAlignment = Objects.requireNonNull(alignment, "alignment");
        // The editor keeps its own copy of the alignment for placing the text.
        this.editor.setAlignment(alignment);
        return this;
    }

    public boolean selectsAllOnFocus() {
        return this.selectAllOnFocus;
    }

    public TextBox setSelectAllOnFocus(final boolean selectAll) {
        this.selectAllOnFocus = selectAll;
        return this;
    }

    public TextBox setSuggestionProvider(final SuggestionProvider provider) {
        this.suggestionProvider = provider;
        // Any open popup is closed, even when the same provider is set again.
        return hideSuggestions();
    }

    public int maxVisibleSuggestions() {
        return this.maxVisibleSuggestions;
    }

    public TextBox setMaxVisibleSuggestions(final int count) {
        // Zero or negative counts throw.
        if (count < 1) {
            throw new IllegalArgumentException("At least one suggestion must show: " + count);
        }
        this.maxVisibleSuggestions = count;
        return this;
    }

    public TextBox showSuggestions() {
        if (this.suggestionProvider == null) {
            return this;
        }
        // Without a provider nothing happens. Otherwise the result of suggest is shown or, when
        // empty, the popup is hidden.
        return showFound(this.suggestionProvider.suggest(this.buffer.toString(), caret()));
    }

    // Shows the given suggestions in the popup, or hides it when there are none.
    private TextBox showFound(final List<Suggestion> suggested) {
        // A read-only, disabled or detached box opens no popup and leaves any existing one
        // untouched.
        if (this.readOnly || !isEnabled() || !isAttached()) {
            return this;
        }
        // The list is copied, so later changes to the provider's list do not reach the popup.
        // List.copyOf also throws on a null list or null elements.
        final List<Suggestion> found = List.copyOf(suggested);
        if (found.isEmpty()) {
            return hideSuggestions();
        }
        // Each row is the suggestion style's line height plus 4.
        final float rowHeight = environment().text().lineHeight(this.suggestionTextStyle) + 4f;
        this.suggestions = found;
        // The first show builds the list and the overlay. Later calls only swap the items of the
        // existing list.
        if (this.suggestionList == null) {
            final ListViewImpl<Suggestion> list = new ListViewImpl<>(this.ui, this::suggestionCell);
            // Presses go to pressSuggestion and activations to acceptSuggestion, while selection
            // changes are ignored.
            list.route(this::pressSuggestion, this::acceptSuggestion, (index, previous) -> { });
            // Clicking a suggestion keeps the text cursor in this box: the list does not take focus.
            list.setFocusable(false);
            list.setTabbable(false);
            // With activation on click, a single click on a row accepts it.
            list.setActivateOnClick(true);
            nodeOf(list).setBackground(this.suggestionsPaint);
            list.setItems(found);
            this.suggestionList = list;
            // The overlay is created with this box's bounds.
            final Overlay popup = this.ui.overlays().popup(list, bounds());
            this.suggestionPopup = popup;
            // A popup closed from outside forgets its suggestions, unless a newer popup replaced it.
            popup.onEvent(Overlay.CLOSED, event -> {
                // hideSuggestions clears the fields before calling close, so for a close started
                // here this check fails and nothing is cleared twice.
                if (this.suggestionPopup == popup) {
                    this.suggestionPopup = null;
                    this.suggestionList = null;
                    this.suggestions = List.of();
                }
            });
        } else {
            this.suggestionList.setItems(found);
        }
        final ListViewImpl<Suggestion> list = this.suggestionList;
        list.setRowHeight(rowHeight);
        // The list is at least as wide as the box, and its height covers at most
        // maxVisibleSuggestions rows. For example, 12 suggestions, a limit of 8 and rows of 18
        // give 144.
        list.setMinSize(bounds().width(), 0f);
        list.setHeight(rowHeight * Math.min(this.maxVisibleSuggestions, found.size()));
        // The first row is pre-selected, so Enter or Tab can accept it without any arrow key.
        list.select(0);
        return this;
    }

    public TextBox hideSuggestions() {
        final Overlay popup = this.suggestionPopup;
        // The fields are cleared before close, which turns the CLOSED listener into a no-op. With
        // no popup open, the call only resets the fields.
        this.suggestionPopup = null;
        this.suggestionList = null;
        this.suggestions = List.of();
        if (popup != null) {
            popup.close();
        }
        return this;
    }

    /**
     * Empty while no popup is open.
     */
    public List<Suggestion> shownSuggestions() {
        return this.suggestions;
    }

    private Label suggestionCell(final Suggestion suggestion) {
        final Label label = this.ui.cellPadded(this.ui.label(suggestion.text()).setStyle(this.suggestionTextStyle));
        // Long suggestions are cut with an ellipsis inside the row.
        label.setOverflow(TextOverflow.ELLIPSIS);
        label.setAnchor(Anchor.MIDDLE_LEFT);
        return label;
    }

    // A press on a row: takes focus back when it moved away.
    private void pressSuggestion(final int index) {
        if (this.suggestionList != null) {
            // Marks the pressed row before focus returns.
            this.suggestionList.applySelect(index);
        }
        refocus();
    }

    // Returns focus to this box without running the focus lifecycle: the selection must survive.
    private void refocus() {
        // Nothing happens while this box already has focus. The flag is read by onFocusGained, and
        // finally clears it even if requestFocus throws.
        if (!isFocused()) {
            this.refocusing = true;
            try {
                requestFocus();
            } finally {
                this.refocusing = false;
            }
        }
    }

    // Inserts the chosen suggestion through a COMPLETE request.
    private void acceptSuggestion(final int index) {
        // An index outside the shown list, such as -1 for no selection, is ignored.
        if (index < 0 || index >= this.suggestions.size()) {
            return;
        }
        final Suggestion suggestion = this.suggestions.get(index);
        // The popup is hidden and focus restored before the request, so the completion edits a
        // focused box with no popup open.
        hideSuggestions();
        refocus();
        request(COMPLETE, suggestion, this::applySuggestion);
        this.editor.settle();
    }

    // Presses a suggestion into the text: an edit of its own range, which joins the undo history.
    private void applySuggestion(final Suggestion suggestion) {
        // A null suggestion or a disabled box makes no edit and reports nothing.
        if (suggestion == null || !isEnabled()) {
            return;
        }
        // The range is snapped to the current text.
        final int start = this.boundaries.snap(suggestion.start());
        final int end = this.boundaries.snap(suggestion.end());
        // completing stays set only during the edit, so Edits.userChanged skips suggestAfterEdit
        // for it. finally clears it even if the edit throws.
        this.completing = true;
        final boolean applied;
        try {
            applied = this.edits.edit(start, end, FieldText.singleLine(suggestion.text()), EditHistory.Kind.OTHER);
        } finally {
            this.completing = false;
        }
        // COMPLETED is reported only when the edit was applied, with the suggestion as both value
        // and previous value.
        if (applied) {
            report(COMPLETED, suggestion, suggestion);
        }
    }

    // Moves and closes the open popup first: Up/Down move through the suggestions, Enter/Tab press the highlighted one, Escape closes.
    // Up/Down wrap around; keys with Control or Alt are not handled here.
    private boolean suggestionKey(final KeyEvent event) {
        final Modifiers modifiers = event.modifiers();
        if (modifiers.control() || modifiers.alt() || this.suggestionList == null) {
            // Returning false lets handleKey continue with its normal editing, so Ctrl/Alt
            // combinations still edit while the popup is open.
            return false;
        }
        final Key key = event.key();
        // Up and Down act on every down action, while Escape and accepting need a PRESS.
        final boolean press = event.action() == KeyAction.PRESS;
        final int count = this.suggestions.size();
        final int current = this.suggestionList.selectedIndex();
        switch (key) {
            // Up from row 0 or from no selection wraps to the last row: with 5 suggestions, 0 goes
            // to 4.
            case UP -> this.suggestionList.select(current <= 0 ? count - 1 : current - 1);
            // Down from the last row or from no selection goes to row 0: with 5 suggestions, 4
            // goes to 0 and -1 goes to 0.
            case DOWN -> this.suggestionList.select(current >= 0 && current < count - 1 ? current + 1 : 0);
            case ESCAPE -> {
                if (!press) {
                    return false;
                }
                hideSuggestions();
            }
            default -> {
                // Enter, or Tab without Shift, accepts the highlighted row. Shift+Tab falls
                // through.
                if (press && current >= 0 && (key.isEnter() || key == Key.TAB && !modifiers.shift())) {
                    acceptSuggestion(current);
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    // The suggestions follow typing: a change opens them while a provider exists and this box has focus.
    private void suggestAfterEdit() {
        // An unfocused box never opens suggestions after an edit.
        if (this.suggestionProvider != null && isFocused()) {
            showSuggestions();
        }
    }

    @Override
    protected Set<String> requiredStyleKeys() {
        return REQUIRED;
    }

    @Override
    protected boolean acceptsTextInput() {
        return true;
    }

    public Validation validation() {
        return this.validity.validation();
    }

    @Override
    public TextBox setValidation(final Validation validation) {
        this.validity.set(validation);
        return this;
    }

    @Override
    public TextBox setValidator(final Function<? super TextBox, Validation> validator) {
        // The validator is wrapped as a supplier bound to this box. Null removes it.
        this.validity.setValidator(validator == null ? null : () -> validator.apply(this));
        return this;
    }

    @Override
    public void setConversionError(final Text message) {
        this.validity.setConversionError(message);
    }

    private void validated(final Validation validation, final Validation previous) {
        report(VALIDATED, validation, previous);
    }

    @Override
    protected void onApplyTheme(final Theme theme) {
        // The order matters because later keys fall back to values read just before: focused and
        // disabled paints to normal, the disabled text style to the text style, read-only and
        // placeholder styles to the disabled style. The suggestions paint tries
        // "textbox.suggestions", then "combobox.popup", then NONE.
        this.validity.applyTheme(theme, "textbox.invalid");
        this.themePadding = theme.insetsOr("textbox.padding", DEFAULT_PADDING);
        // Recomputed right after themePadding changes, so drop-down space is kept.
        updatePadding();
        this.normal = theme.paintOr("textbox.normal", Paint.NONE);
        this.focusedPaint = theme.paintOr("textbox.focused", this.normal);
        this.disabledPaint = theme.paintOr("textbox.disabled", this.normal);
        this.look = FieldLook.of(theme, DEFAULT_SELECTION, DEFAULT_CARET);
        this.textStyle = theme.textStyleOr("textbox.text", TextStyle.DEFAULT);
        this.disabledTextStyle = theme.textStyleOr("textbox.text.disabled", this.textStyle);
        this.readOnlyTextStyle = theme.textStyleOr("textbox.text.readonly", this.disabledTextStyle);
        this.suggestionsPaint = theme.paintOr("textbox.suggestions", theme.paintOr("combobox.popup", Paint.NONE));
        this.suggestionTextStyle = theme.textStyleOr("textbox.suggestion.text", this.textStyle);
        this.placeholderStyle = theme.textStyleOr("textbox.placeholder", this.disabledTextStyle);
        // An open list was created with the old paint, so its background is updated in place.
        if (this.suggestionList != null) {
            nodeOf(this.suggestionList).setBackground(this.suggestionsPaint);
        }
        // The editor is invalidated so the new styles take effect at the next layout and paint.
        this.editor.invalidate();
    }

    @Override
    protected void onEnabledChanged() {
        this.editor.invalidate();
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        this.lineHeight = Math.max(context.text().lineHeight(this.textStyle), context.text().lineHeight(this.disabledTextStyle));
        this.placeholderLine = TextLine.of(this.placeholder, this.placeholderStyle, context.text());
        // The preferred width is fixed, and the height is at least 20. For example, a line height
        // of 16 with a vertical padding of 8 gives 24.
        return new Size(DEFAULT_WIDTH, Math.max(20f, this.lineHeight + this.textPadding.vertical()));
    }

    @Override
    protected float baseline() {
        // The line is centred in the padded desired height, then the current style's ascent is
        // added. For example, a desired height of 24, top 4, vertical padding 8 and line height 14
        // give 4 + (24 - 8 - 14) / 2 = 5 before the ascent.
        return this.textPadding.top() + (desiredHeight() - this.textPadding.vertical() - this.lineHeight) * 0.5f
                + environment().text().ascent(style());
    }

    @Override
    protected void paint(final Painter painter, final Rect bounds) {
        // A disabled box skips validity styling entirely, with no validity face and no outline.
        final Paint face = !isEnabled() ? this.disabledPaint : this.validity.face(isFocused() ? this.focusedPaint : this.normal);
        face.paint(painter, bounds);
        if (isEnabled()) {
            this.validity.paintOutline(painter, bounds);
        }
        final boolean rightToLeft = isRightToLeft();
        // The padding is compared by identity. updatePadding builds a new Insets in drop-down
        // mode, so every call forces a recompute.
        if (!bounds.equals(this.contentFor) || this.textPadding != this.contentPadding
                || rightToLeft != this.contentRightToLeft) {
            this.contentBox = flow(bounds.shrink(this.textPadding));
            this.contentFor = bounds;
            this.contentPadding = this.textPadding;
            this.contentRightToLeft = rightToLeft;
        }
        final Rect contentBox = this.contentBox;
        // The line is centred vertically inside the content box.
        final float textY = contentBox.y() + (contentBox.height() - this.lineHeight) * 0.5f;
        // The last flag is true only for a focused, enabled, editable box.
        this.editor.paint(painter, contentBox, textY, this.lineHeight, this.look, style(), isFocused() && isEnabled() && !this.readOnly);
        if (this.dropDown) {
            // The drop-down arrow, mirrored to the left edge for right-to-left.
            final float arrowX = bounds.right() - basePadding().right() - 7f;
            this.arrow.down(painter, style().color(), rightToLeft ? bounds.x() + bounds.right() - arrowX - 7f : arrowX, contentBox.y() + (contentBox.height() - 4f) * 0.5f);
        }
    }

    private TextStyle style() {
        // A disabled box uses the disabled style even when it is also read-only.
        if (!isEnabled()) {
            return this.disabledTextStyle;
        }
        return this.readOnly ? this.readOnlyTextStyle : this.textStyle;
    }

    // Updates the styled spans from the current text, style and highlighter.
    private void syncStyled() {
        // The spans are rebuilt from the whole buffer each time layoutText runs.
        this.styled.update(this.buffer.toString(), style(), this.highlighter, isEnabled());
    }

    @Override
    protected void onPointerPress(final PointerButtonEvent event) {
        // Only left presses on an enabled box are handled.
        if (event.button() != MouseButton.LEFT || !isEnabled()) {
            return;
        }
        // In drop-down mode the trailing arrow band is the dropdown button: a click toggles the suggestion list instead
        // of placing the caret. Right-to-left places it at the left edge; otherwise at the right one.
        if (this.dropDown && (isRightToLeft() ? event.localX() < this.textPadding.right()
                : event.localX() >= bounds().width() - this.textPadding.right())) {
            toggleEverySuggestion();
            event.consume();
            return;
        }
        // The pointer x is shifted into text coordinates by the left inset before the editor
        // places the caret.
        this.editor.press(event, event.localX() - this.textPadding.left());
        this.editor.settle();
    }

    @Override
    protected void onDragStart(final DragEvent event) {
        // A text drag starts only when the press armed one. A read-only box offers only COPY, so
        // the source text can never be cut.
        if (event.button() == MouseButton.LEFT && isEnabled() && this.editor.editor().startDrag()) {
            this.movedWithin = false;
            event.startTransfer(Transfer.text(this.buffer.substring(this.editor.editor().dragFrom(),
                    this.editor.editor().dragTo())), this.readOnly ? EnumSet.of(DropEffect.COPY) : EnumSet.of(DropEffect.COPY, DropEffect.MOVE));
        } else {
            dragTo(event); // The press did not arm a drag: select from there instead.
        }
    }

    @Override
    protected void onPointerRelease(final PointerButtonEvent event) {
        if (event.button() == MouseButton.LEFT) {
            // Releasing the left button ends the editor's press state, whether or not a drag
            // happened.
            this.editor.editor().release();
            this.editor.settle();
        }
    }

    @Override
    protected void onDragOver(final TransferEvent event) {
        // Drops are considered only on an enabled, editable box carrying text. Otherwise the event
        // is neither accepted nor rejected.
        if (!isEnabled() || this.readOnly || !event.transfer().has(DataFormat.TEXT)) {
            return;
        }
        // The index is found with the same left-inset shift as pointer presses.
        final int index = dropIndexAt(event);
        if (event.source().orElse(null) == this && this.editor.editor().insideDrag(index)) {
            this.editor.editor().showDrop(-1); // Dropping onto the own selection changes nothing: not a valid target.
            event.reject();
        } else {
            this.editor.editor().showDrop(index);
            event.accept();
        }
    }

    @Override
    protected void onDragExit(final TransferEvent event) {
        // Passing -1 hides the drop indicator.
        this.editor.editor().showDrop(-1);
    }

    @Override
    protected void onDrop(final TransferEvent event) {
        final TextEditor textEditor = this.editor.editor();
        // The indicator is cleared before any early return, so it never outlives the drop.
        textEditor.showDrop(-1);
        final Optional<DropEffect> effect = event.effect();
        // Dropped text is made single-line before insertion.
        final Optional<String> dropped = event.transfer().get(DataFormat.TEXT).map(FieldText::singleLine);
        if (effect.isEmpty() || dropped.isEmpty() || this.readOnly || !isEnabled()) {
            return;
        }
        final int index = dropIndexAt(event);
        final int from = textEditor.dragFrom();
        final int to = textEditor.dragTo();
        // A move inside this box needs this box as the source, the MOVE effect and a drag range
        // still inside the buffer.
        if (event.source().orElse(null) == this && effect.get() == DropEffect.MOVE && from >= 0 && to <= this.buffer.length()) {
            if (index >= from && index <= to) {
                return; // Dropping onto the own selection is a no-op.
            }
            // One single edit: the dropped range lands at its insertion point, the gap in between follows it.
            final String moved = this.buffer.substring(from, to);
            this.movedWithin = true; // The transfer end must not cut a second time.
            // A single edit keeps the move as one undo step. For "abcdef" moving "de" (from 3, to
            // 5) to index 1, edit(1, 5, "de" + "bc") gives "adebcf". To index 6 instead, edit(3,
            // 6, "f" + "de") gives "abcfde".
            if (index < from) {
                this.edits.edit(index, to, moved + this.buffer.substring(index, from), EditHistory.Kind.OTHER);
            } else {
                this.edits.edit(from, index, this.buffer.substring(to, index) + moved, EditHistory.Kind.OTHER);
            }
        } else {
            // A copy, or text from another source, is inserted at the index. Nothing is removed
            // here, because removal on a move is handled at the source's transfer end.
            this.edits.edit(index, index, dropped.get(), EditHistory.Kind.OTHER);
        }
        this.editor.settle();
    }

    @Override
    protected void onTransferDone(final TransferEvent event) {
        final TextEditor textEditor = this.editor.editor();
        // The drag range is read before dragEnded is called.
        final int from = textEditor.dragFrom();
        final int to = textEditor.dragTo();
        textEditor.dragEnded();
        // Only a MOVE to another target cuts the source range here. A move within this box was
        // already applied in onDrop, and a read-only box keeps its text.
        if (event.effect().orElse(null) == DropEffect.MOVE && !this.movedWithin
                && !this.readOnly && from >= 0 && to <= this.buffer.length()) {
            this.edits.edit(from, to, "", EditHistory.Kind.OTHER);
            this.editor.settle();
        }
        // Reset for the next drag, whatever the outcome.
        this.movedWithin = false;
    }

    // The text index under the drop position.
    private int dropIndexAt(final TransferEvent event) {
        return this.editor.indexAt(event.localX() - this.textPadding.left());
    }

    @Override
    protected void onDrag(final DragEvent event) {
        dragTo(event);
    }

    // Selection dragging shared by drag events and a drag start that did not arm a text drag.
    private void dragTo(final DragEvent event) {
        // Drags after a triple click do not change the selection.
        if (event.button() == MouseButton.LEFT && isEnabled() && event.clicks() < 3) {
            this.editor.drag(event, event.localX() - this.textPadding.left());
            this.editor.settle();
        }
    }

    @Override
    protected void onFocusGained(final FocusEvent event) {
        // The return from the popup only notifies the editor. selectAllOnFocus is not applied and
        // the selection is kept.
        if (this.refocusing) {
            this.editor.moved();
            return; // The selection survives the return from the popup.
        }
        this.editor.focusGained(this.selectAllOnFocus, isFocusFromPress());
        // A focus from a press is not settled here, since the press handler of this class ends
        // with its own settle.
        if (!isFocusFromPress()) {
            this.editor.settle();
        }
    }

    @Override
    protected void onFocusLost(final FocusEvent event) {
        this.editor.focusLost();
        // The suggestions stay while the pointer is over their list.
        if (this.suggestionList == null || !nodeOf(this.suggestionList).isHoverWithin()) {
            hideSuggestions();
        }
    }

    @Override
    protected void onKey(final KeyEvent event) {
        handleKey(event);
        // Settled after every key, handled or not.
        this.editor.settle();
    }

    private void handleKey(final KeyEvent event) {
        // Only down actions of an enabled box are handled; releases do nothing.
        if (event.action().isDown() && isEnabled()) {
            if (this.suggestionPopup != null && suggestionKey(event)) {
                event.consume();
                return;
            }
            // An open popup does not swallow every key: editing stays usable alongside it.
            final Key key = event.key();
            final Modifiers modifiers = event.modifiers();
            // Exactly Alt, with no other modifier. Repeats are consumed but do not toggle again.
            if (this.dropDown && key == Key.DOWN && modifiers.equals(Modifiers.of(Modifier.ALT))) {
                if (event.action() == KeyAction.PRESS) {
                    toggleEverySuggestion();
                }
                event.consume();
                return;
            }
            // Ctrl+Space, without Alt, opens suggestions only when a provider exists. The matching
            // space character is dropped in onChar.
            if (key == Key.SPACE && modifiers.control() && !modifiers.alt() && this.suggestionProvider != null) {
                if (event.action() == KeyAction.PRESS) {
                    showSuggestions();
                }
                event.consume();
                return;
            }
            if (key.isEnter() && event.action() == KeyAction.PRESS) {
                // Enter is consumed only when SUBMIT or SUBMITTED is heard.
                final boolean heard = isHandled(SUBMIT) || isHandled(SUBMITTED);
                // When the SUBMIT request is allowed, SUBMITTED is reported with the current text
                // as both values.
                if (request(SUBMIT)) {
                    final String text = this.buffer.toString();
                    report(SUBMITTED, text, text);
                }
                if (heard) {
                    event.consume();
                }
                return;
            }
            final boolean handled = this.editor.key(key, modifiers, event.shortcutModifier());
            // Keys that type a character are consumed even when the editor ignores them; onChar
            // then inserts the character.
            if (handled || TextEditor.typesCharacter(key, modifiers)) {
                event.consume();
            }
        }
    }

    @Override
    protected void onChar(final CharEvent event) {
        if (!isEnabled()) {
            return;
        }
        final int codePoint = event.codePoint();
        // Characters that FieldText does not consider typeable are left unconsumed.
        if (!FieldText.isTypeable(codePoint)) {
            return;
        }
        // The space of the control + space shortcut is eaten whole.
        if (codePoint == ' ' && event.modifiers().control() && !event.modifiers().alt() && this.suggestionProvider != null) {
            event.consume();
            return;
        }
        // The code point replaces the selection or is inserted at the caret, and the change flows
        // back through Edits.
        this.editor.type(codePoint);
        this.editor.settle();
        event.consume();
    }

    private void changed(final String previous) {
        // The editor is told about the new text before any listener sees it.
        this.editor.moved();
        report(EDITED, this.buffer.toString(), previous);
        // The lengths are only counted when MODIFIED is heard.
        if (isHandled(MODIFIED)) {
            // MODIFIED carries code point counts: going from "ab" to "abc" reports 3 with previous
            // 2.
            report(MODIFIED, codePoints(), previous.codePointCount(0, previous.length()));
        }
        // Validity is checked last, so the validation sees the new text after the events.
        this.validity.check();
    }

    private int codePoints() {
        return this.buffer.codePointCount(0, this.buffer.length());
    }

    // The display spans restyled for the selection, rebuilt only when the spans or the style change.
    private TextSpan[] selectedSpans(final TextStyle style) {
        // layoutText replaces displaySpans with a new array, which invalidates this cache by
        // reference.
        if (this.selectedSpansFor != this.displaySpans || this.selectedSpansStyle != style) {
            final TextSpan[] spans = new TextSpan[this.displaySpans.length];
            for (int i = 0; i < spans.length; i++) {
                // Every span keeps its text but takes the single given style.
                spans[i] = new TextSpan(this.displaySpans[i].text(), style);
            }
            this.selectedSpans = spans;
            this.selectedSpansFor = this.displaySpans;
            this.selectedSpansStyle = style;
        }
        return this.selectedSpans;
    }

    @Override
    protected Object snapshotState() {
        // The snapshot holds the text, caret, anchor and maxLength.
        return new State(this.buffer.toString(), this.editor.caret(), this.editor.anchor(), this.maxLength);
    }

    /** Glue between the single-line model and the shared caret machinery. */
    private final class Editing implements LineEditor.Owner {
        @Override public Environment environment() {
            return TextBoxImpl.this.environment();
        }

        @Override public void repaintAfter(final long millis) {
            TextBoxImpl.this.repaintAfter(millis);
        }

        @Override public boolean isReadOnly() {
            return TextBoxImpl.this.readOnly;
        }

        @Override public boolean allowsCopy() {
            return true;
        }

        @Override public boolean dragsText() {
            return true;
        }

        @Override public float layoutText(final TextMetrics metrics) {
            final TextBoxImpl box = TextBoxImpl.this;
            // Refreshes the styled spans and their x offsets for the whole buffer, then returns
            // the total text width.
            box.syncStyled();
            box.displaySpans = box.styled.spans(0, box.buffer.length());
            box.displayX = StyledText.offsets(metrics, box.displaySpans);
            return StyledText.extent(metrics, box.displaySpans, box.displayX);
        }

        @Override public float xForIndex(final TextMetrics metrics, final int index) {
            // Index 0 is 0 without measuring; other indices measure the styled prefix.
            return index == 0 ? 0f : TextBoxImpl.this.styled.width(metrics, 0, index);
        }

        @Override public int indexForX(final TextMetrics metrics, final float x) {
            final TextBoxImpl box = TextBoxImpl.this;
            // Picks the text boundary between 0 and the buffer's end whose x is nearest to the
            // given x.
            return box.boundaries.nearest(0, box.buffer.length(), x, index -> xForIndex(metrics, index));
        }

        @Override public void drawText(final Painter painter, final float originX, final float left, final float y, final TextStyle style) {
            final TextBoxImpl box = TextBoxImpl.this;
            // An empty buffer draws the placeholder instead, unless the look hides it while this
            // box is focused.
            if (box.buffer.isEmpty()) {
                if (!box.placeholderLine.isEmpty() && (!box.look.hidePlaceholder() || !box.isFocused())) {
                    box.placeholderLine.draw(painter, left, y);
                }
                return;
            }
            // A null style draws the highlighted spans. Any other style draws the same text
            // restyled, through the cached selectedSpans.
            final TextSpan[] spans = style == null ? box.displaySpans : box.selectedSpans(style);
            for (int i = 0; i < spans.length; i++) {
                painter.text(spans[i], originX + box.displayX[i], y);
            }
        }

        @Override public float placeholderWidth() {
            return TextBoxImpl.this.placeholderLine.width();
        }

        @Override public boolean rightToLeft() {
            return TextBoxImpl.this.isRightToLeft();
        }

        @Override public void selectAll() {
            TextBoxImpl.this.selectAll();
        }

        @Override public void type(final int start, final int end, final int codePoint) {
            // Typed characters are recorded as TYPE edits, while deletes take the kind the editor
            // passes.
            TextBoxImpl.this.edits.edit(start, end, Character.toString(codePoint), EditHistory.Kind.TYPE);
        }

        @Override public void delete(final int start, final int end, final EditHistory.Kind kind) {
            TextBoxImpl.this.edits.edit(start, end, "", kind);
        }

        @Override public void paste(final int start, final int end) {
            // The clipboard text, made single-line, is inserted as one edit.
            TextBoxImpl.this.environment().clipboardText()
                    .map(FieldText::singleLine)
                    .ifPresent(text -> TextBoxImpl.this.edits.edit(start, end, text, EditHistory.Kind.OTHER));
        }

        @Override public void copy(final int start, final int end) {
            // The clipboard receives the raw substring of the range.
            TextBoxImpl.this.environment().setClipboardText(TextBoxImpl.this.buffer.substring(start, end));
        }

        @Override public boolean undo() {
            // The editor's undo and redo pass true, unlike the public undo and redo, which pass
            // false.
            return TextBoxImpl.this.edits.undo(true);
        }

        @Override public boolean redo() {
            return TextBoxImpl.this.edits.redo(true);
        }

        // A caret move closes the suggestions.
        @Override public void beforeMove() {
            TextBoxImpl.this.hideSuggestions();
        }

        @Override
        public void caretMoved(final int previousAnchor, final int previousCaret, final int anchor, final int caret) {
            if (TextBoxImpl.this.isHandled(TextEntry.CARET_MOVED)) {
                // The caret objects are built only when CARET_MOVED is heard.
                TextBoxImpl.this.report(TextEntry.CARET_MOVED, new TextEntry.Caret(anchor, caret),
                        new TextEntry.Caret(previousAnchor, previousCaret));
            }
        }
    }

    /** Glue between the shared edit logic and this field. */
    private final class Edits implements PlainEdits.Field {
        @Override public boolean isReadOnly() {
            return TextBoxImpl.this.readOnly;
        }

        @Override public int maxLength() {
            return TextBoxImpl.this.maxLength;
        }

        @Override public String clean(final String text) {
            // Every edit's text is made single-line before it is applied.
            return FieldText.singleLine(text);
        }

        @Override public UnaryOperator<String> filter() {
            return TextBoxImpl.this.filter;
        }

        @Override public boolean hearsEdits() {
            // True when MODIFY or TextInput EDIT has a handler.
            return
                    TextBoxImpl.this.isHandled(TextEntry.MODIFY) || TextBoxImpl.this.isHandled(TextInput.EDIT);
        }

        @Override public boolean askModify() {
            // MODIFY is a request, so its result decides whether the edit may go on.
            return TextBoxImpl.this.request(TextEntry.MODIFY);
        }

        @Override public void askEdit(final String candidate, final Consumer<String> apply) {
            // The candidate text goes out with an EDIT request together with the consumer that
            // applies it.
            TextBoxImpl.this.request(TextInput.EDIT, candidate, apply);
        }

        @Override public long millis() {
            // Time from the environment's clock.
            return TextBoxImpl.this.environment().millis();
        }

        // Completions edit with completing set: no suggestions open for the own completion edit.
        @Override public void userChanged(final String previous) {
            TextBoxImpl.this.changed(previous);
            // Plain typing reopens or refreshes suggestions, while a completion's own edit skips
            // it.
            if (!TextBoxImpl.this.completing) {
                TextBoxImpl.this.suggestAfterEdit();
            }
        }

        @Override public void userUndid(final String previous) {
            // Undo and redo, like code-driven changes below, close the popup instead of refreshing
            // it.
            TextBoxImpl.this.hideSuggestions();
            TextBoxImpl.this.changed(previous);
        }

        @Override public void codeChanged(final String previous, final boolean caretMoved) {
            TextBoxImpl.this.hideSuggestions();
            TextBoxImpl.this.changed(previous);
        }
    }
}

package org.renvebex.strata.core.control.field;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.component.Validation;
import org.renvebex.strata.api.control.attribute.text.TextEntry;
import org.renvebex.strata.api.control.attribute.text.TextInput;
import org.renvebex.strata.api.control.field.TextArea;
import org.renvebex.strata.api.event.input.CharEvent;
import org.renvebex.strata.api.event.input.DragEvent;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.event.input.ScrollEvent;
import org.renvebex.strata.api.extension.Environment;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextHighlighter;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextSpan;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.Motion;
import org.renvebex.strata.core.control.Validity;
import org.renvebex.strata.core.layout.ScrollTrack;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.state.ConversionTarget;
import org.renvebex.strata.core.text.LineBreaks;
import org.renvebex.strata.core.text.StyledText;
import org.renvebex.strata.core.text.TextLine;

/**
 * The core {@link TextArea}: a plain-text editor over a {@link PlainBuffer}, laid out in
 * rows that optionally wrap, with vertical and horizontal scrollbars as needed.
 *
 * <p>Caret, selection, clipboard and undo handling live in a shared {@link TextEditor};
 * this class adds the row layout, scrolling and painting.
 */
public final class TextAreaImpl extends BuiltInComponent<TextArea> implements TextArea, ConversionTarget {

  /** Lines scrolled per wheel click. */
  public static final int WHEEL_LINES = 3;

  private static final Set<String> REQUIRED = Set.of(
      "textbox.normal",
      "textbox.focused",
      "textbox.disabled",
      "scroll.thumb"
  );
  private static final Paint DEFAULT_SELECTION = Paint.solid(0x806A9FFF);
  private static final Paint DEFAULT_CARET = Paint.solid(0xFFE0E0E0);

  /** Space a shown scrollbar takes from the text. */
  private static final float GUTTER = 8.0f;

  /** Extra selection width marking a selected line break at the end of a hard row. */
  private static final float LINE_BREAK_WIDTH = 3.0f;

  /** Padding used when the theme sets none. */
  public static final Insets DEFAULT_PADDING = Insets.of(4.0f);

  // ---- content --------------------------------------------------------------------

  private final Validity validity;

  // ---- editing ----------------------------------------------------------------------

  private final PlainBuffer buffer = new PlainBuffer();
  private final TextBoundaries boundaries = new TextBoundaries(buffer);
  private final TextEditor editor;
  private final PlainEdits edits;

  // ---- state ------------------------------------------------------------------------

  private final ScrollTrack bar = new ScrollTrack(true);
  private final ScrollTrack horizontalBar = new ScrollTrack(false);

  /* Bound method references, built once so the per-frame paint path allocates nothing. */
  private final Runnable drawContent = this::drawContent;
  private final Runnable drawRow = this::drawRow;
  private int maxLength = Integer.MAX_VALUE;
  private boolean wrap = true;
  private int visibleLines = 4;
  private Insets textPadding = DEFAULT_PADDING;
  private Insets setPadding;
  private Insets themePadding = DEFAULT_PADDING;

  private boolean readOnly;
  private boolean acceptsTab;
  private HorizontalAlignment textAlignment = HorizontalAlignment.LEFT;
  private float alignment;

  private float scrollX;
  private float scrollY;
  private long smoothMillis;
  /** Eases the vertical scroll offset through {@link #scrollTo(float)}. */
  private final Motion glide = new Motion(offset -> {
    if (scrollTo(offset)) {
      repaint();
    }
  });
  private boolean revealPending;
  private boolean draggingBar;
  private boolean draggingHorizontalBar;
  private float barGrab;

  // ---- theme ------------------------------------------------------------------------

  private Paint normal = Paint.NONE;
  private Paint focusedPaint = Paint.NONE;
  private Paint disabledPaint = Paint.NONE;
  private FieldLook look = FieldLook.plain(DEFAULT_SELECTION, DEFAULT_CARET);
  private Text placeholder = Text.empty();
  private TextStyle placeholderStyle = TextStyle.DEFAULT;
  private TextLine placeholderLine = TextLine.EMPTY;
  private Paint thumb = Paint.NONE;
  private Paint thumbHovered = Paint.NONE;
  private Paint track = Paint.NONE;

  /* Content styles for the enabled, disabled and read-only states. */
  private TextStyle textStyle = TextStyle.DEFAULT;
  private TextStyle disabledTextStyle = TextStyle.DEFAULT;
  private TextStyle readOnlyTextStyle = TextStyle.DEFAULT;
  private float lineHeight;

  // ---- wrapped rows -------------------------------------------------------------------

  /* Parallel row arrays, grown together: row i covers [rowStart[i], rowEnd[i]) with its
   * spans, their x-offsets and total width kept beside it -- nothing moves on scroll. */
  private boolean rowsDirty = true;
  private float rowsWidth;
  private float rowsHeight;
  private TextStyle rowsStyle;
  private int rowCount;
  private int[] rowStart = new int[8];
  private int[] rowEnd = new int[8];
  /* True where the paragraph line wraps past this row. */
  private boolean[] rowSoft = new boolean[8];
  private TextSpan[][] rowSpans = new TextSpan[8][];
  private float[][] rowSpanX = new float[8][];
  private float[] rowWidth = new float[8];
  // ---- cached visuals ------------------------------------------------------------------

  /** Leading inset per row, in pixels, for the non-left paragraph alignments. */
  private float[] rowShift = new float[8];
  private float shiftedFor = Float.NaN;
  /** Layout direction the row shifts were computed for. */
  private boolean alignedRightToLeft;
  private final StyledText styled = new StyledText();
  private TextHighlighter highlighter = TextHighlighter.NONE;
  private float widestRow;
  private boolean barShown;
  private boolean horizontalBarShown;
  private Rect contentBox = Rect.ZERO;
  private Rect viewport = Rect.ZERO;
  private float maxScrollX;
  private float maxScrollY;

  private boolean visualsDirty = true;
  private int caretRow;
  private float caretX;
  /** Selection band per row as offsets from the row's own start; equal means no band. */
  private float[] selectionX0 = new float[8];
  private float[] selectionX1 = new float[8];

  private Rect innerFor;
  private Insets innerPadding;
  private Rect barTrack;
  private Rect horizontalTrack;
  private Rect caretRect;
  /* Reused clip rectangles, one set per row. */
  private Rect[] selectedRects = new Rect[8];
  private Rect[] beforeClips = new Rect[8];
  private Rect[] afterClips = new Rect[8];
  private TextSpan[][] selectedSpans = new TextSpan[8][];
  /* The spans a cached selected set was derived from: the cache is trusted only while
   * the source row keeps the same run array, so a restyled row drops it on its own. */
  private TextSpan[][] selectedSpansFor = new TextSpan[8][];
  private TextStyle selectedSpansStyle;

  // ---- row paint scratch: the row a drawRow call reads, set per row ----------------

  private Painter painter;
  private TextSpan[] drawnSpans;
  private float[] drawnOffsets;
  private float drawnX;
  private float drawnY;

  public TextAreaImpl(final ComponentFactoryImpl ui) {
    super(ui);
    this.validity = new Validity(node(), this::validated);
    this.editor = new TextEditor(
        this.buffer, this.boundaries, new Editing(), new RowMoves(), this::caretMoved);
    this.edits = new PlainEdits(this.buffer, this.boundaries, this.editor, new Edits());
    setCursor(CursorKind.TEXT);
    setContextMenu(TextMenus.create(
        ui, this.editor, this.editor::settle, this::canUndo, this::canRedo));
    setMinSize(20.0f, 20.0f);
  }

  // =====================================================================================
  // content
  // =====================================================================================

  public String text() {
    return this.buffer.toString();
  }

  @Override
  public TextArea setText(final String text) {
    // Line endings are normalized before the text is cut to maxLength, so the limit counts the
    // normalized text.
    final String clean =
        PlainEdits.truncate(FieldText.lines(Objects.requireNonNull(text, "text")),
            this.maxLength);
    // Setting the same content is a no-op: the caret stays, the history survives and no event
    // fires.
    if (!this.buffer.contentEquals(clean)) {
      final String previous = this.buffer.toString();
      this.buffer.set(clean);
      // A replaced text puts the caret at the end and clears the undo history, so undo cannot
      // return to the old content.
      this.editor.place(this.buffer.length());
      this.edits.history().clear();
      this.scrollX = 0.0f;
      this.scrollY = 0.0f;
      // Passing false drops any pending reveal; the scroll offsets were reset to the top just
      // above.
      changed(previous, false);
      this.editor.settle();
    }
    return this;
  }

  @Override
  public TextArea insert(final String text) {
    return change(selectionStart(), selectionEnd(), text, true);
  }

  @Override
  public TextArea replace(final int start, final int end, final String text) {
    return change(start, end, text, false);
  }

  /** Applies one edit and settles the editor. */
  private TextArea change(final int start, final int end, final String text,
      final boolean collapse) {
    this.edits.change(start, end, text, collapse);
    this.editor.settle();
    return this;
  }

  @Override
  public TextArea append(final String text) {
    return change(this.buffer.length(), this.buffer.length(), text, false);
  }

  @Override
  public TextArea delete(final int start, final int end) {
    return change(start, end, "", false);
  }

  // =====================================================================================
  // history
  // =====================================================================================

  /** Whether an edit can be undone. */
  public boolean canUndo() {
    return this.edits.history().canUndo();
  }

  /** Whether an edit can be redone. */
  public boolean canRedo() {
    return this.edits.history().canRedo();
  }

  @Override
  public TextArea undo() {
    this.edits.undo(false);
    this.editor.settle();
    return this;
  }

  @Override
  public TextArea redo() {
    this.edits.redo(false);
    this.editor.settle();
    return this;
  }

  @Override
  public TextArea clearHistory() {
    this.edits.history().clear();
    return this;
  }

  public int historyLimit() {
    return this.edits.history().limit();
  }

  @Override
  public TextArea setHistoryLimit(final int edits) {
    if (edits < 0) {
      throw new IllegalArgumentException("History limit must not be negative: " + edits);
    }
    this.edits.history().setLimit(edits);
    return this;
  }

  // =====================================================================================
  // editor-host queries
  // =====================================================================================

  /** The amount of text, in Unicode code points. */
  public int length() {
    return codePoints();
  }

  public boolean isEmpty() {
    return this.buffer.isEmpty();
  }

  @Override
  public TextArea clear() {
    return setText("");
  }

  public int maxLength() {
    return this.maxLength;
  }

  @Override
  public TextArea setMaxLength(final int maxLength) {
    if (maxLength < 0) {
      throw new IllegalArgumentException("Max length must not be negative: " + maxLength);
    }
    this.maxLength = maxLength;
    if (codePoints() > maxLength) {
      // The cut is made at a code-point offset, so a surrogate pair is never split. It goes
      // through change, so it takes part in the edit history and events.
      change(this.buffer.offsetByCodePoints(0, maxLength), this.buffer.length(), "", false);
    }
    return this;
  }

  // =====================================================================================
  // wrapping and size
  // =====================================================================================

  /** Whether rows wrap at the viewport width. */
  public boolean wraps() {
    return this.wrap;
  }

  public TextArea setWrap(final boolean wrap) {
    if (this.wrap != wrap) {
      this.wrap = wrap;
      // Turning wrap off or on changes the row layout, and horizontal scrolling only exists
      // without wrap, so the offset restarts at 0.
      this.scrollX = 0.0f;
      this.rowsDirty = true;
      this.editor.moved();
    }
    return this;
  }

  /** Sets the preferred number of visible lines. */
  public TextArea setVisibleLines(final int lines) {
    if (lines < 1) {
      throw new IllegalArgumentException("At least one line must show: " + lines);
    }
    this.visibleLines = lines;
    invalidateLayout();
    return this;
  }

  @Override
  public TextArea setTextPadding(final Insets padding) {
    this.setPadding = Objects.requireNonNull(padding, "padding");
    this.textPadding = padding;
    this.rowsDirty = true;
    invalidateLayout();
    return this;
  }

  @Override
  public TextArea clearTextPadding() {
    this.setPadding = null;
    this.textPadding = this.themePadding;
    this.rowsDirty = true;
    invalidateLayout();
    return this;
  }

  // =====================================================================================
  // caret and selection
  // =====================================================================================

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

  @Override
  public TextArea select(final int anchor, final int caret) {
    this.editor.select(anchor, caret);
    this.editor.settle();
    return this;
  }

  @Override
  public TextArea selectAll() {
    this.editor.selectAll();
    this.editor.settle();
    return this;
  }

  public boolean isReadOnly() {
    return this.readOnly;
  }

  public TextHighlighter highlighter() {
    return this.highlighter;
  }

  /** Sets the highlighter; the next layout pass styles the content. */
  @Override
  public TextArea setHighlighter(final TextHighlighter highlighter) {
    this.highlighter = Objects.requireNonNull(highlighter, "highlighter");
    this.rowsDirty = true;
    return this;
  }

  @Override
  public TextArea setReadOnly(final boolean readOnly) {
    this.readOnly = readOnly;
    return this;
  }

  // =====================================================================================
  // scrolling and lines
  // =====================================================================================

  public float scrollY() {
    return this.scrollY;
  }

  /**
   * Sets the vertical scroll offset directly, clamped to the content. Any in-flight
   * scroll glide stops: the offset reads true at return.
   */
  public TextArea setScrollY(final float scrollY) {
    if (Float.isNaN(scrollY)) {
      throw new IllegalArgumentException("Scroll offset is NaN");
    }
    this.glide.stop();
    // Only the lower bound applies here; the upper bound is clamped by ensureRows, now if laid out
    // or at the next paint.
    this.scrollY = Math.max(0.0f, scrollY);
    this.revealPending = false; // An explicit position wins over follow mode.
    if (isLaidOut()) {
      ensureRows();
    }
    repaint();
    return this;
  }

  /**
   * Scrolls the viewport to the caret. On a laid-out component this settles at once;
   * on one not yet laid out the reveal is deferred until the next paint. Any
   * in-flight scroll glide stops.
   */
  public TextArea scrollToCaret() {
    this.glide.stop();
    repaint();
    if (isLaidOut()) {
      ensureRows();
      updateVisuals();
      this.revealPending = false;
      revealCaret();
    } else {
      this.revealPending = true;
    }
    return this;
  }

  /** True once the component is attached and measured. */
  private boolean isLaidOut() {
    return isAttached() && this.lineHeight > 0.0f;
  }

  /** The number of paragraph lines; a trailing newline opens a final empty one. */
  public int lineCount() {
    int lines = 1;
    // Counts newline characters: "a\nb\n" gives 3 lines, and an empty buffer gives 1.
    int i = this.buffer.indexOf("\n", 0);
    while (i >= 0) {
      lines++;
      i = this.buffer.indexOf("\n", i + 1);
    }
    return lines;
  }

  /** The zero-based paragraph line that {@code index} is on. */
  public int lineOf(final int index) {
    final int end = Math.max(0, Math.min(index, this.buffer.length()));
    int line = 0;
    int i = this.buffer.indexOf("\n", 0);
    // A newline at the index itself does not count, so a newline belongs to the line it ends.
    while (i >= 0 && i < end) {
      line++;
      i = this.buffer.indexOf("\n", i + 1);
    }
    return line;
  }

  /**
   * The offset a paragraph line starts at; an index past {@link #lineCount() the last
   * line} throws.
   */
  public int lineStart(final int line) {
    if (line < 0) {
      throw new IndexOutOfBoundsException("No line " + line);
    }
    int start = 0;
    // Each step moves past one newline; line 0 always starts at offset 0.
    for (int i = 0; i < line; i++) {
      final int newline = this.buffer.indexOf("\n", start);
      if (newline < 0) {
        throw new IndexOutOfBoundsException(
            "No line " + line + " in " + (i + 1) + " lines");
      }
      start = newline + 1;
    }
    return start;
  }

  /** The zero-based position of {@code index} in its paragraph line, in code points. */
  public int columnOf(final int index) {
    // The index is snapped to a character boundary first, so a column count never starts inside a
    // surrogate pair.
    final int at = this.boundaries.snap(index);
    return this.buffer.codePointCount(startOfLineAt(at), at);
  }

  // =====================================================================================
  // options
  // =====================================================================================

  /** Whether Tab edits the text instead of moving focus. */
  public boolean acceptsTab() {
    return this.acceptsTab;
  }

  public HorizontalAlignment textAlignment() {
    return this.textAlignment;
  }

  /** The alignment fraction, mirrored for right-to-left layout. */
  private float alignment() {
    return this.alignedRightToLeft ? 1.0f - this.alignment : this.alignment;
  }

  /** Sets paragraph alignment; stretch aligns like left. */
  public TextArea setTextAlignment(final HorizontalAlignment alignment) {
    this.textAlignment = Objects.requireNonNull(alignment, "alignment");
    this.alignment = switch (alignment) {
      case CENTER -> 0.5f;
      case RIGHT -> 1.0f;
      case LEFT, STRETCH -> 0.0f;
    };
    this.shiftedFor = Float.NaN;
    this.visualsDirty = true;
    return this;
  }

  public TextArea setAcceptsTab(final boolean accepts) {
    this.acceptsTab = accepts;
    return this;
  }

  // =====================================================================================
  // component plumbing
  // =====================================================================================

  @Override
  protected Set<String> requiredStyleKeys() {
    return REQUIRED;
  }

  @Override
  protected boolean acceptsTextInput() {
    return true;
  }

  /** The current validation outcome. */
  public Validation validation() {
    return this.validity.validation();
  }

  /** Installs an ad-hoc outcome outside the validator cycle. */
  @Override
  public TextArea setValidation(final Validation validation) {
    this.validity.set(validation);
    return this;
  }

  @Override
  public TextArea setValidator(final Function<? super TextArea, Validation> validator) {
    this.validity.setValidator(validator == null ? null : () -> validator.apply(this));
    return this;
  }

  /** Shows a conversion failure through the validation state. */
  @Override
  public void setConversionError(final Text message) {
    this.validity.setConversionError(message);
  }

  private void validated(final Validation validation, final Validation previous) {
    report(VALIDATED, validation, previous);
  }

  // =====================================================================================
  // theme
  // =====================================================================================

  @Override
  protected void onApplyTheme(final Theme theme) {
    this.smoothMillis = Motion.millis(theme, "scroll.smooth");
    this.validity.applyTheme(theme, "textbox.invalid");
    this.themePadding = themePadding(theme);
    // An explicit setTextPadding survives theme reapplication.
    if (this.setPadding == null) {
      this.textPadding = this.themePadding;
    }
    this.normal = theme.paintOr("textbox.normal", Paint.NONE);
    // Focused and disabled faces fall back to the normal one.
    this.focusedPaint = theme.paintOr("textbox.focused", this.normal);
    this.disabledPaint = theme.paintOr("textbox.disabled", this.normal);
    this.look = FieldLook.of(theme, DEFAULT_SELECTION, DEFAULT_CARET);
    this.thumb = theme.paintOr("scroll.thumb", Paint.NONE);
    this.thumbHovered = theme.paintOr("scroll.thumb.hovered", this.thumb);
    this.track = theme.paintOr("scroll.track", Paint.NONE);
    this.textStyle = theme.textStyleOr("textbox.text", TextStyle.DEFAULT);
    this.disabledTextStyle = theme.textStyleOr("textbox.text.disabled", this.textStyle);
    this.readOnlyTextStyle = theme.textStyleOr("textbox.text.readonly", this.disabledTextStyle);
    this.placeholderStyle = theme.textStyleOr("textbox.placeholder", this.disabledTextStyle);
    this.rowsDirty = true;
  }

  private static Insets themePadding(final Theme theme) {
    return theme.insets("textarea.padding")
        .or(() -> theme.insets("textbox.padding"))
        .orElse(DEFAULT_PADDING);
  }

  // =====================================================================================
  // layout
  // =====================================================================================

  @Override
  protected Size measure(final MeasureContext context, final float availableWidth,
      final float availableHeight) {
    final TextMetrics metrics = context.text();
    this.placeholderLine = TextLine.of(this.placeholder, this.placeholderStyle, metrics);
    // The row height is the largest of the three state styles. Switching between enabled, disabled
    // and read-only keeps the same row pitch and scroll range.
    this.lineHeight = Math.max(metrics.lineHeight(this.textStyle),
        Math.max(metrics.lineHeight(this.disabledTextStyle),
            metrics.lineHeight(this.readOnlyTextStyle)));
    this.rowsDirty = true;
    // The preferred width is fixed; the height fits visibleLines rows plus the vertical padding.
    return new Size(160.0f, this.visibleLines * this.lineHeight + this.textPadding.vertical());
  }

  private TextStyle style() {
    if (!isEnabled()) {
      return this.disabledTextStyle;
    }
    return this.readOnly ? this.readOnlyTextStyle : this.textStyle;
  }

  /**
   * Rebuilds wrapped rows when the inner size, the style or the content changed, then
   * lays out the viewport and scrollbars, clamps the scroll offsets and aligns the rows.
   * Called on every paint and pointer query, so it must be cheap when nothing changed.
   */
  private void ensureRows() {
    final Rect bounds = bounds();
    // The padding is compared by identity, so only a different Insets object rebuilds the box. An
    // equal but different padding object also recomputes it, which is harmless.
    if (!bounds.equals(this.innerFor)
        || this.textPadding != this.innerPadding) {
      this.contentBox = bounds.shrink(this.textPadding);
      this.innerFor = bounds;
      this.innerPadding = this.textPadding;
    }
    final Rect inner = this.contentBox;
    final TextStyle style = style();
    // The row layout depends on text, width, height, style, wrap, highlighter and padding. Each
    // setter for these flags rowsDirty, and a change in size or style is caught here.
    if (this.rowsDirty
        || inner.width() != this.rowsWidth
        || inner.height() != this.rowsHeight
        || style != this.rowsStyle) {
      this.rowsDirty = false;
      this.rowsWidth = inner.width();
      this.rowsHeight = inner.height();
      this.rowsStyle = style;
      // Content is styled once per rebuild. buildRows and the width measure then read from this
      // styled copy rather than from the buffer.
      this.styled.update(this.buffer.toString(), style, this.highlighter, isEnabled());
      final TextMetrics metrics = environment().text();
      buildRows(metrics, style,
          this.wrap ? inner.width() : Float.POSITIVE_INFINITY);
      // The total uses the first layout. If the narrower second pass adds rows, the bar is already
      // shown, and the total is recomputed below.
      final float total = this.rowCount * this.lineHeight;
      // Whether the bar shows decides whether text sacrifices gutter width.
      this.barShown = total > inner.height();
      // Sacrificed width re-wraps the wide rows; one pass settles it and can only make
      // the bar more needed, keeping it shown.
      if (this.barShown && this.wrap) {
        // The width is floored at 1 so that a viewport narrower than the gutter still gets a
        // positive wrap width for LineBreaks.
        buildRows(metrics, style, Math.max(1.0f, inner.width() - GUTTER));
      }
      // Unwrapped text gets a horizontal bar when its widest row does not fit beside
      // the vertical gutter.
      this.horizontalBarShown = !this.wrap
          && this.widestRow + 1.0f > inner.width() - (this.barShown ? GUTTER : 0.0f);
      // A horizontal bar that pushes the rows up can create vertical overflow, so
      // recompute once more before clamping.
      if (this.horizontalBarShown && !this.barShown
          && total > inner.height() - GUTTER) {
        this.barShown = true;
      }
      this.visualsDirty = true;
      this.shiftedFor = Float.NaN; // The rows changed; so do their shifts.
    }
    final float bottomGutter = this.horizontalBarShown ? GUTTER : 0.0f;
    final boolean rightToLeft = isRightToLeft();
    final float sideGutter = this.barShown ? GUTTER : 0.0f;
    this.viewport = Rects.reuse(this.viewport,
        rightToLeft ? inner.x() + sideGutter : inner.x(),
        inner.y(),
        inner.width() - sideGutter,
        inner.height() - bottomGutter);
    // The total is recomputed here because the rows may have been rebuilt in the narrower second
    // pass.
    final float total = this.rowCount * this.lineHeight;
    this.maxScrollY = Math.max(0.0f, total - this.viewport.height());
    // Clamping runs on every call, so shrinking content or growing the viewport pulls an
    // out-of-range offset back within [0, maxScrollY].
    this.scrollY = Math.max(0.0f, Math.min(this.scrollY, this.maxScrollY));
    this.barTrack = Rects.reuse(this.barTrack,
        rightToLeft ? inner.x() : inner.right() - 6.0f,
        inner.y(),
        6.0f,
        inner.height() - bottomGutter);
    this.bar.update(this.barTrack, this.viewport.height(),
        Math.max(total, this.viewport.height()));
    final float wide = this.widestRow + 1.0f;
    // Wrapped text never scrolls sideways, so its range is forced to 0.
    this.maxScrollX = this.wrap ? 0.0f : Math.max(0.0f, wide - this.viewport.width());
    this.scrollX = Math.max(0.0f, Math.min(this.scrollX, this.maxScrollX));
    this.horizontalTrack = Rects.reuse(this.horizontalTrack,
        this.viewport.x(), inner.bottom() - 6.0f,
        this.viewport.width(), 6.0f);
    // A direction change mirrors the alignment, so the row shifts must be recomputed.
    if (rightToLeft != this.alignedRightToLeft) {
      this.alignedRightToLeft = rightToLeft;
      this.shiftedFor = Float.NaN;
    }
    this.horizontalBar.update(
        this.horizontalTrack, this.viewport.width(), Math.max(wide, this.viewport.width()));
    // Rows align within the wider of the content and the viewport, so unwrapped text wider than
    // the view keeps its offsets and simply scrolls.
    alignRows(Math.max(wide, this.viewport.width()));
  }

  /**
   * Recomputes per-row alignment insets when the alignment or the aligned width
   * changed; paint reads the cache. A shorter row carries less content, so it shifts
   * further than the widest row.
   */
  private void alignRows(final float span) {
    if (span == this.shiftedFor) {
      return;
    }
    this.shiftedFor = span;
    final float alignment = alignment();
    for (int row = 0; row < this.rowCount; row++) {
      // Example: with a span of 200, a row width of 99 and center alignment, the shift is
      // round((200 - 100) * 0.5) = 50. A row wider than the span gets a shift of 0.
      this.rowShift[row] = alignment == 0.0f
          ? 0.0f
          : Math.round(Math.max(0.0f, span - (this.rowWidth[row] + 1.0f)) * alignment);
    }
  }

  /**
   * Lays the buffer out as rows no wider than {@code width} (or unbroken when it is
   * infinite), choosing each break with {@link LineBreaks}. An empty paragraph line
   * still contributes one (empty) row.
   */
  private void buildRows(final TextMetrics metrics, final TextStyle style, final float width) {
    this.rowCount = 0;
    this.widestRow = 0.0f;
    final String text = this.styled.text();
    final LineBreaks.Measure measure = (from, to) -> width(metrics, style, from, to);
    int lineStart = 0;
    final int length = this.buffer.length();
    while (true) {
      final int lineEnd = this.buffer.indexOf("\n", lineStart);
      // The last line has no trailing newline; its end is the buffer's end.
      final int paragraphEnd = lineEnd < 0 ? length : lineEnd;
      int start = lineStart;
      // An empty paragraph line still emits one (empty) row: the do-loop breaks it as
      // the start==end empty range.
      do {
        final long packedRow = LineBreaks.row(text, start, paragraphEnd, width, measure, this.boundaries);
        final int end = LineBreaks.end(packedRow);
        // A break before the line end marks the row as soft; the last row of a line is hard.
        addRow(metrics, style, start, end, end < paragraphEnd);
        // This relies on LineBreaks advancing past start whenever start < paragraphEnd; otherwise the loop
        // would never end.
        start = end;
      } while (start < paragraphEnd);
      if (lineEnd < 0) {
        return;
      }
      // Skips the newline, so no row ever contains a newline character.
      lineStart = lineEnd + 1;
    }
  }

  /** Advance width between two content offsets, for the line breaker. */
  private float width(final TextMetrics metrics, final TextStyle style, final int start, final int end) {
    // An empty or inverted range measures as zero without consulting the styled text.
    return start >= end ? 0.0f : this.styled.width(metrics, start, end);
  }

  private void addRow(final TextMetrics metrics, final TextStyle style, final int start, final int end, final boolean soft) {
    if (this.rowCount == this.rowStart.length) {
      // Row arrays grow by doubling; they start at length 8, so the row count is never zero here
      // and the copy always gets larger. Every per-row array must be listed here, or a later row
      // index overflows the one left out.
      final int grown = this.rowCount * 2;
      this.rowStart = Arrays.copyOf(this.rowStart, grown);
      this.rowEnd = Arrays.copyOf(this.rowEnd, grown);
      this.rowSoft = Arrays.copyOf(this.rowSoft, grown);
      this.rowSpans = Arrays.copyOf(this.rowSpans, grown);
      this.rowSpanX = Arrays.copyOf(this.rowSpanX, grown);
      this.rowWidth = Arrays.copyOf(this.rowWidth, grown);
      this.rowShift = Arrays.copyOf(this.rowShift, grown);
      this.selectionX0 = Arrays.copyOf(this.selectionX0, grown);
      this.selectionX1 = Arrays.copyOf(this.selectionX1, grown);
      this.selectedRects = Arrays.copyOf(this.selectedRects, grown);
      this.beforeClips = Arrays.copyOf(this.beforeClips, grown);
      this.afterClips = Arrays.copyOf(this.afterClips, grown);
      this.selectedSpans = Arrays.copyOf(this.selectedSpans, grown);
      this.selectedSpansFor = Arrays.copyOf(this.selectedSpansFor, grown);
    }
    final TextSpan[] spans = this.styled.spans(start, end);
    final float[] offsets = StyledText.offsets(metrics, spans);
    this.rowStart[this.rowCount] = start;
    this.rowEnd[this.rowCount] = end;
    this.rowSoft[this.rowCount] = soft;
    this.rowSpans[this.rowCount] = spans;
    this.rowSpanX[this.rowCount] = offsets;
    final float rowWidth = StyledText.extent(metrics, spans, offsets);
    this.rowWidth[this.rowCount] = rowWidth;
    this.widestRow = Math.max(this.widestRow, rowWidth);
    this.rowCount++;
  }

  // =====================================================================================
  // coordinates
  // =====================================================================================

  /**
   * The row an index belongs to: the last row starting at or before the index. On a
   * wrap seam the index is the next row's start, so it counts as after the seam.
   */
  private int rowOf(final int index) {
    int low = 0;
    int high = this.rowCount - 1;
    while (low < high) {
      // The midpoint rounds up so that low = mid always makes progress; with (low + high) / 2 a
      // two-row range whose upper row matches would loop forever.
      final int mid = (low + high + 1) >>> 1;
      // Row starts are nondecreasing, so this search finds the last row starting at or before the
      // index. An index before the first row still resolves to row 0.
      if (this.rowStart[mid] <= index) {
        low = mid;
      } else {
        high = mid - 1;
      }
    }
    return low;
  }

  /** The largest targetable index on a row: a soft row stops before its last code point. */
  private int rowLimit(final int row) {
    // On a soft row the end offset is also the next row's start, and rowOf maps it there. Stopping
    // one code point earlier keeps a click or an End key on the same row.
    return this.rowSoft[row] ? previousCodePoint(this.rowEnd[row]) : this.rowEnd[row];
  }

  /** Leading x of an index on a row, measured from the row's text start. */
  private float xOnRow(final int row, final int index) {
    // xOnRow measures in the style the rows were built with, so caret and selection math match the
    // laid-out rows even after the live style changes.
    return width(environment().text(),
        this.rowsStyle, this.rowStart[row], Math.min(index, this.rowEnd[row]));
  }

  /** The index nearest a leading x on a row, snapped to character boundaries within that row. */
  private int indexOnRow(final int row, final float x) {
    return this.boundaries.nearest(
        this.rowStart[row], rowLimit(row), x, index -> xOnRow(row, index));
  }

  /** The index under a widget-local coordinate pair. */
  private int indexAt(final float localX, final float localY) {
    ensureRows();
    // The row under the pointer, clamped to the existing rows.
    final int row = Math.max(0, Math.min(this.rowCount - 1,
        (int) Math.floor((localY - this.textPadding.top() + this.scrollY) / this.lineHeight)));
    // The viewport may sit right of the content box when a leading scrollbar gutter is shown.
    return indexOnRow(row, localX - this.textPadding.left()
        - (this.viewport.x() - this.contentBox.x()) + this.scrollX
        - this.rowShift[row]);
  }

  // =====================================================================================
  // interaction-cycle caches
  // =====================================================================================

  /** Pure caret and selection math, kept current on demand; nothing here allocates. */
  private void updateVisuals() {
    if (!this.visualsDirty) {
      return;
    }
    this.visualsDirty = false;
    final int caret = this.editor.caret();
    this.caretRow = rowOf(caret);
    this.caretX = xOnRow(this.caretRow, caret);
    final int start = selectionStart();
    final int end = selectionEnd();
    for (int row = 0; row < this.rowCount; row++) {
      final int rowStart = this.rowStart[row];
      final int rowEnd = this.rowEnd[row];
      // A selection that only touches a soft row's end belongs to the next row, so this row gets
      // no band. The same point on a hard row still paints the line-break marker.
      if (start == end || end < rowStart || start > rowEnd
          || (start == rowEnd && this.rowSoft[row])) {
        this.selectionX0[row] = 0.0f;
        this.selectionX1[row] = 0.0f;
      } else {
        this.selectionX0[row] = xOnRow(row, Math.max(start, rowStart));
        float x1 = xOnRow(row, Math.min(end, rowEnd));
        // A selection continuing past a hard row end covers the line break too.
        if (end > rowEnd && !this.rowSoft[row]) {
          x1 += LINE_BREAK_WIDTH;
        }
        this.selectionX1[row] = x1;
      }
    }
  }

  // =====================================================================================
  // scrolling
  // =====================================================================================

  /** Scrolls the minimum needed to put the caret row and caret into view. */
  private void revealCaret() {
    final float top = this.caretRow * this.lineHeight;
    final float before = this.scrollY;
    // Scroll only as far as needed: a row above the view aligns to the top, and a row below aligns
    // to the bottom.
    if (top < this.scrollY) {
      this.scrollY = top;
    } else if (top + this.lineHeight > this.scrollY + this.viewport.height()) {
      this.scrollY = top + this.lineHeight - this.viewport.height();
    }
    this.scrollY = Math.max(0.0f, Math.min(this.scrollY, this.maxScrollY));
    // A reveal that moved the offset overrides any running glide.
    if (this.scrollY != before) {
      this.glide.stop();
    }
    // Horizontally, keep the one-pixel caret inside the viewport.
    final float view = this.viewport.width();
    // The caret paints at its row's shifted origin, so reveal the shifted position.
    final float caretX = this.caretX + this.rowShift[this.caretRow];
    // The caret is one pixel wide, so the right edge allows view - 1. The left check runs second,
    // so it wins when the view is narrower than a pixel.
    if (caretX - this.scrollX > view - 1.0f) {
      this.scrollX = caretX - view + 1.0f;
    }
    if (caretX - this.scrollX < 0.0f) {
      this.scrollX = caretX;
    }
    this.scrollX = Math.max(0.0f, Math.min(this.scrollX, this.maxScrollX));
  }

  // =====================================================================================
  // painting
  // =====================================================================================

  @Override
  protected void paint(final Painter painter, final Rect bounds) {
    final Paint face;
    if (!isEnabled()) {
      face = this.disabledPaint;
    } else {
      face = this.validity.face(isFocused() ? this.focusedPaint : this.normal);
    }
    face.paint(painter, bounds);
    if (isEnabled()) {
      this.validity.paintOutline(painter, bounds);
    }
    ensureRows();
    updateVisuals();
    // The reveal waits until after ensureRows and updateVisuals. It needs the current caretRow,
    // caretX, the viewport and the scroll limits.
    if (this.revealPending) {
      this.revealPending = false;
      revealCaret();
    }
    // Text and its selection clip to the viewport, which leaves the scrollbars clear.
    this.painter = painter;
    try {
      // drawContent reads this.painter, so the field must be set before this call. The finally
      // block clears it even when drawing throws.
      painter.clipped(this.viewport, this.drawContent);
    } finally {
      this.painter = null;
    }
    // The caret blinks only in a focused, enabled, editable field.
    if (isFocused() && isEnabled() && !this.readOnly) {
      // Schedules the next blink frame. This runs even when the caret is currently hidden, so it
      // will reappear later.
      repaintAfter(this.editor.untilBlink(this.look.blinkMillis()));
    }
    if (isFocused() && isEnabled() && !this.readOnly
        && this.editor.caretShown(this.look.blinkMillis())) {
      // The caret paints at the shifted position, matching where its row drew.
      float x = this.viewport.x() + this.rowShift[this.caretRow]
          + this.caretX - this.scrollX;
      // At a soft wrap near the right edge a caret would stick past the viewport --
      // pull it back in to that edge.
      if (this.wrap) {
        // A caret at a soft wrap sits at the row's full width, which can equal the viewport width.
        // Clamping keeps that caret one pixel inside the visible area.
        x = Math.min(x, this.viewport.right() - 1.0f);
      }
      final float y = this.viewport.y() + this.caretRow * this.lineHeight - Math.round(this.scrollY);
      // Paint the caret only where its row lies within the viewport; it extends by the
      // look's reach above and below the row.
      if (x >= this.viewport.x() && x < this.viewport.right()
          && y + this.lineHeight > this.viewport.y()
          && y < this.viewport.bottom()) {
        final float reach = this.look.caretExtend();
        this.caretRect = Rects.reuse(this.caretRect, x, y - reach, 1.0f,
            this.lineHeight + reach * 2.0f);
        this.look.caret().paint(painter, this.caretRect);
      }
    }
    if (this.barShown) {
      this.bar.paint(painter, this.scrollY, this.maxScrollY, this.track,
          this.draggingBar ? this.thumbHovered : this.thumb);
    }
    if (this.horizontalBarShown) {
      this.horizontalBar.paint(painter, this.scrollX, this.maxScrollX, this.track,
          this.draggingHorizontalBar ? this.thumbHovered : this.thumb);
    }
  }

  /** Paints the visible rows, or the placeholder when empty, inside the viewport clip. */
  private void drawContent() {
    final float originX = this.viewport.x() - this.scrollX;
    // The vertical offset is rounded so rows land on whole pixels. The caret's y in paint uses the
    // same rounding, keeping the caret level with its row.
    final float offset = Math.round(this.scrollY);
    // Placeholder when empty; hidden only while focused and the look asks it hidden.
    if (this.buffer.length() == 0) {
      if (!this.placeholderLine.isEmpty()
          && !(this.look.hidePlaceholder() && isFocused())) {
        final float alignment = alignment();
        final float shift = alignment == 0.0f ? 0.0f : Math.round(
            Math.max(0.0f, this.viewport.width() - this.placeholderLine.width()) * alignment);
        this.placeholderLine.draw(this.painter, this.viewport.x() + shift,
            this.viewport.y() - offset);
      }
      return;
    }
    // Only rows that intersect the viewport are drawn. For example, with offset 45, lineHeight 20
    // and height 60, rows 2 through 5 are drawn, with last clamped to rowCount - 1.
    final int first = Math.max(0, (int) Math.floor(offset / this.lineHeight));
    final int last = Math.min(this.rowCount - 1,
        (int) Math.floor((offset + this.viewport.height()) / this.lineHeight));
    final TextStyle selectedStyle = this.look.selectedText();
    // A new selected-text style makes every cached derived row stale at once, so the whole cache
    // is dropped rather than checked row by row.
    if (selectedStyle != this.selectedSpansStyle) {
      Arrays.fill(this.selectedSpans, null);
      Arrays.fill(this.selectedSpansFor, null);
      this.selectedSpansStyle = selectedStyle;
    }
    for (int row = first; row <= last; row++) {
      // Here y uses the rounded offset rather than scrollY, so it stays consistent with how first
      // and last were chosen.
      final float y = this.viewport.y() + row * this.lineHeight - offset;
      final float rowX = originX + this.rowShift[row];
      // Paint scratch read by drawRow, set once here rather than captured per callback.
      this.drawnX = rowX;
      this.drawnY = y;
      this.drawnSpans = this.rowSpans[row];
      this.drawnOffsets = this.rowSpanX[row];
      if (this.selectionX1[row] > this.selectionX0[row]) {
        this.selectedRects[row] = Rects.reuse(this.selectedRects[row],
            rowX + this.selectionX0[row], y,
            this.selectionX1[row] - this.selectionX0[row], this.lineHeight);
        // A selected row paints band-by-band so a selected-text look shows only on the
        // highlighted characters and hands back to the row's own spans outside the
        // band.
        final Rect selected = this.selectedRects[row];
        this.look.selection().paint(this.painter, selected);
        // With no selected-text style the row draws once in its own style over the band. Otherwise
        // it draws three times: left of the band, right of the band, and inside it in the selected
        // style.
        if (selectedStyle != null) {
          final float left = this.viewport.x();
          final float right = this.viewport.right();
          // The clips run from the band to the viewport edges, not to the row edges. Shifted or
          // scrolled text that extends beyond the row still paints outside the band.
          this.beforeClips[row] = Rects.reuse(
              this.beforeClips[row], left, y, selected.x() - left, this.lineHeight);
          this.afterClips[row] = Rects.reuse(
              this.afterClips[row], selected.right(), y,
              right - selected.right(), this.lineHeight);
          this.painter.clipped(this.beforeClips[row], this.drawRow);
          this.painter.clipped(this.afterClips[row], this.drawRow);
          this.drawnSpans = selectedSpans(row, selectedStyle);
          this.painter.clipped(selected, this.drawRow);
          // Skips the plain drawRow below, since this row has already painted in three clipped
          // parts.
          continue;
        }
      }
      drawRow();
    }
    // Drop the borrowed spans so the collector need not hold the last row's source.
    this.drawnSpans = null;
    this.drawnOffsets = null;
  }

  /**
   * The highlighted variant of a row's spans, cached and reused across frames --
   * restyled runs only, positions unchanged, so the cached row offsets stand. Keyed to
   * the source run array, so a rebuilt row drops its stale variant.
   */
  private TextSpan[] selectedSpans(final int row, final TextStyle style) {
    final TextSpan[] source = this.rowSpans[row];
    // The check compares by identity. buildRows stores a fresh span array for every row it
    // rebuilds, so any relayout or restyle misses the cache and derives the spans again.
    if (this.selectedSpansFor[row] != source) {
      final TextSpan[] derived = new TextSpan[source.length];
      for (int i = 0; i < source.length; i++) {
        // Only the style changes; the text of each span stays the same. That lets the row's cached
        // x-offsets in rowSpanX serve the derived spans too.
        derived[i] = new TextSpan(source[i].text(), style);
      }
      this.selectedSpans[row] = derived;
      this.selectedSpansFor[row] = source;
    }
    return this.selectedSpans[row];
  }

  /** Paints the current drawn row at the paint scratch origin; the painter's clipped
   * callback reads it, so the row draws allocation-free per frame. */
  private void drawRow() {
    final TextSpan[] spans = this.drawnSpans;
    for (int i = 0; i < spans.length; i++) {
      this.painter.text(spans[i], this.drawnX + this.drawnOffsets[i], this.drawnY);
    }
  }

  // =====================================================================================
  // placeholder
  // =====================================================================================

  public Text placeholder() {
    return this.placeholder;
  }

  public TextArea setPlaceholder(final Text placeholder) {
    this.placeholder = Objects.requireNonNull(placeholder, "placeholder");
    // Measuring rebuilds the placeholder line.
    invalidateLayout();
    return this;
  }

  // =====================================================================================
  // input
  // =====================================================================================

  @Override
  protected void onPointerPress(final PointerButtonEvent event) {
    if (event.button() != MouseButton.LEFT || !isEnabled()) {
      return;
    }
    ensureRows();
    this.draggingBar = false;
    this.draggingHorizontalBar = false;
    // The horizontal bar is tested first; in the corner where both tracks overlap, the press goes
    // to the horizontal bar.
    if (this.horizontalBarShown && this.horizontalBar.track()
        .contains(event.x(), event.y())) {
      final Rect thumbRect = this.horizontalBar.thumb(this.scrollX, this.maxScrollX);
      if (thumbRect.contains(event.x(), event.y())) {
        this.draggingHorizontalBar = true;
        this.barGrab = event.x() - thumbRect.x();
      } else {
        // A page is the viewport less one line, but never less than one line, so a tiny viewport
        // still moves.
        final float page = Math.max(this.lineHeight, this.viewport.width() - this.lineHeight);
        scrollXTo(this.scrollX + (event.x() < thumbRect.x() ? -page : page));
      }
      event.consume();
      return;
    }
    // The vertical bar hit-tests against its thumb so grabs and page-jumps differ.
    if (this.barShown && this.bar.track().contains(event.x(), event.y())) {
      final Rect thumbRect = this.bar.thumb(this.scrollY, this.maxScrollY);
      if (thumbRect.contains(event.x(), event.y())) {
        this.draggingBar = true;
        this.barGrab = event.y() - thumbRect.y();
      } else {
        // A track click pages by the viewport less one line.
        final float page = Math.max(this.lineHeight, this.viewport.height() - this.lineHeight);
        this.glide.stop();
        scrollBy(event.y() < thumbRect.y() ? -page : page);
      }
      event.consume();
      return;
    }
    // Only a press outside both scrollbars reaches the editor, which places the caret or starts a
    // selection.
    this.editor.press(event, indexAt(event.localX(), event.localY()));
    this.editor.settle();
  }

  @Override
  protected void onDragStart(final DragEvent event) {
    onDrag(event);
  }

  @Override
  protected void onDrag(final DragEvent event) {
    if (event.button() != MouseButton.LEFT || !isEnabled()) {
      return;
    }
    if (this.draggingBar) {
      this.glide.stop();
      scrollTo(this.bar.offsetForThumbAt(event.y() - this.barGrab, this.maxScrollY));
      event.consume();
      return;
    }
    if (this.draggingHorizontalBar) {
      scrollXTo(
          this.horizontalBar.offsetForThumbAt(event.x() - this.barGrab, this.maxScrollX));
      event.consume();
      return;
    }
    // A triple-click selection keeps its line; dragging does not change it.
    if (event.clicks() >= 3) {
      return;
    }
    this.editor.drag(event, indexAt(event.localX(), event.localY()));
    this.editor.settle();
  }

  @Override
  protected void onDragEnd(final DragEvent event) {
    this.draggingBar = false;
    this.draggingHorizontalBar = false;
  }

  @Override
  protected void onScroll(final ScrollEvent event) {
    ensureRows();
    // Wheel steps add to the glide's destination rather than the current offset, so fast clicks
    // accumulate instead of restarting from mid-glide.
    final float aim = this.glide.destination(this.scrollY);
    // Example: lineHeight 20 and one notch (scrollY 1) move up by 60 pixels, clamped to [0,
    // maxScrollY].
    final float next = Math.max(0.0f, Math.min(aim - event.scrollY() * this.lineHeight * WHEEL_LINES, this.maxScrollY));
    final boolean vertical = next != aim;
    if (vertical) {
      this.glide.move(motionAnimator(), this.smoothMillis, this.scrollY, next);
    }
    // Claim the event only when some offset actually moved, so unused wheel scrolls
    // keep bubbling to enclosing containers.
    final boolean horizontal = scrollXTo(
        this.scrollX - event.scrollX() * this.lineHeight * WHEEL_LINES);
    if (vertical || horizontal) {
      event.consume();
    }
  }

  /**
   * Scrolls horizontally to an explicit offset, clamped to the range -- the view-side
   * primitive behind wheel scrolling and the bar gestures.
   */
  private boolean scrollXTo(final float offset) {
    final float next = Math.max(0.0f, Math.min(offset, this.maxScrollX));
    if (next == this.scrollX) {
      return false;
    }
    this.scrollX = next;
    return true;
  }

  private boolean scrollBy(final float delta) {
    return scrollTo(this.scrollY + delta);
  }

  private boolean scrollTo(final float offset) {
    final float next = Math.max(0.0f, Math.min(offset, this.maxScrollY));
    if (next == this.scrollY) {
      return false;
    }
    this.scrollY = next;
    return true;
  }

  @Override
  protected void onKey(final KeyEvent event) {
    if (!event.action().isDown() || !isEnabled()) {
      return;
    }
    final Key key = event.key();
    final Modifiers modifiers = event.modifiers();
    if (key == Key.TAB) {
      tabKey(event);
      return;
    }
    ensureRows();
    // Row-based moves such as Up, Down and Page read caretRow and caretX, so these must be current
    // first.
    updateVisuals(); // Row moves start from the current caret row.
    final boolean handled;
    // Enter with Control or Alt is left to the editor's key handling; plain or Shift+Enter inserts
    // a newline as a typed edit.
    if (key.isEnter() && !modifiers.control() && !modifiers.alt()) {
      // Enter types a newline.
      this.edits.edit(this.editor.selectionStart(), this.editor.selectionEnd(), "\n",
          EditHistory.Kind.TYPE);
      handled = true;
    } else {
      handled = this.editor.key(key, modifiers, event.shortcutModifier());
    }
    // A printable key is consumed even when unhandled, because its character arrives as a separate
    // char event.
    if (handled || TextEditor.typesCharacter(key, modifiers)) {
      event.consume();
    }
    this.editor.settle();
  }

  /**
   * Tab types a tab when {@link #acceptsTab} allows it, and Control+Tab then moves
   * focus; otherwise the key passes on.
   */
  private void tabKey(final KeyEvent event) {
    final Modifiers modifiers = event.modifiers();
    // When tabs are not accepted, the field is read-only or Alt is held, the event is not consumed
    // and passes on to focus navigation.
    if (this.acceptsTab && !this.readOnly && !modifiers.alt()) {
      if (modifiers.control()) {
        hostRoot().moveFocus(modifiers.shift());
      } else if (!modifiers.shift()) {
        ensureRows();
        updateVisuals();
        this.edits.edit(this.editor.selectionStart(), this.editor.selectionEnd(), "\t",
            EditHistory.Kind.TYPE);
        this.editor.settle();
      }
      event.consume();
    }
  }

  @Override
  protected void onChar(final CharEvent event) {
    if (isEnabled() && this.editor.type(event.codePoint())) {
      event.consume();
    }
    this.editor.settle();
  }

  // =====================================================================================
  // editor hooks
  // =====================================================================================

  private void caretMoved() {
    this.visualsDirty = true;
    this.revealPending = true;
  }

  private void changed(final String previous, final boolean reveal) {
    this.rowsDirty = true;
    this.editor.moved();
    if (!reveal) {
      // A change that should not pull the view to the caret drops any pending reveal.
      this.revealPending = false;
    }
    report(EDITED, this.buffer.toString(), previous);
    if (isHandled(MODIFIED)) {
      // Lengths are reported in code points, before and after, and only when a handler listens,
      // because counting scans the whole text.
      report(MODIFIED, codePoints(), previous.codePointCount(0, previous.length()));
    }
    this.validity.check();
  }

  /** The length in Unicode code points, computed by scanning. */
  private int codePoints() {
    return this.buffer.codePointCount(0, this.buffer.length());
  }
  private int previousCodePoint(final int index) {
    return this.boundaries.previousCodePoint(index);
  }

  /** The paragraph-line start at or before the index. */
  private int startOfLineAt(final int index) {
    // Searches from index - 1, so a newline at the index ends the previous line and does not count
    // as this line's start.
    final int newline = this.buffer.lastIndexOf("\n", index - 1);
    return newline < 0 ? 0 : newline + 1;
  }

  /** The first newline at or after the position, or the buffer end: the line's end. */
  private int lineEnd(final int index) {
    final int newline = this.buffer.indexOf("\n", index);
    return newline < 0 ? this.buffer.length() : newline;
  }

  @Override
  protected Object snapshotState() {
    return new TextArea.State(this.buffer.toString(), this.editor.caret(), this.editor.anchor(), this.maxLength);
  }

  // =====================================================================================
  // hosts
  // =====================================================================================

  /** The editor's {@link TextEditor.Host}: flags, notifications, and the clipboard. */
  private final class Editing implements TextEditor.Host {

    @Override
    public boolean rightToLeft() {
      return isRightToLeft();
    }

    @Override
    public Environment environment() {
      return TextAreaImpl.this.environment();
    }

    @Override
    public void repaintAfter(final long millis) {
      TextAreaImpl.this.repaintAfter(millis);
    }

    @Override
    public boolean isReadOnly() {
      return TextAreaImpl.this.readOnly;
    }

    @Override
    public boolean allowsCopy() {
      return true;
    }

    @Override
    public void selectAll() {
      TextAreaImpl.this.selectAll();
    }

    @Override
    public void type(final int start, final int end, final int codePoint) {
      TextAreaImpl.this.edits.edit(
          start, end, Character.toString(codePoint), EditHistory.Kind.TYPE);
    }

    @Override
    public void delete(final int start, final int end, final EditHistory.Kind kind) {
      TextAreaImpl.this.edits.edit(start, end, "", kind);
    }

    @Override
    public void paste(final int start, final int end) {
      TextAreaImpl.this.environment().clipboardText()
          .map(FieldText::lines)
          .ifPresent(text -> TextAreaImpl.this.edits.edit(start, end, text, EditHistory.Kind.OTHER));
    }

    @Override
    public void copy(final int start, final int end) {
      TextAreaImpl.this.environment().setClipboardText(
          TextAreaImpl.this.buffer.substring(start, end));
    }

    @Override
    public boolean undo() {
      return TextAreaImpl.this.edits.undo(true);
    }

    @Override
    public boolean redo() {
      return TextAreaImpl.this.edits.redo(true);
    }

    @Override
    public void beforeMove() {}

    @Override
    public void caretMoved(
        final int previousAnchor, final int previousCaret, final int anchor, final int caret) {
      if (TextAreaImpl.this.isHandled(TextEntry.CARET_MOVED)) {
        TextAreaImpl.this.report(
            TextEntry.CARET_MOVED, new TextEntry.Caret(anchor, caret),
            new TextEntry.Caret(previousAnchor, previousCaret));
      }
    }
  }

  /** The editor's {@link TextEditor.Rows}: row-aware homes, ends, and line jumps. */
  private final class RowMoves implements TextEditor.Rows {

    @Override
    public int rowStart(final int index) {
      return TextAreaImpl.this.rowStart[TextAreaImpl.this.rowOf(index)];
    }

    @Override
    public int rowEnd(final int index) {
      return TextAreaImpl.this.rowLimit(TextAreaImpl.this.rowOf(index));
    }

    @Override
    public int lineStart(final int index) {
      return TextAreaImpl.this.startOfLineAt(index);
    }

    @Override
    public int lineEnd(final int index) {
      return TextAreaImpl.this.lineEnd(index);
    }

    @Override
    public float caretX() {
      return TextAreaImpl.this.caretX + TextAreaImpl.this.rowShift[TextAreaImpl.this.caretRow];
    }

    @Override
    public int indexAt(final int rowDelta, final float x) {
      final TextAreaImpl area = TextAreaImpl.this;
      final int target = area.caretRow + rowDelta;
      // Moving above the first row jumps to the start of the text, and moving below the last row
      // jumps to its end.
      if (target < 0) {
        return 0;
      } else if (target >= area.rowCount) {
        return area.buffer.length();
      }
      // The remembered x includes the source row's shift, so the target row's shift is removed
      // before hit-testing.
      return area.indexOnRow(target, x - area.rowShift[target]);
    }

    @Override
    public int pageRows() {
      // One row fewer than fit, keeping a row of context across the jump.
      return Math.max(1, (int) Math.floor(TextAreaImpl.this.viewport.height() / TextAreaImpl.this.lineHeight) - 1);
    }
  }

  /** The editor shell's {@link PlainEdits.Field} edit hooks. */
  private final class Edits implements PlainEdits.Field {

    @Override
    public boolean isReadOnly() {
      return TextAreaImpl.this.readOnly;
    }

    @Override
    public int maxLength() {
      return TextAreaImpl.this.maxLength;
    }

    @Override
    public String clean(final String text) {
      return FieldText.lines(text);
    }

    @Override
    public UnaryOperator<String> filter() {
      return null;
    }

    @Override
    public boolean hearsEdits() {
      return TextAreaImpl.this.isHandled(TextEntry.MODIFY)
          || TextAreaImpl.this.isHandled(TextInput.EDIT);
    }

    @Override
    public boolean askModify() {
      return TextAreaImpl.this.request(TextEntry.MODIFY);
    }

    @Override
    public void askEdit(final String candidate, final Consumer<String> apply) {
      TextAreaImpl.this.request(TextInput.EDIT, candidate, apply);
    }

    @Override
    public long millis() {
      return TextAreaImpl.this.environment().millis();
    }

    @Override
    public void userChanged(final String previous) {
      TextAreaImpl.this.changed(previous, true);
    }

    @Override
    public void userUndid(final String previous) {
      TextAreaImpl.this.changed(previous, true);
    }

    @Override
    public void codeChanged(final String previous, final boolean caretMoved) {
      TextAreaImpl.this.changed(previous, caretMoved);
    }
  }
}

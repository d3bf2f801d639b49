package org.renvebex.strata.api.control.field;

import java.util.Objects;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.text.TextInput;
import org.renvebex.strata.api.control.attribute.value.Validatable;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.text.Text;

/**
 * The multi-line text box.
 */
public interface TextArea extends Component<TextArea>, Focusable<TextArea>, HasCursor<TextArea>, HasTooltip<TextArea>,
    HasContextMenu<TextArea>, TextInput<TextArea>, Validatable<TextArea> {

  /**
   * Default width in pixels; the default height comes from DEFAULT_VISIBLE_LINES.
   */
  float DEFAULT_WIDTH = 160;

  /**
   * Number of lines the preferred height is sized for unless setVisibleLines says otherwise.
   */
  int DEFAULT_VISIBLE_LINES = 4;

  /**
   * Style key for the padding around the text.
   */
  String STYLE_PADDING = "textarea.padding";

  /**
   * Text shown while the area is empty.
   */
  Text placeholder();

  TextArea setPlaceholder(Text placeholder);

  default TextArea setPlaceholder(String placeholder) {
    return this.setPlaceholder(Text.of(placeholder));
  }

  /**
   * @return the current text, '\n' separated
   */
  @Override
  String text();

  /**
   * Overridden only to narrow the return type for chaining.
   */
  @Override
  TextArea setText(String text);

  @Override
  int maxLength();

  @Override
  TextArea setMaxLength(int maxLength);

  /**
   * @return whether long lines wrap to the width instead of scrolling horizontally
   */
  boolean wraps();

  /**
   * Turning wrapping on means lines break at the width instead of scrolling horizontally.
   */
  TextArea setWrap(boolean wrap);

  /**
   * Sets the number of visible lines, the preferred height is derived from it.
   */
  TextArea setVisibleLines(int lines);

  /**
   * Padding between the border and the text.
   */
  @Override
  TextArea setTextPadding(Insets padding);

  /**
   * @return the caret position as an index into {@link #text()}
   */
  @Override
  int caret();

  /**
   * @return the start of the character selection, or the caret if nothing is selected
   */
  @Override
  int selectionStart();

  /**
   * @return the end of the character selection, or the caret if nothing is selected
   */
  @Override
  int selectionEnd();

  /**
   * @return the currently selected text, possibly empty
   */
  @Override
  String selectedText();

  /**
   * Indexes are into text(); start and end set the anchor and caret.
   */
  @Override
  TextArea select(int start, int end);

  @Override
  TextArea selectAll();

  @Override
  boolean isReadOnly();

  @Override
  TextArea setReadOnly(boolean readOnly);

  /**
   * The vertical scroll offset in pixels.
   */
  float scrollY();

  /**
   * Offset in pixels from the top of the text.
   */
  TextArea setScrollY(float scrollY);

  /**
   * Scrolls so the caret gets visible.
   */
  TextArea scrollToCaret();

  /**
   * @return the number of lines
   */
  int lineCount();

  /**
   * @param index a caret index
   * @return the line the given index is on, zero-based
   */
  int lineOf(int index);

  /**
   * @param line a zero-based line
   * @return the index of the first character on the line
   */
  int lineStart(int line);

  /**
   * @param index a caret index
   * @return the caret's column, from the line start
   */
  int columnOf(int index);

  /**
   * Alignment of each line within the area.
   */
  HorizontalAlignment textAlignment();

  TextArea setTextAlignment(HorizontalAlignment alignment);

  /**
   * @return whether Tab types a tab character instead of jumping focus
   */
  boolean acceptsTab();

  /**
   * When false, Tab moves focus to the next control.
   */
  TextArea setAcceptsTab(boolean acceptsTab);

  /**
   * @param text the text, '\n' separated
   * @param caret the caret position as an index into {@code text}
   * @param anchor the selection anchor, equal to caret when nothing is selected
   * @param maxLength the maximum allowed text length
   */
  record State(String text, int caret, int anchor, int maxLength) {

    /**
     * Rejects a null text, so a snapshot always holds a string, empty when nothing is typed.
     */
    public State {
      Objects.requireNonNull(text, "text");
    }
  }
}

package org.renvebex.strata.api.control.field;

import java.util.function.Function;
import java.util.function.IntPredicate;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.text.TextEntry;
import org.renvebex.strata.api.control.attribute.value.Validatable;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ControlEvent;
import org.renvebex.strata.api.event.control.RequestEvent;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.state.PropertyKey;
import org.renvebex.strata.api.text.Text;

/**
 * The masked single-line text box. Shows a mask code point per character instead of the input
 * text, with an optional reveal toggle.
 */
public interface PasswordTextBox extends Component<PasswordTextBox>, Focusable<PasswordTextBox>, HasCursor<PasswordTextBox>,
    HasTooltip<PasswordTextBox>, HasContextMenu<PasswordTextBox>, TextEntry<PasswordTextBox>, Validatable<PasswordTextBox> {

  /**
   * Style keys are looked up by these exact strings.
   */
  String STYLE_MASK = "passwordbox.mask";
  String STYLE_REVEAL = "passwordbox.reveal";
  String STYLE_REVEAL_HOVERED = "passwordbox.reveal.hovered";
  String STYLE_REVEAL_ACTIVE = "passwordbox.reveal.active";
  String STYLE_REVEAL_DISABLED = "passwordbox.reveal.disabled";

  /**
   * The default mask code point drawn per character instead of the input ('*').
   */
  int DEFAULT_MASK = 42;

  /**
   * Requested before the revealed state changes.
   */
  EventType<ValueRequestEvent<PasswordTextBox, Boolean>> REVEAL = EventType.valueRequest("password_text_box.reveal");
  /**
   * Fired after the revealed state changes.
   */
  EventType<ValueEvent<PasswordTextBox, Boolean>> REVEALED = EventType.valueReport("password_text_box.revealed");

  /**
   * Bound to REVEALED, so the property reports changes through the same event as the toggle.
   */
  PropertyKey<PasswordTextBox, Boolean> IS_REVEALED =
      PropertyKey.of("password_text_box.is_revealed", PasswordTextBox::isRevealed, PasswordTextBox::setRevealed,
          PasswordTextBox.REVEALED);

  /**
   * Requested when the box is submitted.
   */
  EventType<RequestEvent<PasswordTextBox>> SUBMIT = EventType.request("password_text_box.submit");
  /**
   * Fired after the request is allowed.
   */
  EventType<ControlEvent<PasswordTextBox>> SUBMITTED = EventType.report("password_text_box.submitted");

  /**
   * Returns the current password as a fresh array of chars; wipe it after use.
   */
  char[] copyPassword();

  /**
   * Lets the function examine the current password. The array should not escape the function.
   */
  <R> R withPassword(Function<char[], ? extends R> function);

  /**
   * {@code true} if the passwords of these controls match.
   */
  boolean matches(PasswordTextBox other);

  /**
   * Sets the password.
   */
  PasswordTextBox setPassword(char[] password);

  /**
   * The code point drawn per masked character.
   */
  int maskCodePoint();

  /**
   * The code point is drawn once per password character, so a wide glyph widens the masked text.
   */
  PasswordTextBox setMaskCodePoint(int codePoint);

  /**
   * Whether the reveal toggle is shown and may be used.
   */
  boolean isRevealable();

  /**
   * When false, the toggle is neither shown nor usable.
   */
  PasswordTextBox setRevealable(boolean revealable);

  /**
   * Draws the password's actual code points instead of the mask.
   */
  boolean isRevealed();

  /**
   * Sets whether the password is revealed.
   */
  PasswordTextBox setRevealed(boolean revealed);

  /**
   * Text shown while the password is empty.
   */
  Text placeholder();

  PasswordTextBox setPlaceholder(Text placeholder);

  default PasswordTextBox setPlaceholder(String placeholder) {
    return this.setPlaceholder(Text.of(placeholder));
  }

  /**
   * When true, focusing the box selects the whole password, so typing replaces it.
   */
  boolean selectsAllOnFocus();

  PasswordTextBox setSelectAllOnFocus(boolean selectAll);

  /**
   * Alignment of the masked or revealed text within the box.
   */
  HorizontalAlignment textAlignment();

  PasswordTextBox setTextAlignment(HorizontalAlignment alignment);

  /**
   * Restricts input to code points accepted by the filter.
   */
  PasswordTextBox setCodePointFilter(IntPredicate codePointFilter);

  /**
   * Snapshot of the visible editing state. The password itself is not part of it, only its
   * {@link #length()}.
   *
   * @param length the current password length, 0 when empty
   * @param caret the caret position, an index into the password
   * @param anchor the selection anchor, an index into the password
   * @param maxLength the maximum allowed password length
   * @param revealed whether the password is drawn in revealed form
   */
  record State(int length, int caret, int anchor, int maxLength, boolean revealed) {

    /**
     * The start of the character selection, an index into the password.
     */
    public int selectionStart() {
      // Caret and anchor may be in either order; for caret 5 and anchor 2 the selection runs from
      // 2 to 5.
      return Math.min(this.caret, this.anchor);
    }

    /**
     * The end of the character selection, an index into the password.
     */
    public int selectionEnd() {
      // Exclusive end; with caret 5 and anchor 2 the three characters at 2, 3 and 4 are selected.
      return Math.max(this.caret, this.anchor);
    }

    /**
     * An empty selection is just a caret, so equal indexes mean nothing is selected.
     */
    public boolean hasSelection() {
      return this.caret != this.anchor;
    }
  }
}

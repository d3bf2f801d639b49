/*
 * A radio button whose selected state lives in its owning RadioGroupImpl, not in the button:
 * isSelected asks the group, and setSelected, clicks, keys and mnemonics all end in group.choose.
 * User actions go through userSelect, which sends a TOGGLE request and applies the selection only
 * when the answer is true. The group then calls reportToggled to emit TOGGLED events, sets tab
 * stops through groupTabStop, and moves the selection when arrow keys call moveFrom. measure
 * stores boxSize, which paint later uses to inset the selection mark, so painting relies on a
 * prior measure.
 */
package org.renvebex.strata.core.control.button;

import java.util.Objects;
import java.util.Set;

import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.control.button.RadioButton;
import org.renvebex.strata.api.control.button.RadioGroup;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.Activation;
import org.renvebex.strata.core.control.BoxCaption;
import org.renvebex.strata.core.control.RectCache;
import org.renvebex.strata.core.control.Rings;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.node.MnemonicTarget;

public final class RadioButtonImpl extends BuiltInComponent<RadioButton> implements RadioButton, MnemonicTarget {

  /**
   * Only these four keys are reported as required; the disabled, mark, focus and text keys fall
   * back to other paints or styles in onApplyTheme.
   */
  private static final Set<String> REQUIRED = Set.of("radio.normal", "radio.hovered", "radio.selected",
    "radio.selected.hovered");

  private final RadioGroupImpl<?> group;
  private Text text;
  /**
   * Every paint starts as Paint.NONE, so nothing is drawn until a theme has been applied.
   */
  private Paint normal, hoveredPaint, selectedPaint, selectedHovered, disabled, selectedDisabled, mark, markDisabled, focusRing;
  private TextStyle textStyle, disabledTextStyle;
  private final BoxCaption layout = new BoxCaption(CheckBoxImpl.GAP);
  /**
   * Written by measure and read by paint, where it sizes the inset of the selection mark.
   */
  private float boxSize;
  private final RectCache markArea = new RectCache();
  private final Rings.Ring ring = new Rings.Ring();
  private final Activation activation;
  /**
   * groupTabbable is the tab-stop value the group last applied and is null before the first call.
   * ownTabbable latches once the tabbable flag was changed by something other than the group.
   */
  private Boolean groupTabbable;
  private boolean ownTabbable;

  RadioButtonImpl(ComponentFactoryImpl ui, RadioGroupImpl<?> group, Text text) {
    super(ui);
    this.group = group;
    this.text = Objects.requireNonNull(text, "text");
    this.normal = Paint.NONE;
    this.hoveredPaint = Paint.NONE;
    this.selectedPaint = Paint.NONE;
    this.selectedHovered = Paint.NONE;
    this.disabled = Paint.NONE;
    this.selectedDisabled = Paint.NONE;
    this.mark = Paint.NONE;
    this.markDisabled = Paint.NONE;
    this.focusRing = Paint.NONE;
    this.textStyle = TextStyle.DEFAULT;
    this.disabledTextStyle = TextStyle.DEFAULT;
    // The activation action ignores disabled buttons and selects without moving focus.
    this.activation = Activation.leftButton(this::activatesOnPress, () -> {
      if (isEnabled()) {
        userSelect(false);
      }
    });
    setCursor(CursorKind.HAND);
  }

  public Text text() {
    return this.text;
  }

  @Override
  public RadioButton setText(Text text) {
    this.text = Objects.requireNonNull(text, "text");
    invalidateLayout();
    return this;
  }

  /**
   * Example: the group set true, then the caller called setTabbable(false). On the next call
   * isTabbable() differs from groupTabbable, so ownTabbable latches and the group never touches
   * this button's tab stop again.
   */
  void groupTabStop(boolean tabbable) {
    if (this.ownTabbable) {
      return;
    }
    if (this.groupTabbable != null && isTabbable() != this.groupTabbable) {
      this.ownTabbable = true;
      return;
    }
    this.groupTabbable = tabbable;
    setTabbable(tabbable);
  }

  @Override
  protected void onEnabledChanged() {
    // Enabling or disabling can change which button is the first enabled one, which the group
    // picks as tab stop when nothing is selected.
    this.group.updateTabStops();
  }

  public RadioGroup<?> group() {
    return this.group;
  }

  public boolean isSelected() {
    return this.group.isSelected(this);
  }

  @Override
  public RadioButton setSelected(boolean selected) {
    // Deselecting clears the group only when this button holds the selection, so it never clears
    // another button's selection.
    if (selected) {
      this.group.choose(this);
    } else if (isSelected()) {
      this.group.choose(null);
    }
    return this;
  }

  @Override
  public RadioButton toggle() {
    // On a selected button this clears the whole group, so unlike a click it can leave no button
    // selected.
    if (isEnabled()) {
      setSelected(!isSelected());
    }
    return this;
  }

  /**
   * Buttons already removed from the group ignore user actions. An already selected button skips
   * the TOGGLE request; choose then does nothing, and only focus may be requested. Otherwise the
   * selection is applied only when the request answers exactly Boolean.TRUE, so null or false
   * leaves it unchanged.
   */
  void userSelect(boolean focus) {
    if (!this.group.contains(this)) {
      return;
    }
    if (isSelected()) {
      applySelect(focus);
      return;
    }
    request(TOGGLE, true, selected -> {
      if (Boolean.TRUE.equals(selected)) {
        applySelect(focus);
      }
    });
  }

  /**
   * Called by the group from choose; the old value is always the opposite of the new one.
   */
  void reportToggled(boolean selected) {
    report(TOGGLED, selected, !selected);
  }

  private void applySelect(boolean focus) {
    this.group.choose(this);
    if (focus) {
      requestFocus();
    }
  }

  @Override
  protected Set<String> requiredStyleKeys() {
    return REQUIRED;
  }

  @Override
  protected void onApplyTheme(Theme theme) {
    // Fallback chain: hovered and selected fall back to normal, selected.hovered to selected,
    // disabled to normal, selected.disabled to selected, mark.disabled to mark, and the disabled
    // text style to the normal one.
    this.normal = theme.paintOr("radio.normal", Paint.NONE);
    this.hoveredPaint = theme.paintOr("radio.hovered", this.normal);
    this.selectedPaint = theme.paintOr("radio.selected", this.normal);
    this.selectedHovered = theme.paintOr("radio.selected.hovered", this.selectedPaint);
    this.disabled = theme.paintOr("radio.disabled", this.normal);
    this.selectedDisabled = theme.paintOr("radio.selected.disabled", this.selectedPaint);
    this.mark = theme.paintOr("radio.mark", Paint.NONE);
    this.markDisabled = theme.paintOr("radio.mark.disabled", this.mark);
    this.focusRing = theme.paintOr("radio.focus", Paint.NONE);
    this.textStyle = theme.textStyleOr("radio.text", TextStyle.DEFAULT);
    this.disabledTextStyle = theme.textStyleOr("radio.text.disabled", this.textStyle);
  }

  @Override
  protected Size measureMinimum(MeasureContext context) {
    return measure(context, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
  }

  @Override
  protected Size measure(MeasureContext context, float availableWidth, float availableHeight) {
    // The box side is derived from the measured caption, and the box is square.
    this.boxSize = CheckBoxImpl.defaultBoxSize(this.layout.measureCaption(this.text, this.textStyle,
      this.disabledTextStyle, context.text()));
    return this.layout.size(this.boxSize, this.boxSize);
  }

  @Override
  protected float baseline() {
    return this.layout.baseline(desiredHeight());
  }

  @Override
  protected void paint(Painter painter, Rect bounds) {
    boolean rightToLeft = isRightToLeft();
    Rect box = this.layout.box(bounds, rightToLeft);
    boolean enabled = isEnabled();
    // Hover and visible keyboard focus share the same lit paints.
    boolean lit = isHovered() || isFocusVisible();
    boolean selected = isSelected();
    Paint face;
    if (!enabled) {
      face = selected ? this.selectedDisabled : this.disabled;
    } else if (selected) {
      face = lit ? this.selectedHovered : this.selectedPaint;
    } else {
      face = lit ? this.hoveredPaint : this.normal;
    }
    face.paint(painter, box);
    if (selected) {
      // The inset is 30% of the box side, rounded. Example: a 16-wide box gives round(4.8) = 5, so
      // the mark is 16 - 10 = 6 wide, centred. markArea reuses one Rect instead of allocating one
      // each frame.
      float inset = Math.round(this.boxSize * 0.3f);
      (enabled ? this.mark : this.markDisabled)
        .paint(painter, this.markArea.at(box.x() + inset, box.y() + inset,
          box.width() - inset * 2f, box.height() - inset * 2f));
    }
    // The ring is drawn only when the theme supplies a focus paint.
    if (isFocusVisible() && this.focusRing != Paint.NONE) {
      this.ring.paint(painter, this.focusRing, box);
    }
    this.layout.paintCaption(painter, bounds, enabled,
      hostRoot() != null && hostRoot().showsMnemonics(), rightToLeft);
  }

  @Override
  protected void onPointerPress(PointerButtonEvent event) {
    this.activation.press(event);
  }

  @Override
  protected void onClick(PointerButtonEvent event) {
    this.activation.click(event);
  }

  @Override
  protected void onKey(KeyEvent event) {
    // Only key-down events on enabled buttons count. Activation keys are handled first, by the
    // same path as a click.
    if (!event.action().isDown() || !isEnabled()) {
      return;
    }
    if (Activation.key(event, () -> userSelect(false))) {
      return;
    }
    Key key = event.key();
    // Arrow keys move the selection to the previous or next button in the group
    int direction = switch (key) {
      case UP, LEFT -> -1;
      case DOWN, RIGHT -> 1;
      default -> 0;
    };
    // Arrows held with Ctrl or Alt stay unconsumed for other handlers. moveFrom wraps around and
    // both selects and focuses the next eligible button.
    if (direction != 0 && !event.modifiers().control() && !event.modifiers().alt()) {
      this.group.moveFrom(this, direction);
      event.consume();
    }
  }

  @Override
  protected Object snapshotState() {
    return new RadioButton.State(isSelected(), this.text);
  }

  @Override
  public boolean hasMnemonic(int mnemonic) {
    // The mnemonic comes from the caption layout built when the text is measured.
    return this.layout.mnemonic() == mnemonic;
  }

  @Override
  public void activateMnemonic(int mnemonic) {
    // The mnemonic code is not used again here; selection follows the same TOGGLE request path as
    // a click, without moving focus.
    userSelect(false);
  }
}

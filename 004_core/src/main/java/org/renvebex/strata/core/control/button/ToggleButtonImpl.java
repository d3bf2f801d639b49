/*
 * A push button with an on/off state held in its own field. ButtonContent measures and paints the
 * caption, icon and padding, and this class adds the selected face paints. Left clicks through
 * Activation, activation keys and mnemonics all go through userToggle, which requests TOGGLE with
 * the proposed new value and applies any non-null answer. setSelected reports TOGGLED only when
 * the value actually changes, and setCommand binds a toggle command to the node through
 * Commands.follow.
 */
package org.renvebex.strata.core.control.button;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.renvebex.strata.api.command.Command;
import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.control.button.IconPlacement;
import org.renvebex.strata.api.control.button.ToggleButton;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.SpriteId;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.api.visual.Visual;
import org.renvebex.strata.core.control.Activation;
import org.renvebex.strata.core.control.Commands;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.node.MnemonicTarget;
import org.renvebex.strata.core.text.TextLine;

public final class ToggleButtonImpl extends BuiltInComponent<ToggleButton> implements ToggleButton, MnemonicTarget {

  /**
   * content holds text, icon, padding, placement, alignment and the base paints; most setters then
   * invalidate layout.
   */
  private final ButtonContent content;
  private final Activation activation;
  private boolean on;
  private Command.Toggle command;
  private Paint selected, selectedHovered, selectedDisabled;

  public ToggleButtonImpl(ComponentFactoryImpl ui, Text text) {
    super(ui);
    this.content = new ButtonContent(text);
    this.activation = Activation.leftButton(this::activatesOnPress, this::userToggle);
    this.selected = Paint.NONE;
    this.selectedHovered = Paint.NONE;
    this.selectedDisabled = Paint.NONE;
    setCursor(CursorKind.HAND);
    // The width never drops below the shared button minimum; the height minimum is enforced in
    // measure instead.
    setMinSize(ButtonImpl.MIN_WIDTH, 0f);
  }

  // ToggleButton

  public Text text() {
    return this.content.text();
  }

  // ToggleButton

  @Override
  public ToggleButton setText(Text text) {
    this.content.setText(text);
    invalidateLayout();
    return this;
  }

  public ToggleButton setTextPadding(Insets padding) {
    this.content.setTextPadding(Objects.requireNonNull(padding, "padding"));
    invalidateLayout();
    return this;
  }

  public ToggleButton clearTextPadding() {
    // Passes null, which setTextPadding rejects, so this is the only way to hand null to
    // ButtonContent.
    this.content.setTextPadding(null);
    invalidateLayout();
    return this;
  }

  public Optional<SpriteId> iconSprite() {
    return Optional.ofNullable(this.content.iconSprite());
  }

  public Optional<Visual> iconVisual() {
    return Optional.ofNullable(this.content.iconVisual());
  }

  @Override
  public ToggleButton setIcon(SpriteId sprite) {
    this.content.setIcon(sprite);
    invalidateLayout();
    return this;
  }

  @Override
  public ToggleButton setIcon(Visual visual) {
    this.content.setIcon(visual);
    invalidateLayout();
    return this;
  }

  @Override
  public ToggleButton clearIcon() {
    this.content.clearIcon();
    invalidateLayout();
    return this;
  }

  public float iconWidth() {
    return this.content.iconWidth();
  }

  public float iconHeight() {
    return this.content.iconHeight();
  }

  @Override
  public ToggleButton setIconSize(float width, float height) {
    this.content.setIconSize(width, height);
    invalidateLayout();
    return this;
  }

  public IconPlacement iconPlacement() {
    return this.content.placement();
  }

  public ToggleButton setIconPlacement(IconPlacement placement) {
    this.content.setPlacement(placement);
    invalidateLayout();
    return this;
  }

  public HorizontalAlignment captionAlignment() {
    return this.content.alignment();
  }

  public ToggleButton setCaptionAlignment(HorizontalAlignment alignment) {
    this.content.setAlignment(alignment);
    // Unlike the other setters this only repaints and does not invalidate layout.
    repaint();
    return this;
  }

  public boolean isSelected() {
    return this.on;
  }

  @Override
  public ToggleButton setSelected(boolean on) {
    // Setting the current value again fires nothing; the old value reported is always the opposite
    // of the new one.
    if (this.on != on) {
      this.on = on;
      report(TOGGLED, on, !on);
    }
    return this;
  }

  @Override
  public ToggleButton toggle() {
    // toggle ignores disabled buttons, but setSelected does not check enabled.
    if (isEnabled()) {
      setSelected(!this.on);
    }
    return this;
  }

  // ToggleButtonImpl

  private void userToggle() {
    if (!isEnabled()) return;
    // The proposed value is the opposite of the current state, but whatever non-null answer comes
    // back is applied, and an unchanged value fires nothing. A null answer leaves the state as it
    // is.
    request(TOGGLE, !this.on, on -> {
      if (on != null) {
        setSelected(on);
      }
    });
  }

  public Optional<Command.Toggle> command() {
    return Optional.ofNullable(this.command);
  }

  @Override
  public ToggleButton setCommand(Command.Toggle command) {
    this.command = command;
    Commands.follow(node(), command);
    return this;
  }

  @Override
  public boolean hasMnemonic(int mnemonic) {
    return this.content.mnemonic() == mnemonic;
  }

  @Override
  public void activateMnemonic(int mnemonic) {
    userToggle();
  }

  @Override
  protected Set<String> requiredStyleKeys() {
    return ButtonContent.REQUIRED;
  }

  @Override
  protected void onApplyTheme(Theme theme) {
    this.content.applyTheme(theme);
    // Fallbacks: selected uses the pressed paint, selected.hovered uses selected, and
    // selected.disabled uses the disabled paint.
    this.selected = theme.paintOr("button.selected", this.content.pressed);
    this.selectedHovered = theme.paintOr("button.selected.hovered", this.selected);
    this.selectedDisabled = theme.paintOr("button.selected.disabled", this.content.disabled);
  }

  @Override
  protected Size measureMinimum(MeasureContext context) {
    return measure(context, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
  }

  @Override
  protected Size measure(MeasureContext context, float availableWidth, float availableHeight) {
    this.content.measure(context.text(), false);
    Insets padding = this.content.padding(false);

    // Width is the content plus horizontal padding; height is content plus vertical padding, but
    // at least ButtonImpl.MIN_HEIGHT.
    return new Size(this.content.contentWidth() + padding.horizontal(),
      Math.max(ButtonImpl.MIN_HEIGHT, this.content.contentHeight() + padding.vertical()));
  }

  @Override
  protected float baseline() {
    return this.content.baseline(desiredHeight(), this.content.padding(false));
  }

  @Override
  protected void paint(Painter painter, Rect bounds) {
    ButtonContent content = this.content;

    boolean enabled = isEnabled();
    boolean lit = isHovered() || isFocusVisible();
    // held is true only while the pointer is pressed and still over the button. Disabled wins over
    // everything, then held, which shows the pressed face even when on.
    boolean held = isPressed() && isHovered();

    Paint face;
    if (!enabled) {
      face = this.on ? this.selectedDisabled : content.disabled;
    } else if (held) {
      face = content.pressed;
    } else if (this.on) {
      face = lit ? this.selectedHovered : this.selected;
    } else {
      face = lit ? content.hovered : content.normal;
    }

    face.paint(painter, bounds);
    if (isFocusVisible()) {
      content.paintFocusRing(painter, bounds);
    }

    // The mnemonic marking is added only when the host root shows mnemonics.
    TextLine shown = enabled ? content.caption : content.disabledCaption;
    if (hostRoot() != null && hostRoot().showsMnemonics()) {
      shown = content.marked(shown);
    }

    // paintContent gets the environment clock, so the content can change over time; a true result
    // schedules another frame.
    if (content.paintContent(painter, bounds, content.padding(false), enabled, shown, environment().millis(),
      isRightToLeft())) repaintNextFrame();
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
    // No enabled check is needed here, because userToggle returns early for a disabled button.
    Activation.key(event, this::userToggle);
  }

  @Override
  protected Object snapshotState() {
    return new ToggleButton.State(this.on, this.content.text());
  }
}

/*
 * Implements an on/off switch whose knob slides along a themed track, with a caption laid out
 * beside it by a BoxCaption. Code calling setSelected changes the state at once, reports TOGGLED
 * and animates the knob, which sits at knobPlace, a value from 0 (off) to 1 (on). Pointer, key and
 * mnemonic input all go through userToggle, which asks for the new value through request and
 * applies only the answer it gets back. measure stores the track size that paint later reads, so
 * paint depends on a measure having run first.
 */
package org.renvebex.strata.core.control.button;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.renvebex.strata.api.command.Command;
import org.renvebex.strata.api.component.CursorKind;
import org.renvebex.strata.api.control.button.ToggleSwitch;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.Activation;
import org.renvebex.strata.core.control.BoxCaption;
import org.renvebex.strata.core.control.Commands;
import org.renvebex.strata.core.control.Motion;
import org.renvebex.strata.core.control.RectCache;
import org.renvebex.strata.core.control.Rings;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.node.MnemonicTarget;

/**
 * The {@link Theme}-drawn {@link ToggleSwitch}
 */
public final class ToggleSwitchImpl extends BuiltInComponent<ToggleSwitch> implements ToggleSwitch, MnemonicTarget {
    /**
     * Spacing handed to the BoxCaption layout, which places the track box and the caption.
     */
    public static final float GAP = 4f;
    public static final Insets DEFAULT_TRACK_PADDING = Insets.of(4f, 2f);
    public static final Insets DEFAULT_KNOB_PADDING = Insets.of(2f);
    /**
     * Only these keys are required; every other key read in onApplyTheme has a fallback.
     */
    private static final Set<String> REQUIRED = Set.of("toggle.track", "toggle.track.on", "toggle.knob");

    private Text text;
    private boolean on;
    /**
     * Knob position from 0 (off end) to 1 (on end); the knobMotion callback updates it and
     * repaints on each animation step.
     */
    private float knobPlace;
    private long animationMillis;
    private final Motion knobMotion = new Motion(place -> {
        knobPlace = place;
        repaint();
    });
    private Paint track;
    private Paint trackOn;
    private Paint trackDisabled;
    private Paint knob;
    private Paint knobHovered;
    private Paint knobDisabled;
    private Paint focusRing;
    private Insets trackPadding = DEFAULT_TRACK_PADDING;
    private Insets knobPadding = DEFAULT_KNOB_PADDING;
    private TextStyle textStyle;
    private TextStyle disabledTextStyle;
    private final BoxCaption layout = new BoxCaption(GAP);
    /**
     * Set in measure and read in paint, so the knob size follows the last measured caption height.
     */
    private float trackHeight;
    private float trackWidth;
    private final RectCache knobRect = new RectCache();
    private final Rings.Ring ring = new Rings.Ring();
    private final Activation activation;
    private Command.Toggle command;

    public ToggleSwitchImpl(final ComponentFactoryImpl ui, final Text text) {
        super(ui);
        this.text = Objects.requireNonNull(text, "text");
        this.track = Paint.NONE;
        this.trackOn = Paint.NONE;
        this.trackDisabled = Paint.NONE;
        this.knob = Paint.NONE;
        this.knobHovered = Paint.NONE;
        this.knobDisabled = Paint.NONE;
        this.focusRing = Paint.NONE;
        this.textStyle = TextStyle.DEFAULT;
        this.disabledTextStyle = TextStyle.DEFAULT;
        // activatesOnPress is read through a supplier on each use, so later changes to it still
        // apply.
        this.activation = Activation.leftButton(() -> activatesOnPress(), this::userToggle);
        setCursor(CursorKind.HAND);
    }

    public Text text() {
        return text;
    }

    @Override
    public ToggleSwitch setText(Text text) {
        this.text = Objects.requireNonNull(text, "text");
        invalidateLayout();
        return this;
    }

    public boolean isSelected() {
        return on;
    }

    @Override
    public ToggleSwitch setSelected(final boolean on) {
        if (this.on != on) {
            this.on = on;
            // The animation starts from the current knobPlace rather than from an end, so flipping
            // mid-animation reverses smoothly from where the knob is. The report carries the new
            // value and then the old one.
            knobMotion.move(motionAnimator(), animationMillis, knobPlace, on ? 1f : 0f);
            report(TOGGLED, on, !on);
        }
        return this;
    }

    @Override
    public ToggleSwitch toggle() {
        // toggle does nothing while disabled, but setSelected itself has no such check.
        if (isEnabled()) {
            setSelected(!on);
        }
        return this;
    }

    private void userToggle() {
        if (!isEnabled()) {
            return;
        } else {
            // The proposed value is the opposite of the current one. A null answer leaves the
            // switch unchanged; otherwise the answered value is applied, even if it differs from
            // the proposal.
            request(TOGGLE, !on, on -> {
                if (on != null) {
                    setSelected(on);
                }
            });
        }
    }

    @Override
    protected Set<String> requiredStyleKeys() {
        return REQUIRED;
    }

    @Override
    protected void onApplyTheme(final Theme t) {
        track = t.paintOr("toggle.track", Paint.NONE);
        // Optional paints fall back to the base track or knob, so a theme with only the required
        // keys draws the disabled look like the off look.
        trackOn = t.paintOr("toggle.track.on", track);
        trackDisabled = t.paintOr("toggle.track.disabled", track);
        knob = t.paintOr("toggle.knob", Paint.NONE);
        knobHovered = t.paintOr("toggle.knob.hovered", knob);
        knobDisabled = t.paintOr("toggle.knob.disabled", knob);
        focusRing = t.paintOr("toggle.focus", Paint.NONE);
        textStyle = t.textStyleOr("toggle.text", TextStyle.DEFAULT);
        disabledTextStyle = t.textStyleOr("toggle.text.disabled", textStyle);
        trackPadding = t.insetsOr("toggle.track.padding", DEFAULT_TRACK_PADDING);
        knobPadding = t.insetsOr("toggle.knob.padding", DEFAULT_KNOB_PADDING);
        animationMillis = Motion.millis(t, "toggle.animation");
    }

    @Override
    protected Size measureMinimum(final MeasureContext context) {
        return measure(context, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        final float captionHeight = layout.measureCaption(text, textStyle, disabledTextStyle, context.text());
        // The track is caption height plus padding tall and twice the caption height plus padding
        // wide; a 16-high caption with zero padding gives a 32 by 16 track.
        trackHeight = captionHeight + trackPadding.vertical();
        trackWidth = (2f * captionHeight) + trackPadding.horizontal();
        return layout.size(trackWidth, trackHeight);
    }

    @Override
    protected float baseline() {
        return layout.baseline(desiredHeight());
    }

    @Override
    protected void paint(final Painter painter, final Rect b) {
        final boolean rightToLeft = isRightToLeft();
        final Rect bar = layout.box(b, rightToLeft);
        final boolean enabled = isEnabled();
        (enabled ? (on ? trackOn : track) : trackDisabled).paint(painter, bar);

        final Insets inset = knobPadding;
        // The knob is a square that fills the track height minus its vertical insets, clamped so
        // it never has a negative size.
        final float knobSize = Math.max(0f, trackHeight - inset.vertical());
        final float left = bar.x() + inset.left();
        // Interpolates across the free travel. For example, with bar x 10, right 50, left and
        // right insets 2 and knobSize 12, the travel is 50-2-12-12=24, so knobPlace 0.5 gives
        // leftX 12+12=24.
        final float leftX = left + ((bar.right() - inset.right() - knobSize - left) * knobPlace);
        // Mirrors within the bar for right-to-left. With the numbers above, a leftX of 12 becomes
        // 10+50-12-12=36, which puts the off knob at the right end.
        final float knobX = rightToLeft ? bar.x() + bar.right() - leftX - knobSize : leftX;
        // The knob is highlighted while hovered or while focus is visible.
        final Paint face;
        if (!enabled) {
            face = knobDisabled;
        } else if (isHovered() || isFocusVisible()) {
            face = knobHovered;
        } else {
            face = knob;
        }
        face.paint(painter, knobRect.at(knobX, bar.y() + inset.top(), knobSize, knobSize));
        // The ring is drawn only when the theme supplied a paint; Paint.NONE is compared by
        // identity.
        if (isFocusVisible() && focusRing != Paint.NONE) {
            ring.paint(painter, focusRing, bar);
        }
        // Mnemonic hints are shown only when there is a host root and that root asks for them.
        layout.paintCaption(painter, b, enabled, hostRoot() != null && hostRoot().showsMnemonics(), rightToLeft);
    }

    @Override
    protected void onPointerPress(final PointerButtonEvent e) {
        activation.press(e);
    }

    @Override
    protected void onClick(final PointerButtonEvent e) {
        activation.click(e);
    }

    @Override
    protected void onKey(final KeyEvent e) {
        // Keys lead to the same guarded path as pointer input.
        Activation.key(e, this::userToggle);
    }

    @Override
    protected Object snapshotState() {
        return new ToggleSwitch.State(on, text);
    }

    public Optional<Command.Toggle> command() {
        return Optional.ofNullable(command);
    }

    @Override
    public ToggleSwitch setCommand(Command.Toggle command) {
        this.command = command;
        Commands.follow(node(), command);
        return this;
    }

    @Override
    public boolean hasMnemonic(final int mnemonic) {
        return layout.mnemonic() == mnemonic;
    }

    @Override
    public void activateMnemonic(final int mnemonic) {
        // The mnemonic code is not checked again here; activation goes through userToggle, so a
        // disabled switch ignores it and the request still decides the outcome.
        userToggle();
    }
}

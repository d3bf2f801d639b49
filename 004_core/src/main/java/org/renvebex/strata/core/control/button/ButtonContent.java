package org.renvebex.strata.core.control.button;

import java.util.Objects;
import java.util.Set;

import org.renvebex.strata.api.control.button.IconPlacement;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.SpriteId;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.api.visual.Visual;
import org.renvebex.strata.core.control.Caption;
import org.renvebex.strata.core.control.RectCache;
import org.renvebex.strata.core.control.Rings;
import org.renvebex.strata.core.text.MnemonicLine;
import org.renvebex.strata.core.text.TextLine;

/**
 * The button body: one caption line and an optional icon beside it. Owns
 * the themed faces and text styles, measures the caption and icon, places
 * them along the icon placement, and paints them and the focus ring.
 */
final class ButtonContent {

    /**
     * Theme paint keys this control needs for its state faces.
     */
    static final Set<String> REQUIRED = Set.of("button.normal", "button.hovered", "button.pressed", "button.disabled");

    private static final int DISABLED_ICON_TINT = 0xFF808080;

    private Text text;

    private Insets textPadding;

    private Insets themePadding = ButtonImpl.DEFAULT_PADDING;

    private Insets themeIconPadding = ButtonImpl.DEFAULT_ICON_PADDING;

    private SpriteId iconSprite;

    private Visual iconVisual;

    private float iconWidth;

    private float iconHeight;

    private IconPlacement placement = IconPlacement.START;

    private HorizontalAlignment alignment = HorizontalAlignment.CENTER;

    private final Caption captionDrawer = new Caption();

    // Icon and caption area rectangles, reused through a cache.
    private final RectCache iconRect = new RectCache();

    private final RectCache captionArea = new RectCache();

    // The focus ring, reused from one paint to the next.
    private final Rings.Ring ring = new Rings.Ring();

    // The drawn state faces and their text styles, re-read on a theme change.
    Paint normal = Paint.NONE;

    Paint hovered = Paint.NONE;

    Paint pressed = Paint.NONE;

    Paint disabled = Paint.NONE;

    Paint focusRing = Paint.NONE;

    Paint defaultFace = Paint.NONE;

    TextStyle textStyle = TextStyle.DEFAULT;

    TextStyle disabledTextStyle = TextStyle.DEFAULT;

    TextStyle linkTextStyle = TextStyle.DEFAULT;

    TextStyle linkHoveredTextStyle = TextStyle.DEFAULT;

    TextStyle linkDisabledTextStyle = TextStyle.DEFAULT;

    // Styled caption lines per state, re-made when measure() runs.
    TextLine caption = TextLine.EMPTY;

    TextLine hoveredCaption = TextLine.EMPTY;

    TextLine disabledCaption = TextLine.EMPTY;

    // The caption lines that carry the mnemonic mark.
    private TextLine markedCaption = TextLine.EMPTY;

    private TextLine markedHoveredCaption = TextLine.EMPTY;

    private TextLine markedDisabledCaption = TextLine.EMPTY;

    /**
     * -1 means the caption has no mnemonic.
     */
    private int mnemonic = -1;

    private float captionWidth;

    private float captionHeight;

    ButtonContent(final Text text) {
        this.text = Objects.requireNonNull(text, "text");
        this.iconWidth = 16F;
        this.iconHeight = 16F;
    }

    int mnemonic() {
        return this.mnemonic;
    }

    /**
     * The marked counterpart of a state caption line, or the line itself
     * when it is none of them.
     */
    TextLine marked(final TextLine line) {
        // Compared by identity, so only the line objects made by the last measure() get a marked
        // counterpart.
        if (line == this.caption) return this.markedCaption;
        if (line == this.hoveredCaption) return this.markedHoveredCaption;
        return line == this.disabledCaption ? this.markedDisabledCaption : line;
    }

    Text text() {
        return this.text;
    }

    void setText(final Text text) {
        this.text = Objects.requireNonNull(text, "text");
    }

    /**
     * Overrides the theme padding, or removes an earlier override.
     */
    void setTextPadding(final Insets padding) {
        this.textPadding = padding;
    }

    SpriteId iconSprite() {
        return this.iconSprite;
    }

    Visual iconVisual() {
        return this.iconVisual;
    }

    /**
     * Selects a sprite icon. Its size comes from {@link #setIconSize}, or
     * the {@code 16} by {@code 16} default.
     */
    void setIcon(final SpriteId sprite) {
        this.iconSprite = Objects.requireNonNull(sprite, "sprite");
        this.iconVisual = null;
    }

    /**
     * Selects a visual icon. Its own size is used.
     */
    void setIcon(final Visual visual) {
        this.iconVisual = Objects.requireNonNull(visual, "visual");
        this.iconSprite = null;
        setIconSize(visual.size().width(), visual.size().height());
    }

    void clearIcon() {
        this.iconSprite = null;
        this.iconVisual = null;
    }

    float iconWidth() {
        return this.iconWidth;
    }

    float iconHeight() {
        return this.iconHeight;
    }

    /**
     * Overrides the icon size.
     */
    void setIconSize(final float width, final float height) {
        // Written as !(x >= 0) so NaN is rejected along with negative values.
        if (!(width >= 0) || !(height >= 0) || Float.isInfinite(width) || Float.isInfinite(height)) {
            throw new IllegalArgumentException("Icon size must be finite and not negative: " + width + " x " + height);
        }

        this.iconWidth = width;
        this.iconHeight = height;
    }

    IconPlacement placement() {
        return this.placement;
    }

    void setPlacement(final IconPlacement placement) {
        this.placement = Objects.requireNonNull(placement, "placement");
    }

    HorizontalAlignment alignment() {
        return this.alignment;
    }

    void setAlignment(final HorizontalAlignment alignment) {
        this.alignment = Objects.requireNonNull(alignment, "alignment");
    }

    boolean hasIcon() {
        return this.iconSprite != null || this.iconVisual != null;
    }

    /**
     * The padding the caption is laid out in: the explicit override, the
     * theme icon inset for icons without caption, or the theme padding.
     * A link has no padding unless overridden.
     */
    Insets padding(final boolean link) {
        if (this.textPadding != null) return this.textPadding;
        if (link) return Insets.NONE;
        // The icon inset applies only when the measured caption is empty, so it follows the last
        // measure().
        if (hasIcon() && this.caption.isEmpty()) return this.themeIconPadding;
        return this.themePadding;
    }

    void applyTheme(final Theme theme) {
        this.normal = theme.paintOr("button.normal", Paint.NONE);
        // Each state falls back along a chain: pressed to hovered to normal, and disabled and
        // default to normal, so a theme only has to set button.normal.
        this.hovered = theme.paintOr("button.hovered", this.normal);
        this.pressed = theme.paintOr("button.pressed", this.hovered);
        this.disabled = theme.paintOr("button.disabled", this.normal);
        this.focusRing = theme.paintOr("button.focus", Paint.NONE);
        this.defaultFace = theme.paintOr("button.default", this.normal);
        this.textStyle = theme.textStyleOr("button.text", TextStyle.DEFAULT);
        this.disabledTextStyle = theme.textStyleOr("button.text.disabled", this.textStyle);
        this.linkTextStyle = theme.textStyleOr("button.link.text", this.textStyle);
        // With no link hover style, the hover style is the link text style with an underline.
        this.linkHoveredTextStyle = theme.textStyleOr("button.link.text.hovered", this.linkTextStyle.withUnderline(true));
        this.linkDisabledTextStyle = theme.textStyleOr("button.link.text.disabled", this.disabledTextStyle);
        this.themePadding = theme.insetsOr("button.padding", ButtonImpl.DEFAULT_PADDING);
        this.themeIconPadding = theme.insetsOr("button.padding.icon", ButtonImpl.DEFAULT_ICON_PADDING);
        this.captionDrawer.applyTheme(theme, "button.clip", "button.text.scroll", "button.text.scroll.minimum");
    }

    /**
     * Styles the caption per state and sizes it by the largest of the
     * states. A link button uses the link text styles.
     */
    void measure(final TextMetrics metrics, final boolean link) {
        var normalStyle = link ? this.linkTextStyle : this.textStyle;
        // A plain button uses the same style for normal and hovered text; only links change on
        // hover.
        var hoveredStyle = link ? this.linkHoveredTextStyle : this.textStyle;
        var disabledStyle = link ? this.linkDisabledTextStyle : this.disabledTextStyle;

        var normalLine = MnemonicLine.of(this.text, normalStyle, metrics);
        var hoveredLine = MnemonicLine.of(this.text, hoveredStyle, metrics);
        var disabledLine = MnemonicLine.of(this.text, disabledStyle, metrics);

        this.caption = normalLine.plain();
        this.hoveredCaption = hoveredLine.plain();
        this.disabledCaption = disabledLine.plain();
        this.markedCaption = normalLine.marked();
        this.markedHoveredCaption = hoveredLine.marked();
        this.markedDisabledCaption = disabledLine.marked();
        // The mnemonic comes from the normal line alone; all three states are made from the same
        // text.
        this.mnemonic = normalLine.mnemonic();

        // Sized by the largest state, so the button does not change size as its state changes.
        this.captionWidth = Math.max(this.caption.width(), Math.max(this.hoveredCaption.width(), this.disabledCaption.width()));
        this.captionHeight = Math.max(this.caption.height(), Math.max(this.hoveredCaption.height(), this.disabledCaption.height()));
    }

    /**
     * The width the icon and caption claim: the icon width, plus gap and
     * caption width when both are shown; at start and end the parts sit
     * next to each other, above and below they stack.
     */
    float contentWidth() {
        var icon = hasIcon();
        var hasText = !this.caption.isEmpty();
        if (icon && hasText && this.placement.isVertical()) {
            return Math.max(this.iconWidth, this.captionWidth);
        }

        // The gap between icon and caption is 4 pixels. A 16 wide icon with a 40 wide caption
        // gives 16 + 4 + 40 = 60.
        return (icon ? this.iconWidth : 0F) + (icon && hasText ? ButtonImpl.ICON_GAP : 0F) + (hasText ? this.captionWidth : 0F);
    }

    /**
     * The height the icon and caption claim: the larger part alone, or the
     * two parts with the gap when they stack.
     */
    float contentHeight() {
        var icon = hasIcon();
        if (icon && this.caption.isEmpty()) {
            return this.iconHeight;
        }
        if (icon && this.placement.isVertical()) {
            // A stacked layout adds the two heights and the gap: a 16 high icon and a 12 high
            // caption give 32.
            return this.iconHeight + ButtonImpl.ICON_GAP + this.captionHeight;
        }

        return Math.max(this.captionHeight, icon ? this.iconHeight : 0F);
    }

    /**
     * Where the caption block starts below the content top: below the icon
     * when the icon is placed on top.
     */
    private float captionOffset() {
        return hasIcon() && this.placement == IconPlacement.TOP ? this.iconHeight + ButtonImpl.ICON_GAP : 0F;
    }

    /**
     * The caption baseline within the given height and padding, or
     * {@code NaN} when there is no caption.
     */
    float baseline(final float height, final Insets inset) {
        if (this.caption.isEmpty()) {
            return Float.NaN;
        }
        if (hasIcon() && this.placement.isVertical()) {
            // The content block is centred in the padded height, and the caption sits after the
            // icon when the icon is on top.
            var top = inset.top() + (height - inset.vertical() - contentHeight()) * 0.5F;
            return top + captionOffset() + this.caption.baseline();
        }

        var top = inset.top() + (height - inset.vertical() - this.captionHeight) * 0.5F;
        return top + this.caption.baseline();
    }

    /**
     * The state face to draw.
     */
    Paint face(final boolean enabled, final boolean pressed, final boolean lit) {
        if (!enabled) return this.disabled;
        if (pressed) return this.pressed;
        return lit ? this.hovered : this.normal;
    }

    /**
     * Draws the focus ring inside the bounds.
     */
    void paintFocusRing(final Painter painter, final Rect bounds) {
        if (this.focusRing != Paint.NONE) {
            this.ring.paint(painter, this.focusRing, bounds);
        }
    }

    /**
     * Draws icon and caption inside the padded bounds. Returns what the
     * caption drawer reports, or {@code false} when only an icon is drawn.
     */
    boolean paintContent(final Painter painter, final Rect bounds, final Insets padding, final boolean enabled, final TextLine shown, final long millis, final boolean rightToLeft) {
        var icon = hasIcon();
        var hasText = !this.caption.isEmpty();
        var left = bounds.x() + padding.left();
        var top = bounds.y() + padding.top();
        var width = bounds.width() - padding.horizontal();
        var height = bounds.height() - padding.vertical();

        // Right-to-left mirrors the alignment; stretch becomes right.
        this.captionDrawer.setAlignment(rightToLeft ? mirrored(this.alignment) : this.alignment);

        if (!icon) {
            // With no icon, the caption is centred vertically in the padded height.
            return hasText && this.captionDrawer.draw(painter, shown, bounds, padding, top + (height - this.captionHeight) * 0.5F, millis);
        }

        var tint = enabled ? 0xFFFFFFFF : DISABLED_ICON_TINT;
        if (!hasText) {
            // A lone icon is placed horizontally by the caption alignment, as if it were a caption
            // of the icon's width.
            paintIcon(painter, this.captionDrawer.place(left, width, this.iconWidth), top + (height - this.iconHeight) * 0.5F, tint);
            return false;
        }

        // Right-to-left swaps START and END; TOP and BOTTOM stay.
        var placement = this.placement;
        if (rightToLeft && placement == IconPlacement.START) placement = IconPlacement.END;
        else if (rightToLeft && placement == IconPlacement.END) placement = IconPlacement.START;

        switch (placement) {
            case TOP, BOTTOM -> {
                var startTop = top + (height - contentHeight()) * 0.5F;
                // With the icon below, it goes after the caption and the 4-pixel gap.
                var iconY = placement == IconPlacement.TOP ? startTop : startTop + this.captionHeight + ButtonImpl.ICON_GAP;

                paintIcon(painter, this.captionDrawer.place(left, width, this.iconWidth), iconY, tint);
                return this.captionDrawer.draw(painter, shown, bounds, padding, startTop + captionOffset(), millis);
            }
            case END -> {
                // The caption is laid out in the bounds less the icon and
                // gap; the icon follows the caption's visible end.
                var lead = this.iconWidth + ButtonImpl.ICON_GAP;
                // Clamped at zero so a button narrower than icon plus gap does not give a negative
                // width.
                var area = this.captionArea.at(bounds.x(), bounds.y(), Math.max(0F, bounds.width() - lead), bounds.height());

                var start = this.captionDrawer.start(area, padding, this.captionWidth);
                // When the caption is clipped, the icon follows the clip edge and not the full
                // caption width.
                var end = Math.min(start + this.captionWidth, this.captionDrawer.clipRight(area, padding));

                paintIcon(painter, end + ButtonImpl.ICON_GAP, top + (height - this.iconHeight) * 0.5F, tint);
                return this.captionDrawer.draw(painter, shown, area, padding, top + (height - this.captionHeight) * 0.5F, millis);
            }
            default -> {
                // The icon and caption are placed as one block.
                var contentWidth = contentWidth();
                paintIcon(painter, this.captionDrawer.start(bounds, padding, contentWidth), top + (height - this.iconHeight) * 0.5F, tint);
                // The caption starts iconWidth + 4 into the block, after the icon.
                return this.captionDrawer.draw(painter, shown, bounds, padding, this.iconWidth + ButtonImpl.ICON_GAP, contentWidth, top + (height - this.captionHeight) * 0.5F, millis);
            }
        }
    }

    private static HorizontalAlignment mirrored(final HorizontalAlignment alignment) {
        return switch (alignment) {
            // STRETCH has no mirrored form here, so right-to-left shows it as right.
            case LEFT, STRETCH -> HorizontalAlignment.RIGHT;
            case RIGHT -> HorizontalAlignment.LEFT;
            case CENTER -> HorizontalAlignment.CENTER;
        };
    }

    private void paintIcon(final Painter painter, final float x, final float y, final int tint) {
        var rect = this.iconRect.at(x, y, this.iconWidth, this.iconHeight);
        // A visual icon wins over a sprite; setIcon keeps only one of them set.
        if (this.iconVisual != null) {
            painter.visual(this.iconVisual, rect, tint);
        } else {
            painter.sprite(this.iconSprite, rect, tint);
        }
    }
}

package org.renvebex.strata.core.layout;

import java.util.List;
import java.util.Objects;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.layout.HorizontalAlignment;
import org.renvebex.strata.api.layout.Orientation;
import org.renvebex.strata.api.layout.WrapPanel;
import org.renvebex.strata.core.node.BuiltInContainer;
import org.renvebex.strata.core.node.ComponentFactoryImpl;

/**
 * A container that lays its visible children out in lines along a given {@link Orientation}, starting a new line whenever the next
 * child would overflow the wrap length.
 *
 * <p>A child longer than an empty line still takes a line to itself. The line alignment places each line's leftover space: before,
 * around, or after its children, or between them when stretched.</p>
 *
 * <p>A horizontal panel fills rows top to bottom and baseline-aligns each row's items through {@link BaselineRow}; a vertical panel
 * fills columns left to right. Children that do not align by baseline fill their line's thickness.</p>
 *
 * <p>The orientation, spacing, and line alignment are captured through {@link WrapPanel.State} via {@link #snapshotState()}.</p>
 */
public final class WrapPanelImpl extends BuiltInContainer<WrapPanel> implements WrapPanel {
    /**
     * Reusable scratch buffers for the baseline pre-pass, reused across {@link #measure} and {@link #arrange} invocations.
     */
    private final BaselineRow baselines;
    private Orientation orientation;
    private float spacing;
    private float lineSpacing;
    private HorizontalAlignment lineAlignment;

    public WrapPanelImpl(final ComponentFactoryImpl ui, final Orientation orientation) {
        super(ui);
        this.orientation = Objects.requireNonNull(orientation, "orientation");
        // Lines start left-aligned.
        this.lineAlignment = HorizontalAlignment.LEFT;
        this.baselines = new BaselineRow();
    }

    public Orientation orientation() {
        return this.orientation;
    }

    public WrapPanel setOrientation(final Orientation orientation) {
        // Layout is invalidated only when the orientation actually changes.
        if (this.orientation != Objects.requireNonNull(orientation, "orientation")) {
            this.orientation = orientation;
            this.invalidateLayout();
        }

        return this;
    }

    public float spacing() {
        return this.spacing;
    }

    public float lineSpacing() {
        return this.lineSpacing;
    }

    public WrapPanel setSpacing(final float spacing, final float lineSpacing) {
        // Both values feed every gap and line offset, so NaN or infinite values are rejected.
        // Negative values are accepted.
        if (!Float.isFinite(spacing) || !Float.isFinite(lineSpacing)) {
            throw new IllegalArgumentException("Spacing must be finite: " + spacing + ", " + lineSpacing);
        }

        this.spacing = spacing;
        this.lineSpacing = lineSpacing;
        this.invalidateLayout();
        return this;
    }

    public HorizontalAlignment lineAlignment() {
        return this.lineAlignment;
    }

    public WrapPanel setLineAlignment(final HorizontalAlignment alignment) {
        if (this.lineAlignment != Objects.requireNonNull(alignment, "alignment")) {
            this.lineAlignment = alignment;
            this.invalidateLayout();
        }

        return this;
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        final var rows = this.orientation == Orientation.HORIZONTAL;
        final var padding = this.padding();
        final var innerWidth = availableWidth - padding.horizontal();
        final var innerHeight = availableHeight - padding.vertical();
        // Lines break at the inner extent along the wrap axis.
        final var limit = Math.max(0.0f, rows ? innerWidth : innerHeight);
        var longest = 0.0f;
        var thickness = 0.0f;
        var lines = 0;
        var along = 0.0f;
        var lineThickness = 0.0f;
        var inLine = 0;
        final var baselines = this.baselines;
        baselines.reset();
        for (final var child : this.children()) {
            // Hidden children are still measured, but take no room in any line.
            final var outer = rows
                ? context.measure(child, innerWidth, Float.POSITIVE_INFINITY)
                : context.measure(child, Float.POSITIVE_INFINITY, innerHeight);
            if (!child.isVisible()) {
                continue;
            }
            final var length = rows ? outer.width() : outer.height();
            // The inLine check means a line's first child is always placed, even when it alone
            // exceeds the limit.
            if (inLine > 0 && along + this.spacing + length > limit) {
                longest = Math.max(longest, along);
                // A line is at least as thick as its baseline-aligned items need.
                thickness = thickness + Math.max(lineThickness, baselines.height());
                lines = lines + 1;
                along = 0.0f;
                lineThickness = 0.0f;
                inLine = 0;
                baselines.reset();
            }

            along = along + (inLine > 0 ? this.spacing : 0.0f) + length;
            lineThickness = Math.max(lineThickness, rows ? outer.height() : outer.width());
            // Only a row's items align by baseline.
            if (rows && BaselineRow.aligns(child)) {
                baselines.add(context.baseline(child), outer.height());
            }
            inLine = inLine + 1;
        }

        // Close the last line.
        if (inLine > 0) {
            longest = Math.max(longest, along);
            thickness = thickness + Math.max(lineThickness, baselines.height());
            lines = lines + 1;
        }

        // Line spacing goes only between lines: 3 lines give 2 line gaps.
        thickness = thickness + (lines > 1 ? this.lineSpacing * (lines - 1) : 0.0f);
        return rows
            ? new Size(longest + padding.horizontal(), thickness + padding.vertical())
            : new Size(thickness + padding.horizontal(), longest + padding.vertical());
    }

    @Override
    protected Size measureMinimum(final MeasureContext context) {
        // With every child on its own line, the minimum is the largest visible child.
        var width = 0.0f;
        var height = 0.0f;
        for (final var child : this.children()) {
            if (!child.isVisible()) {
                continue;
            }
            final var minimum = context.minimumSize(child);
            width = Math.max(width, minimum.width());
            height = Math.max(height, minimum.height());
        }

        final var padding = this.padding();
        return new Size(width + padding.horizontal(), height + padding.vertical());
    }

    @Override
    protected void arrange(final ArrangeContext context, final Rect bounds) {
        final var rows = this.orientation == Orientation.HORIZONTAL;
        final var content = this.contentBox();
        // Breaking here must match measure, using the same spacing and limit, or the lines drawn
        // differ from those measured.
        final var limit = Math.max(0.0f, rows ? content.width() : content.height());
        final var children = this.children();
        var lineStart = rows ? content.y() : content.x();
        var start = 0;
        while (start < children.size()) {
            // Collect the next line: every child up to the first visible one that overflows it.
            var along = 0.0f;
            var thickness = 0.0f;
            var inLine = 0;
            var end = start;
            final var baselines = this.baselines;
            baselines.reset();
            // Hidden children stay inside the [start, end) range, so arrangeLine still gives them
            // a rect.
            for (; end < children.size(); end = end + 1) {
                final var child = children.get(end);
                // A hidden child neither closes its line nor grows it.
                if (!child.isVisible()) {
                    continue;
                }

                final var outer = context.outerSize(child);
                final var length = rows ? outer.width() : outer.height();
                // The overflowing child becomes end and starts the next line.
                if (inLine > 0 && along + this.spacing + length > limit) {
                    break;
                }

                along = along + (inLine > 0 ? this.spacing : 0.0f) + length;
                thickness = Math.max(thickness, rows ? outer.height() : outer.width());
                if (rows && BaselineRow.aligns(child)) {
                    baselines.add(context.baseline(child), outer.height());
                }

                inLine = inLine + 1;
            }

            thickness = Math.max(thickness, baselines.height());
            this.arrangeLine(context, content, children, start, end, lineStart, along, thickness, inLine, limit);
            // A range holding only hidden children adds no thickness and no line spacing.
            if (inLine > 0) {
                lineStart = lineStart + thickness + this.lineSpacing;
            }

            start = end;
        }
    }

    private void arrangeLine(
        final ArrangeContext context,
        final Rect content,
        final List<Component<?>> children,
        final int start,
        final int end,
        final float lineStart,
        final float along,
        final float thickness,
        final int inLine,
        final float limit
    ) {
        final var rows = this.orientation == Orientation.HORIZONTAL;
        // Clamped because a single overflowing child can be longer than the limit.
        final var spare = Math.max(0.0f, limit - along);
        var gap = this.spacing;
        final float offset = switch (this.lineAlignment) {
            case LEFT, STRETCH -> 0.0f;
            case CENTER -> spare * 0.5f;
            case RIGHT -> spare;
        };
        // A stretched line hands its leftover out between its gaps, leaving its end items flush with the line's edges.
        if (this.lineAlignment == HorizontalAlignment.STRETCH && inLine > 1) {
            // Example: spare 30 over 4 items gives 3 gaps, each widened by 10.
            gap = gap + (spare / (inLine - 1));
        }

        var position = (rows ? content.x() : content.y()) + offset;
        var first = true;
        for (var i = start; i < end; i++) {
            final var child = children.get(i);
            // A hidden child collapses to an empty rect at the content origin and takes no gap.
            if (!child.isVisible()) {
                context.arrange(child, new Rect(content.x(), content.y(), 0.0f, 0.0f));
                continue;
            }

            if (!first) {
                position = position + gap;
            }
            first = false;
            final var outer = context.outerSize(child);
            if (rows && BaselineRow.aligns(child)) {
                // This reads the baseline data collected for this line; it is valid only until
                // arrange resets the buffers for the next line.
                final var top = baselines.top(lineStart, context.baseline(child), outer.height());
                context.arrange(child, new Rect(position, top, outer.width(), outer.height()));
                position = position + outer.width();
            } else if (rows) {
                // A child that is not baseline-aligned fills the line's thickness.
                context.arrange(child, new Rect(position, lineStart, outer.width(), thickness));
                position = position + outer.width();
            } else {
                context.arrange(child, new Rect(lineStart, position, thickness, outer.height()));
                position = position + outer.height();
            }
        }
    }

    @Override
    protected Object snapshotState() {
        return new WrapPanel.State(this.orientation, this.spacing, this.lineSpacing, this.lineAlignment);
    }
}

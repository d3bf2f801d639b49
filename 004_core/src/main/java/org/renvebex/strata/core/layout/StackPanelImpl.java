package org.renvebex.strata.core.layout;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.layout.Orientation;
import org.renvebex.strata.api.layout.StackPanel;
import org.renvebex.strata.core.node.BuiltInContainer;
import org.renvebex.strata.core.node.ComponentFactoryImpl;

/**
 * A container that lays its visible children out in a single line along a given {@link Orientation}, in declaration order.
 *
 * <p>Children without a weight keep their measured size along the stacking axis. Weighted children share the space left after the
 * fixed children and the spacing, in proportion to their weights and within their minimum and maximum sizes. When the panel is spread
 * and has no weighted children, the leftover space widens the gaps between its children instead.</p>
 *
 * <p>The orientation, spacing, and spread are captured through {@link StackPanel.State} via {@link #snapshotState()}.</p>
 */
public final class StackPanelImpl extends BuiltInContainer<StackPanel> implements StackPanel {
    /**
     * Per-child weights. A child missing from this map is treated as non-stretching.
     */
    private final Map<Component<?>, Float> weights;
    /**
     * Per-child working state for the weight-resolution pass, reused across invocations of {@link #measure} and {@link #arrange}.
     */
    private final WeightedShares shares;
    /**
     * Reusable scratch buffers for the baseline pre-pass, reused across {@link #measure} and {@link #arrange} invocations.
     */
    private final BaselineRow baselines;
    private Orientation orientation;
    private float spacing;
    private boolean spread;

    /**
     * Starts vertical or horizontal as given, with no spacing, no spread and no weighted children.
     */
    public StackPanelImpl(final ComponentFactoryImpl ui, final Orientation orientation) {
        super(ui);
        this.orientation = Objects.requireNonNull(orientation, "orientation");
        // Weights are keyed by identity, so two children that compare equal still keep separate
        // weights.
        this.weights = new IdentityHashMap<>();
        this.shares = new WeightedShares();
        this.baselines = new BaselineRow();
    }

    public Orientation orientation() {
        return this.orientation;
    }

    /**
     * Invalidates even when the orientation is unchanged, unlike setSpread.
     */
    public StackPanel setOrientation(final Orientation orientation) {
        this.orientation = Objects.requireNonNull(orientation, "orientation");
        this.invalidateLayout();
        return this;
    }

    @Override
    public float spacing() {
        return this.spacing;
    }

    @Override
    public StackPanel setSpacing(final float spacing) {
        // Spacing is multiplied into every gap, so a NaN or infinite value would spread into every
        // size and offset. Negative values are accepted and pull children together.
        if (!Float.isFinite(spacing)) {
            throw new IllegalArgumentException("Spacing must be finite: " + spacing);
        }

        this.spacing = spacing;
        this.invalidateLayout();
        return this;
    }

    public boolean isSpread() {
        return this.spread;
    }

    public StackPanel setSpread(final boolean spread) {
        // Layout is invalidated only when the flag actually flips.
        if (this.spread != spread) {
            this.spread = spread;
            this.invalidateLayout();
        }

        return this;
    }

    public float weight(final Component<?> child) {
        // A child with no entry reports 0, which every pass reads as fixed-size.
        return this.weights.getOrDefault(child, 0.0f);
    }

    public StackPanel setWeight(final Component<?> child, final float weight) {
        // Only this panel's own children may carry a weight, so the map never holds components
        // from elsewhere.
        final var parent = child.parent();
        if (parent.orElse(null) != this) {
            throw new IllegalArgumentException("Not a child of this panel: " + child);
        }

        // Written as !(weight >= 0) so that NaN, for which every comparison is false, is rejected
        // along with negatives.
        if (!(weight >= 0.0f) || Float.isInfinite(weight)) {
            throw new IllegalArgumentException("Weight must be finite and not negative: " + weight);
        }

        // A zero weight removes the entry, so the map only ever holds stretching children; remove
        // and put both return the old value.
        final var previous = weight == 0.0f
            ? this.weights.remove(child)
            : this.weights.put(child, weight);
        // An absent previous value means the weight was 0, so setting 0 on an unweighted child
        // changes nothing and does not invalidate.
        if (previous == null ? weight != 0.0f : previous != weight) {
            this.invalidateLayout();
        }

        return this;
    }

    @Override
    protected void onChildRemoved(final Component<?> child) {
        // Dropping the entry keeps a removed child out of the map, so it carries no old weight if
        // it is added again.
        this.weights.remove(child);
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        // Fixed children are measured first, then the weighted ones against what is left, so the
        // weighted slots depend on the fixed total.
        final var vertical = this.orientation == Orientation.VERTICAL;
        final var padding = this.padding();
        final var innerWidth = availableWidth - padding.horizontal();
        final var innerHeight = availableHeight - padding.vertical();

        final var children = this.children();
        // The main-axis extent of the fixed-size children and the cross-axis
        // maximum across all of them. Weighted children are deferred to the
        // resolution loop below.
        final var baselines = this.baselines;
        baselines.reset();
        var along = 0.0f;
        var across = 0.0f;
        var visible = 0;
        var totalWeight = 0.0f;
        // Weighted children are only counted here; they are measured in the second loop, once the
        // space left for them is known.
        for (final var child : children) {
            final var weight = this.weight(child);
            if (weight > 0.0f) {
                if (child.isVisible()) {
                    totalWeight = totalWeight + weight;
                    visible = visible + 1;
                }
                continue;
            }

            // Fixed children are measured unbounded along the stacking axis
            final var outer = vertical
                ? context.measure(child, innerWidth, Float.POSITIVE_INFINITY)
                : context.measure(child, Float.POSITIVE_INFINITY, innerHeight);
            // A hidden fixed child is still measured, but adds no length, cross size or spacing.
            if (!child.isVisible()) {
                continue;
            }

            along = along + (vertical ? outer.height() : outer.width());
            across = Math.max(across, vertical ? outer.width() : outer.height());
            if (!vertical && BaselineRow.aligns(child)) {
                baselines.add(context.baseline(child), outer.height());
            }
            visible = visible + 1;
        }

        // Fit the weighted children to the stacking-axis space left after the
        // fixed children and the spacing that separates them.
        final var gaps = visible > 1 ? this.spacing * (visible - 1) : 0.0f;
        // This can be negative when the fixed children overflow; resolve treats negative free
        // space as 0, so weighted children fall back to their floors.
        final var space = (vertical ? innerHeight : innerWidth) - along - gaps;
        // An infinite available extent leaves infinite space, and weighted children are then
        // measured without a bound instead of resolved.
        final var bounded = !Float.isInfinite(space) && totalWeight > 0.0f;
        // Bounds are loaded even when unbounded, because fit below clamps to them.
        this.weighShares(children, vertical, context::minimumSize);
        if (bounded) {
            // Within bounds the resolution below sizes the weighted slots, so
            // each is cross-measured against the slot it will actually occupy.
            this.shares.resolve(space);
        }

        // Weighted children are measured against their resolved slot, or
        // unbounded along the stacking axis when there is no finite space.
        for (var i = 0; i < children.size(); i++) {
            final var child = children.get(i);
            if (this.weight(child) <= 0.0f) {
                continue;
            }

            // Share indices match child indices, since the shares were reset to children.size().
            final var share = bounded && child.isVisible() ? this.shares.size(i) : Float.POSITIVE_INFINITY;
            final var outer = vertical
                ? context.measure(child, innerWidth, share)
                : context.measure(child, share, innerHeight);
            if (child.isVisible()) {
                this.shares.need(i, vertical ? outer.height() : outer.width());
                across = Math.max(across, vertical ? outer.width() : outer.height());
                if (!vertical && BaselineRow.aligns(child)) {
                    baselines.add(context.baseline(child), outer.height());
                }
            }
        }

        // The weighted children take the room that fits every one of them at its weight.
        along = along + this.shares.fit() + gaps;
        // The cross size is at least the height the baseline-aligned row needs.
        across = Math.max(across, baselines.height());
        return new Size(
            vertical ? across + padding.horizontal() : along + padding.horizontal(),
            vertical ? along + padding.vertical() : across + padding.vertical()
        );
    }

    @Override
    protected void arrange(final ArrangeContext context, final Rect bounds) {
        final var vertical = this.orientation == Orientation.VERTICAL;
        // Placement uses the content box, so the bounds argument is not read here.
        final var content = this.contentBox();

        // Only visible children take room and count toward the spacing.
        var fixed = 0.0f;
        var totalWeight = 0.0f;
        var visible = 0;
        for (final var child : this.children()) {
            if (!child.isVisible()) {
                continue;
            }

            visible = visible + 1;
            final var weight = this.weight(child);
            if (weight > 0.0f) {
                totalWeight = totalWeight + weight;
                continue;
            }

            final var outer = context.outerSize(child);
            fixed = fixed + (vertical ? outer.height() : outer.width());
        }

        // The space left for the weighted children, and the gap, which a spread
        // panel without weighted children widens to fill the content box.
        final var length = vertical ? content.height() : content.width();
        // Clamped at 0 so an overflow never hands weighted children a negative length.
        final var left = Math.max(0.0f, length - fixed - (visible > 1 ? this.spacing * (visible - 1) : 0.0f));
        // Example: length 100, fixed 70 and 4 visible children give (100 - 70) / 3 = 10 per gap,
        // but never less than the spacing.
        final var gap = this.spread && totalWeight <= 0.0f && visible > 1
            ? Math.max(this.spacing, (length - fixed) / (visible - 1))
            : this.spacing;

        final var children = this.children();
        // Shares are reloaded here because measure may not have run with this child list or these
        // minimums.
        this.weighShares(children, vertical, context::minimumSize);
        this.shares.resolve(left);

        final var baselines = this.baselines;
        baselines.reset();
        // Baseline alignment applies only to a horizontal stack.
        if (!vertical) {
            for (final var child : children) {
                if (!child.isVisible() || !BaselineRow.aligns(child)) {
                    continue;
                }

                baselines.add(context.baseline(child), context.outerSize(child).height());
            }
        }

        var offset = vertical ? content.y() : content.x();
        var first = true;
        for (var i = 0; i < children.size(); i++) {
            final var child = children.get(i);
            // A hidden child collapses to an empty rect at the content origin and takes no gap.
            if (!child.isVisible()) {
                // Hidden children are still arranged, so each gets a defined rect.
                context.arrange(child, new Rect(content.x(), content.y(), 0.0f, 0.0f));
                continue;
            }

            // A gap goes before every visible child but the first.
            if (!first) {
                offset = offset + gap;
            }

            first = false;
            final float size;
            if (this.weight(child) > 0.0f) {
                // Weighted children take the slot that resolve computed above.
                size = this.shares.size(i);
            } else {
                final var outer = context.outerSize(child);
                size = vertical ? outer.height() : outer.width();
            }

            if (vertical) {
                // The cross size fills the content width.
                context.arrange(child, new Rect(content.x(), offset, content.width(), size));
            } else if (BaselineRow.aligns(child)) {
                // A baseline-aligned child keeps its own height, and the row sets its top so that
                // baselines line up.
                final var height = context.outerSize(child).height();
                context.arrange(child, new Rect(offset, baselines.top(content.y(), context.baseline(child), height), size, height));
            } else {
                // Other children in a horizontal stack fill the content height.
                context.arrange(child, new Rect(offset, content.y(), size, content.height()));
            }

            offset = offset + size;
        }
    }

    @Override
    protected Size measureMinimum(final MeasureContext context) {
        // Only visible children count toward the minimum, and spacing is added between them just
        // as in measure.
        final var vertical = this.orientation == Orientation.VERTICAL;
        // Each child contributes its minimum size; weights only grow children,
        // so they play no part here.
        var along = 0.0f;
        var across = 0.0f;
        var visible = 0;
        for (final var child : this.children()) {
            if (!child.isVisible()) {
                continue;
            }
            final var minimum = context.minimumSize(child);
            along = along + (vertical ? minimum.height() : minimum.width());
            across = Math.max(across, vertical ? minimum.width() : minimum.height());
            visible = visible + 1;
        }

        along = along + (visible > 1 ? this.spacing * (visible - 1) : 0.0f);
        final var padding = this.padding();
        return new Size(
            vertical ? across + padding.horizontal() : along + padding.horizontal(),
            vertical ? along + padding.vertical() : across + padding.vertical()
        );
    }

    /**
     * Loads every visible weighted child's weight and stacking-axis bounds into the shares: the floor is its minimum size, the cap its
     * maximum size plus its margin.
     */
    private void weighShares(final List<Component<?>> children, final boolean vertical, final Function<Component<?>, Size> minimums) {
        // Resetting to the full child count keeps share indices equal to child indices; fixed and
        // hidden slots keep weight 0.
        this.shares.reset(children.size());
        for (var i = 0; i < children.size(); i++) {
            final var child = children.get(i);
            final var weight = this.weight(child);
            if (weight <= 0.0f || !child.isVisible()) {
                continue;
            }

            final var margin = child.margin();
            // Slots are outer sizes, so the cap adds the margin to the maximum size.
            final var outside = vertical ? margin.vertical() : margin.horizontal();
            final var minimum = minimums.apply(child);
            this.shares.set(
                i,
                weight,
                vertical ? minimum.height() : minimum.width(),
                (vertical ? child.maxHeight() : child.maxWidth()) + outside
            );
        }
    }

    @Override
    protected Object snapshotState() {
        // Weights are not part of the snapshot.
        return new StackPanel.State(this.orientation, this.spacing, this.spread);
    }
}

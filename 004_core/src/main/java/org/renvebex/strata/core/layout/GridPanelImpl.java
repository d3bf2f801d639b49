/*
 * Lays out children in a grid of row and column tracks, each track sized as Fixed, Auto or
 * Weighted, with every child placed in a cell that may span several tracks. Measuring drives one
 * Axis helper per direction: begin resets its scratch arrays, single-track children record
 * minimums, maximums and needs, weighted tracks are shared out of the bounded space, natural
 * resolves each track's natural length, and growAuto widens Auto tracks under spanning children.
 * Arranging then reuses those measured lengths: distribute settles the final sizes, offsets turns
 * them into positions, and baseline-aligned children are lined up within their row. Arrange reads
 * state left by the preceding measure, so it depends on measure having run first.
 */
package org.renvebex.strata.core.layout;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.extension.ArrangeContext;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.layout.GridLength;
import org.renvebex.strata.api.layout.GridPanel;
import org.renvebex.strata.core.node.BuiltInContainer;
import org.renvebex.strata.core.node.ComponentFactoryImpl;

/**
 * Children are measured and arranged in the order children() returns them, and that index also
 * selects their slot in the outers scratch array.
 */
public final class GridPanelImpl extends BuiltInContainer<GridPanel> implements GridPanel {

    private final List<GridLength> columns = new ArrayList<>();
    private final List<GridLength> rows = new ArrayList<>();
    /**
     * Keys are compared by reference, so two equal-but-distinct children keep separate cells;
     * children added without a cell fall back to Cell.ORIGIN in cellOf.
     */
    private final Map<Component<?>, GridPanel.Cell> cells = new IdentityHashMap<>();

    /**
     * Each Axis holds the live track list rather than a copy, so later calls to columns, rows,
     * addColumn or addRow are seen at the next begin.
     */
    private final Axis columnAxis = new Axis(this.columns);
    private final Axis rowAxis = new Axis(this.rows);

    private float columnSpacing;
    private float rowSpacing;

    /**
     * Per-child outer sizes from the current measure pass, indexed like children(); the array only
     * ever grows and its entries are cleared before measure returns.
     */
    private Size[] outers = new Size[0];
    /**
     * Scratch floor per track for minimumLength, reused by both axes and grown on demand.
     */
    private float[] floors = new float[0];
    private final BaselineRow baselines = new BaselineRow();
    /**
     * Per-row baseline line computed by lineUpRows; it is only read in arrange when some child
     * aligns to a baseline.
     */
    private float[] rowLines = new float[0];

    public GridPanelImpl(final ComponentFactoryImpl ui) {
        super(ui);
    }

    @Override
    public GridPanel columns(final GridLength... lengths) {
        // List.of throws on a null array or null element before the current definitions are
        // cleared, so a failed call leaves the old tracks in place.
        final var checked = List.of(lengths);
        this.columns.clear();
        this.columns.addAll(checked);
        this.invalidateLayout();
        return this;
    }

    @Override
    public GridPanel rows(final GridLength... lengths) {
        final var checked = List.of(lengths);
        this.rows.clear();
        this.rows.addAll(checked);
        this.invalidateLayout();
        return this;
    }

    @Override
    public GridPanel addColumn(final GridLength length) {
        this.columns.add(Objects.requireNonNull(length, "length"));
        this.invalidateLayout();
        return this;
    }

    @Override
    public GridPanel addRow(final GridLength length) {
        this.rows.add(Objects.requireNonNull(length, "length"));
        this.invalidateLayout();
        return this;
    }

    @Override
    public List<GridLength> columnDefinitions() {
        // Returns an unmodifiable copy so callers cannot change the tracks without going through
        // the invalidating setters.
        return List.copyOf(this.columns);
    }

    @Override
    public List<GridLength> rowDefinitions() {
        return List.copyOf(this.rows);
    }

    @Override
    public GridPanel setSpacing(final float columnSpacing, final float rowSpacing) {
        // NaN and infinite spacing are rejected, and neither field changes unless both values
        // pass.
        if (!Float.isFinite(columnSpacing) || !Float.isFinite(rowSpacing)) {
            throw new IllegalArgumentException("Spacing must be finite: " + columnSpacing + ", " + rowSpacing);
        }
        this.columnSpacing = columnSpacing;
        this.rowSpacing = rowSpacing;
        this.invalidateLayout();
        return this;
    }

    @Override
    public GridPanel add(final Component<?> child, final int row, final int column, final int rowSpan, final int columnSpan) {
        // Calling this again for the same child overwrites its cell, because put replaces the
        // existing entry.
        final var cell = new GridPanel.Cell(row, column, rowSpan, columnSpan);
        this.add(child);
        this.cells.put(child, cell);
        return this;
    }

    @Override
    public GridPanel.Cell cellOf(final Component<?> child) {
        return this.cells.getOrDefault(child, GridPanel.Cell.ORIGIN);
    }

    @Override
    protected void onChildRemoved(final Component<?> child) {
        // Keeps the cell map in step with the child list so removed children are not retained.
        this.cells.remove(child);
    }

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        final var columns = this.columnAxis;
        final var rows = this.rowAxis;
        // begin sizes each axis to at least one track, so a grid with no definitions behaves as
        // one implicit track per axis.
        columns.begin();
        rows.begin();

        final var padding = this.padding();
        // An infinite available size stays infinite here, which share later reads as an unbounded
        // axis.
        final var innerWidth = availableWidth - padding.horizontal();
        final var innerHeight = availableHeight - padding.vertical();
        final var children = this.children();
        if (this.outers.length < children.size()) {
            this.outers = new Size[children.size()];
        }

        // Collect the minimum and maximum sizes that single-track children place on their tracks.
        for (final var child : children) {
            if (!child.isVisible()) {
                continue;
            }
            final var cell = this.cellOf(child);
            final var margin = child.margin();
            final var minimum = context.minimumSize(child);
            // Only children confined to one track constrain it; for example, a child with minimum
            // width 40 in column 2 raises mins[2] to 40, and its maxWidth plus margin raises
            // maxes[2], so the largest maximum among the track's children wins.
            if (columns.span(cell.column(), cell.columnSpan()) == 1) {
                columns.limit(columns.first(cell.column()), minimum.width(), child.maxWidth() + margin.horizontal());
            }
            if (rows.span(cell.row(), cell.rowSpan()) == 1) {
                rows.limit(rows.first(cell.row()), minimum.height(), child.maxHeight() + margin.vertical());
            }
        }

        // Children are measured in four groups: those outside weighted tracks first, then those in weighted rows,
        // in weighted columns, and in both. Weighted tracks are shared out once the other tracks have claimed their space.
        for (var group = 0; group < 4; group++) {
            // The group number is 1 for a weighted row plus 2 for a weighted column; rows are
            // shared before group 1 using needs from group 0, columns before group 2 using groups
            // 0 and 1, and rows again before group 3 because group 2 may have raised Auto row
            // needs.
            if (group == 1 || group == 3) {
                rows.share(innerHeight, this.rowSpacing);
            } else if (group == 2) {
                columns.share(innerWidth, this.columnSpacing);
            }
            for (var i = 0; i < children.size(); i++) {
                final var cell = this.cellOf(children.get(i));
                final var column = columns.first(cell.column());
                final var columnSpan = columns.span(cell.column(), cell.columnSpan());
                final var row = rows.first(cell.row());
                final var rowSpan = rows.span(cell.row(), cell.rowSpan());
                final var weightedColumn = columns.crossesWeighted(column, columnSpan);
                final var weightedRow = rows.crossesWeighted(row, rowSpan);
                if ((weightedRow ? 1 : 0) + (weightedColumn ? 2 : 0) != group) {
                    continue;
                }
                // Weighted spans are offered their shared size, or the whole inner length when the
                // axis is unbounded; other spans get their summed size only if every track is
                // Fixed, for example Fixed 50 and Fixed 30 with spacing 4 giving 84, and the whole
                // inner length otherwise.
                final var width = weightedColumn
                    ? columns.offered(column, columnSpan, this.columnSpacing, innerWidth)
                    : columns.fixedSpan(column, columnSpan, this.columnSpacing, innerWidth);
                final var height = weightedRow
                    ? rows.offered(row, rowSpan, this.rowSpacing, innerHeight)
                    : rows.fixedSpan(row, rowSpan, this.rowSpacing, innerHeight);
                final var outer = context.measure(children.get(i), width, height);
                this.outers[i] = outer;
                // Spanning children add no per-track need here; their demand is spread over Auto
                // tracks by growAuto once natural lengths are known.
                if (columnSpan == 1) {
                    columns.need(column, outer.width());
                }
                if (rowSpan == 1) {
                    rows.need(row, outer.height());
                }
            }
        }

        // A child aligning to its baseline raises the row it sits in to the height its aligned children need.
        this.needBaselines(context, children, rows);

        // Natural track lengths are resolved, then spanning children grow the Auto tracks they cover by whatever
        // those tracks fall short of.
        columns.natural();
        rows.natural();
        // Runs after natural so spanning children compare their outer size against resolved
        // natural lengths, which still include each track's own needs.
        for (var i = 0; i < children.size(); i++) {
            final var cell = this.cellOf(children.get(i));
            final var columnSpan = columns.span(cell.column(), cell.columnSpan());
            final var rowSpan = rows.span(cell.row(), cell.rowSpan());
            if (columnSpan > 1) {
                // outers[i] is still filled at this point, since every child was measured in
                // exactly one of the four groups.
                columns.growAuto(columns.first(cell.column()), columnSpan, this.columnSpacing, this.outers[i].width());
            }
            if (rowSpan > 1) {
                rows.growAuto(rows.first(cell.row()), rowSpan, this.rowSpacing, this.outers[i].height());
            }
        }
        // Clears the references so the reused array does not hold sizes from a finished pass.
        for (var i = 0; i < children.size(); i++) {
            this.outers[i] = null;
        }

        // The grid's natural size is the sum of the measured track lengths plus spacing between
        // tracks, with padding added back.
        final var width = columns.measuredLength(this.columnSpacing);
        final var height = rows.measuredLength(this.rowSpacing);
        return new Size(width + padding.horizontal(), height + padding.vertical());
    }

    /**
     * Must run after the group loop and before outers is cleared, because it reads each aligned
     * child's measured height from outers; for each row it feeds the baselines and heights of the
     * single-row aligned children into BaselineRow and raises that row's need to the resulting
     * height.
     */
    private void needBaselines(final MeasureContext context, final List<Component<?>> children, final Axis rows) {
        if (!this.anyAligned(children, rows)) {
            return;
        }
        for (var row = 0; row < rows.count; row++) {
            final var baselines = this.baselines;
            baselines.reset();
            for (var i = 0; i < children.size(); i++) {
                final var child = children.get(i);
                if (!this.alignsIn(child, rows, row)) {
                    continue;
                }
                baselines.add(context.baseline(child), this.outers[i].height());
            }
            rows.need(row, baselines.height());
        }
    }

    /**
     * Lets measure and arrange skip the per-row baseline scan entirely when no single-row child
     * aligns to its baseline.
     */
    private boolean anyAligned(final List<Component<?>> children, final Axis rows) {
        for (final var child : children) {
            final var cell = this.cellOf(child);
            if (BaselineRow.aligns(child) && rows.span(cell.row(), cell.rowSpan()) == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * A child counts for a row only if it aligns, its clamped first row is that row and it spans
     * exactly one row.
     */
    private boolean alignsIn(final Component<?> child, final Axis rows, final int row) {
        if (!BaselineRow.aligns(child)) {
            return false;
        }
        final var cell = this.cellOf(child);
        return rows.first(cell.row()) == row && rows.span(cell.row(), cell.rowSpan()) == 1;
    }

    @Override
    protected Size measureMinimum(final MeasureContext context) {
        final var padding = this.padding();
        return new Size(
            this.minimumLength(context, this.columns, true, this.columnSpacing) + padding.horizontal(),
            this.minimumLength(context, this.rows, false, this.rowSpacing) + padding.vertical()
        );
    }

    /**
     * Floors start at each Fixed track's size and at 0 otherwise; visible single-track children in
     * non-Fixed tracks raise the floor to their minimum; for example, tracks Fixed 20 and Auto
     * with spacing 5 and a child of minimum 30 in the Auto track give 20 + 30 + 5 = 55.
     */
    private float minimumLength(final MeasureContext context, final List<GridLength> tracks, final boolean horizontal,
                                final float spacing) {
        final var count = Math.max(1, tracks.size());
        if (this.floors.length < count) {
            this.floors = new float[count];
        }
        for (var i = 0; i < count; i++) {
            this.floors[i] = i < tracks.size() && tracks.get(i) instanceof GridLength.Fixed fixed ? fixed.size()
                : 0;
        }
        for (final var child : this.children()) {
            if (!child.isVisible()) {
                continue;
            }
            final var cell = this.cellOf(child);
            // Clamps out-of-range indices and spans the same way Axis.first and Axis.span do, so
            // minimum and measure agree on which track a child lands in.
            final var track = Math.min(horizontal ? cell.column() : cell.row(), count - 1);
            final var span = Math.min(horizontal ? cell.columnSpan() : cell.rowSpan(), count - track);
            if (span != 1 || track < tracks.size() && tracks.get(track) instanceof GridLength.Fixed) {
                continue;
            }
            final var minimum = context.minimumSize(child);
            this.floors[track] = Math.max(this.floors[track], horizontal ? minimum.width() : minimum.height());
        }
        var length = spacing * (count - 1);
        for (var i = 0; i < count; i++) {
            length += this.floors[i];
        }
        return length;
    }

    @Override
    protected void arrange(final ArrangeContext context, final Rect bounds) {
        final var columns = this.columnAxis;
        final var rows = this.rowAxis;
        final var content = this.contentBox();
        columns.distribute(content.width() - this.columnSpacing * (columns.count - 1));
        rows.distribute(content.height() - this.rowSpacing * (rows.count - 1));
        // Each offset is the previous offset plus that track's size and one spacing, starting at
        // the content edge.
        columns.offsets(content.x(), this.columnSpacing);
        rows.offsets(content.y(), this.rowSpacing);

        final var children = this.children();
        final var aligned = this.anyAligned(children, rows);
        if (aligned) {
            this.lineUpRows(context, children, rows);
        }
        for (final var child : children) {
            final var cell = this.cellOf(child);
            final var column = columns.first(cell.column());
            final var row = rows.first(cell.row());
            final var lastColumn = column + columns.span(cell.column(), cell.columnSpan()) - 1;
            final var lastRow = row + rows.span(cell.row(), cell.rowSpan()) - 1;
            final var x = columns.offsets[column];
            final var y = rows.offsets[row];
            // Width and height run from the first track's start to the last track's end, so inner
            // spacing within a span belongs to the child.
            final var width = columns.offsets[lastColumn] + columns.sizes[lastColumn] - x;
            final var height = rows.offsets[lastRow] + rows.sizes[lastRow] - y;
            if (aligned && this.alignsIn(child, rows, row)) {
                final var baseline = context.baseline(child);
                final var outer = context.outerSize(child).height();
                // A child with no baseline uses its full outer height as offset, which puts its
                // bottom edge on the row's line; aligned children keep their outer height instead
                // of the cell height.
                final var offset = Float.isNaN(baseline) ? outer : baseline;
                context.arrange(child, new Rect(x, y + this.rowLines[row] - offset, width, outer));
            } else {
                context.arrange(child, new Rect(x, y, width, height));
            }
        }
    }

    /**
     * Computes each row's line from the arranged outer sizes reported by the context, rather than
     * the measure-time sizes, and stores it in rowLines for arrange.
     */
    private void lineUpRows(final ArrangeContext context, final List<Component<?>> children, final Axis rows) {
        if (this.rowLines.length < rows.count) {
            this.rowLines = new float[rows.count];
        }
        for (var row = 0; row < rows.count; row++) {
            final var baselines = this.baselines;
            baselines.reset();
            for (final var child : children) {
                if (this.alignsIn(child, rows, row)) {
                    baselines.add(context.baseline(child), context.outerSize(child)
                        .height());
                }
            }
            this.rowLines[row] = baselines.line();
        }
    }

    @Override
    protected Object snapshotState() {
        // Snapshot holds the track definitions and spacing; cell placements are not part of it.
        return new GridPanel.State(this.columns, this.rows, this.columnSpacing, this.rowSpacing);
    }

    /**
     * Per-axis track state; the scratch arrays are shared between measure and arrange, so a
     * measure must precede each arrange.
     */
    private static final class Axis {
        private final List<GridLength> tracks;
        private final WeightedShares shares;
        /**
         * Number of tracks in use, at least 1 even when no tracks are defined.
         */
        private int count;
        /**
         * Largest outer size that single-track children, and baseline rows, need from each track.
         */
        private float[] needs;
        /**
         * Natural track lengths from natural and growAuto, which arrange starts from.
         */
        private float[] measured;
        /**
         * Shared sizes during measure, final sizes during arrange.
         */
        private float[] sizes;
        private float[] offsets;
        private float[] mins;
        /**
         * NEGATIVE_INFINITY marks a track no child has limited, which max reports as unbounded.
         */
        private float[] maxes;
        /**
         * Set by share; when false, offered hands out the whole inner length.
         */
        private boolean bounded;

        private Axis(final List<GridLength> tracks) {
            this.tracks = tracks;
            this.shares = new WeightedShares();
            this.needs = new float[0];
            this.measured = new float[0];
            this.sizes = new float[0];
            this.offsets = new float[0];
            this.mins = new float[0];
            this.maxes = new float[0];
        }

        /**
         * All six arrays are grown together, so checking needs.length covers them all; maxes
         * resets to NEGATIVE_INFINITY so limit can take the larger value.
         */
        private void begin() {
            this.count = Math.max(1, this.tracks.size());
            if (this.needs.length < this.count) {
                this.needs = new float[this.count];
                this.measured = new float[this.count];
                this.sizes = new float[this.count];
                this.offsets = new float[this.count];
                this.mins = new float[this.count];
                this.maxes = new float[this.count];
            }
            for (var i = 0; i < this.count; i++) {
                this.needs[i] = 0;
                this.measured[i] = 0;
                this.mins[i] = 0;
                this.maxes[i] = Float.NEGATIVE_INFINITY;
            }
            this.bounded = false;
        }

        // A child may name tracks the grid does not have, and it then takes the last one.
        private int first(final int index) {
            return Math.min(index, this.count - 1);
        }

        /**
         * Cuts a span short at the last track; with 3 tracks, index 5 and span 2 give first 2 and
         * span 1.
         */
        private int span(final int index, final int span) {
            return Math.min(span, this.count - this.first(index));
        }

        private void limit(final int track, final float min, final float max) {
            this.mins[track] = Math.max(this.mins[track], min);
            this.maxes[track] = Math.max(this.maxes[track], max);
        }

        private float max(final int track) {
            return this.maxes[track] == Float.NEGATIVE_INFINITY ? Float.POSITIVE_INFINITY : this.maxes[track];
        }

        private void need(final int track, final float need) {
            this.needs[track] = Math.max(this.needs[track], need);
        }

        private boolean crossesWeighted(final int start, final int span) {
            // The bound on tracks.size() keeps the implicit track of an undefined axis from being
            // read from the empty list.
            for (var i = start; i < start + span && i < this.tracks.size(); i++) {
                if (this.tracks.get(i) instanceof GridLength.Weighted) {
                    return true;
                }
            }
            return false;
        }

        /**
         * An axis without definitions or with infinite inner length is left unshared and its sizes
         * untouched; otherwise Fixed and Auto tracks take their size and weighted tracks divide
         * the rest, so inner 300, spacing 10, Fixed 50, Auto needing 70 and one Weighted track
         * leave 300 - (20 + 50 + 70) = 160.
         */
        private void share(final float inner, final float spacing) {
            this.bounded = !this.tracks.isEmpty() && Float.isFinite(inner);
            if (!this.bounded) {
                return;
            }
            var used = spacing * (this.count - 1);
            this.shares.reset(this.count);
            for (var i = 0; i < this.count; i++) {
                // The switch has no default, so its cases cover every GridLength kind.
                switch (this.tracks.get(i)) {
                    case GridLength.Fixed fixed -> {
                        this.sizes[i] = fixed.size();
                        used += fixed.size();
                    }
                    case GridLength.Auto ignored -> {
                        this.sizes[i] = this.needs[i];
                        used += this.needs[i];
                    }
                    case GridLength.Weighted weighted -> this.shares.set(i, weighted.weight(), this.mins[i], this.max(i));
                }
            }
            this.shares.resolve(inner - used);
            for (var i = 0; i < this.count; i++) {
                if (this.tracks.get(i) instanceof GridLength.Weighted) {
                    this.sizes[i] = this.shares.size(i);
                }
            }
        }

        private float offered(final int start, final int span, final float spacing, final float inner) {
            if (!this.bounded) {
                return inner;
            }
            var total = spacing * (span - 1);
            for (var i = start; i < start + span; i++) {
                total += this.sizes[i];
            }
            return total;
        }

        /**
         * A single non-Fixed track in the span makes the whole inner length the offer.
         */
        private float fixedSpan(final int start, final int span, final float spacing, final float inner) {
            if (this.tracks.isEmpty()) {
                return inner;
            }
            var total = spacing * (span - 1);
            for (var i = start; i < start + span; i++) {
                if (!(this.tracks.get(i) instanceof GridLength.Fixed fixed)) {
                    return inner;
                }
                total += fixed.size();
            }
            return total;
        }

        /**
         * Without definitions the implicit track's natural length is its need; weighted tracks get
         * a size fitted from their needs within their mins and maxes.
         */
        private void natural() {
            if (this.tracks.isEmpty()) {
                this.measured[0] = this.needs[0];
                return;
            }
            this.shares.reset(this.count);
            for (var i = 0; i < this.count; i++) {
                if (this.tracks.get(i) instanceof GridLength.Weighted weighted) {
                    this.shares.set(i, weighted.weight(), this.mins[i], this.max(i));
                    this.shares.need(i, this.needs[i]);
                }
            }
            this.shares.fit();
            for (var i = 0; i < this.count; i++) {
                this.measured[i] = switch (this.tracks.get(i)) {
                    case GridLength.Fixed fixed -> fixed.size();
                    case GridLength.Auto ignored -> this.needs[i];
                    case GridLength.Weighted ignored -> this.shares.size(i);
                };
            }
        }

        /**
         * Splits any shortfall evenly over the Auto tracks in the span; two Auto tracks at 30 and
         * 40 with spacing 10 and need 100 have 80, so each gains 10, giving 40 and 50; a span with
         * no Auto track grows nothing.
         */
        private void growAuto(final int start, final int span, final float spacing, final float need) {
            var current = spacing * (span - 1);
            var autos = 0;
            for (var i = start; i < start + span; i++) {
                current += this.measured[i];
                if (this.tracks.isEmpty() || this.tracks.get(i) instanceof GridLength.Auto) {
                    autos++;
                }
            }
            if (need <= current || autos == 0) {
                return;
            }
            final var extra = (need - current) / autos;
            for (var i = start; i < start + span; i++) {
                if (this.tracks.isEmpty() || this.tracks.get(i) instanceof GridLength.Auto) {
                    this.measured[i] += extra;
                }
            }
        }

        private float measuredLength(final float spacing) {
            var length = spacing * (this.count - 1);
            for (var i = 0; i < this.count; i++) {
                length += this.measured[i];
            }
            return length;
        }

        /**
         * The implicit track stretches to the space but never below its measured length; without
         * weighted tracks the measured sizes stand even if the space differs, otherwise weighted
         * tracks share the space left after the others.
         */
        private void distribute(final float space) {
            System.arraycopy(this.measured, 0, this.sizes, 0, this.count);
            if (this.tracks.isEmpty()) {
                this.sizes[0] = Math.max(this.measured[0], space);
                return;
            }
            var used = 0.0F;
            var weighted = false;
            this.shares.reset(this.count);
            for (var i = 0; i < this.count; i++) {
                if (this.tracks.get(i) instanceof GridLength.Weighted track) {
                    this.shares.set(i, track.weight(), this.mins[i], this.max(i));
                    weighted = true;
                } else {
                    used += this.sizes[i];
                }
            }
            if (!weighted) {
                return;
            }
            this.shares.resolve(space - used);
            for (var i = 0; i < this.count; i++) {
                if (this.tracks.get(i) instanceof GridLength.Weighted) {
                    this.sizes[i] = this.shares.size(i);
                }
            }
        }

        private void offsets(final float start, final float spacing) {
            var position = start;
            for (var i = 0; i < this.count; i++) {
                this.offsets[i] = position;
                position += this.sizes[i] + spacing;
            }
        }
    }
}

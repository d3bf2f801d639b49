package org.renvebex.strata.core.control.field;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.control.display.Label;
import org.renvebex.strata.api.layout.Anchor;
import org.renvebex.strata.api.layout.Orientation;
import org.renvebex.strata.api.layout.StackPanel;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.core.control.collection.ListViewImpl;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.text.DateFormats;

// The hour, minute, second and half-of-day columns of a time field: each an unfocusable list in
// a horizontal row. A picked row is reported as its column's kind and value; the field asks the
// columns to build for its format and to show a time.
final class TimeColumns {

    // Which column was picked, and the value it stands for.
    @FunctionalInterface
    interface Pick {
        void pick(SegmentedField.Kind kind, int value);
    }

    // A column: its kind, its list, and the values its rows stand for, indexed by row.
    private record Column(SegmentedField.Kind kind, ListViewImpl<Integer> list, List<Integer> values) {
    }

    private final ComponentFactoryImpl ui;
    private final Pick pick;
    private final StackPanel row;
    private final List<Column> columns;
    private String builtFor;

    TimeColumns(ComponentFactoryImpl ui, Pick pick) {
        this.ui = ui;
        this.pick = Objects.requireNonNull(pick, "pick");
        this.row = ui.stackPanel(Orientation.HORIZONTAL);
        this.columns = new ArrayList<>();
    }

    StackPanel panel() {
        return row;
    }

    // (Re)builds the columns under the given format — valued by the hour's own 0..23 for
    // 24-hour — skipping the work when none of it changed since the last build.
    void build(boolean twelveHour, boolean seconds, int minuteStep, DateFormats formats, TextStyle style, float lineHeight) {
        // The key covers every input that changes a row's text, height or count. Calling again
        // with the same arguments leaves the existing lists and their selections in place.
        final String key = twelveHour + "/" + seconds + "/" + minuteStep + "/" + formats.am() + "/" + formats.pm() + "/" + style + "/" + lineHeight;

        if (key.equals(builtFor)) {
            return;
        }

        builtFor = key;

        row.clear();
        columns.clear();

        // 12-hour's twelve reads 12, 1, 2 ... 11 — the readings a clock face carries, the 12 its 0.
        final List<Integer> hours = new ArrayList<>();

        if (twelveHour) {
            hours.add(12);

            for (int h = 1; h <= 11; h++) {
                hours.add(h);
            }
        } else {
            for (int h = 0; h <= 23; h++) {
                hours.add(h);
            }
        }

        add(SegmentedField.Kind.HOUR, hours, style, lineHeight, null);

        final List<Integer> minutes = new ArrayList<>();

        // The step must be positive or this loop never ends. A step of 15 gives 0, 15, 30, 45; a
        // step that does not divide 60 still starts at 0 and stops below 60.
        for (int m = 0; m < 60; m += minuteStep) {
            minutes.add(m);
        }

        add(SegmentedField.Kind.MINUTE, minutes, style, lineHeight, null);

        if (seconds) {
            final List<Integer> second = new ArrayList<>();

            for (int s = 0; s < 60; s++) {
                second.add(s);
            }

            add(SegmentedField.Kind.SECOND, second, style, lineHeight, null);
        }

        if (twelveHour) {
            // The halves' rows are named by the formats — value 0 AM, 1 PM.
            add(SegmentedField.Kind.HALF, List.of(0, 1), style, lineHeight, formats);
        }
    }

    private void add(SegmentedField.Kind kind, List<Integer> values, TextStyle style, float lineHeight, DateFormats halves) {
        // Each row is the line height with a little room to spare.
        final float rowHeight = lineHeight + 4f;

        final ListViewImpl<Integer> list = new ListViewImpl<>(ui, value -> {
            // Number rows are zero-padded to two digits with the root locale, so 5 reads "05"
            // whatever the default locale is.
            final String text = halves == null ? String.format(Locale.ROOT, "%02d", value) : (value == 0 ? halves.am() : halves.pm());
            final Label label = ui.cellPadded(ui.label(Text.of(text)).setStyle(style));
            label.setAnchor(Anchor.MIDDLE_LEFT);

            return label;
        });

        // A selected row reports its column's kind and value; the lists take no focus of their own.
        list.route(index -> {
            // applySelect comes first, so the row looks selected before the field hears of the
            // pick. An index of -1 clears the row and reports nothing.
            list.applySelect(index);

            if (index >= 0) {
                pick.pick(kind, values.get(index));
            }
        }, index -> {
        }, (index, type) -> {
        });

        list.setFocusable(false);
        list.setTabbable(false);
        list.setRowHeight(rowHeight);
        list.setItems(values);
        // A column is at most seven rows tall; a longer one scrolls.
        list.setHeight(rowHeight * Math.min(7, values.size()));

        columns.add(new Column(kind, list, values));
        row.add(list);
    }

    // Selects each column's row for the time and scrolls a few rows past it; a null time, or a
    // value not among a column's rows (a minute off the step), leaves that column with none.
    void show(LocalTime time, boolean twelveHour) {
        for (Column column : columns) {
            int index = -1;

            if (time != null) {
                final int value = switch (column.kind()) {
                    // A 12-hour clock maps hours 0 and 12 to 12. For example, 13:xx maps to 1, the
                    // value of the row that reads "01".
                    case HOUR -> twelveHour ? (time.getHour() % 12 == 0 ? 12 : time.getHour() % 12) : time.getHour();
                    case MINUTE -> time.getMinute();
                    case SECOND -> time.getSecond();
                    // Only the half column reaches here: 0 before noon, 1 from noon on.
                    default -> time.getHour() >= 12 ? 1 : 0;
                };

                index = column.values().indexOf(value);
            }

            column.list().select(index);

            if (index >= 0) {
                // Scrolling to three rows past the pick, capped at the last row, keeps some of the
                // following rows in view below it.
                column.list().scrollToIndex(Math.min(column.values().size() - 1, index + 3));
            }
        }
    }
}

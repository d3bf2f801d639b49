package org.renvebex.strata.core.control.field;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.renvebex.strata.api.control.field.CalendarView;
import org.renvebex.strata.api.event.input.FocusEvent;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.event.input.PointerEvent;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.input.MouseButton;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.text.TextMetrics;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.core.control.Rings;
import org.renvebex.strata.core.node.BuiltInComponent;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.text.DateFormats;
import org.renvebex.strata.core.text.TextLine;

/**
 * The built-in {@link CalendarView}.
 *
 * <p>One control, three zooms (month, year and decade); clicking the title zooms out and
 * clicking a grid cell zooms back in. The day grid is built from a {@link YearMonth}, its
 * first column is the override or {@link DateFormats#firstDayOfWeek()}, and weekday and
 * month names come from {@link DateFormats#current()}.
 *
 * <p>Today is re-read from the platform clock at most once a minute, during paint.
 *
 * <p>Keyboard on the month view: arrows move the date cursor one day or week,
 * {@code Home}/{@code End} jump to the first or last day of the month,
 * {@code Page Up}/{@code Page Down} step months, {@code Shift} steps years, and
 * {@code Enter} or {@code Space} picks. {@code Ctrl+Up} zooms out, {@code Ctrl+Down} zooms in.
 *
 * <p>Theme keys:
 * <pre>
 * calendar.background         → fill of the calendar face
 * calendar.header.text        → title text and usable arrows
 * calendar.header.hovered     → hover fill of title and arrows (falls back to list.row.hovered)
 * calendar.weekday.text       → the weekday row (falls back to the outside style)
 * calendar.day.text           → dates inside the shown month
 * calendar.day.text.outside   → dates padding the grid edges
 * calendar.day.text.selected  → the picked date's number
 * calendar.day.text.disabled  → days the filter or range bars (falls back to textbox.text.disabled)
 * calendar.day.selected       → the picked date's fill (required)
 * calendar.day.hovered        → fill under the pointer (falls back to list.row.hovered)
 * calendar.day.today          → fill on today (falls back to an outline)
 * calendar.day.marker         → the dot under marked days
 * calendar.arrow              → the previous/next arrows
 * calendar.focus              → the keyboard cursor ring (falls back to button.focus)
 * calendar.padding            → frame around the whole face
 * calendar.cell.padding       → per-cell inset
 * </pre>
 * Zoom levels have no dedicated state styles: months and years use the day styles, and the
 * decade grid's edge years take the outside style.
 */
public final class CalendarViewImpl extends BuiltInComponent<CalendarView> implements CalendarView {

    /** Default frame: air around the whole face. */
    public static final Insets DEFAULT_PADDING = Insets.of(4.0F);

    /** Default per-cell inset. */
    public static final Insets DEFAULT_CELL_PADDING = Insets.of(3.0F, 2.0F);

    /** Size of the dot under a marked day. */
    public static final float MARKER_SIZE = 2.0F;

    /** How often today is re-read from the wall clock, so a long-lived UI's day rolls over. */
    public static final long TODAY_CHECK_MILLIS = 60_000L;

    /** Style keys every theme must supply. */
    private static final Set<String> REQUIRED = Set.of("calendar.day.selected");

    // Day-cell / year-cell text styles, by state.
    private static final int NORMAL = 0;
    private static final int OUTSIDE = 1;
    private static final int DISABLED = 2;
    private static final int SELECTED = 3;

    // Pointer hit parts.
    private static final int NONE = 0;
    private static final int PREVIOUS = 1;
    private static final int NEXT = 2;
    private static final int TITLE = 3;
    private static final int CELL = 4;

    private final ComponentFactoryImpl ui;

    // ---------- data ----------
    private LocalDate date;
    private DateRange range;
    private Predicate<? super LocalDate> filter;
    private Predicate<? super LocalDate> marks;
    private DayOfWeek firstDayOverride;
    private YearMonth shown;
    private Zoom zoom;
    private boolean outsideShown;

    // ---------- navigation model ----------
    private LocalDate cursor;           // the keyboard date cursor - null until focus or a key
    private Consumer<LocalDate> route;  // when set, picks go here instead of the model
    private LocalDate today;
    private long todayCheckedAt;        // Long.MIN_VALUE = never read

    // ---------- theme ----------
    private Paint background;
    private Paint headerHovered;
    private Paint dayHovered;
    private Paint daySelected;
    private Paint dayToday;
    private Paint todayOutline;
    private Paint marker;
    private Paint arrow;
    private Paint focus;
    private TextStyle headerStyle;
    private TextStyle weekdayStyle;
    private final TextStyle[] dayStyles;
    private Insets padding;
    private Insets cellPadding;

    // ---------- laid out in measure ----------
    private DateFormats formats;
    private float lineHeight;
    private final TextLine[][] dayLines;    // [state][day of month], days 1..31
    private final TextLine[][] monthLines;  // [state][month - 1]
    private final TextLine[] weekdayLines;  // by column offset from the first day

    // ---------- lazily laid out in paint / hover ----------
    private YearMonth titleMonth;
    private Zoom titleZoom;
    private DateFormats titleFormats;
    private TextLine title;
    private final TextLine[][] yearLines;   // [state][slot] of the decade grid
    private int yearsFrom;                  // first slot year; Integer.MIN_VALUE = none
    private final LocalDate[] cells;
    private YearMonth cellsMonth;
    private DayOfWeek cellsFirstDay;
    private Rect laidOutFor;
    private Rect previousRect;
    private Rect nextRect;
    private Rect titleRect;
    private final Rect[] weekdayRects;
    private final Rect[] dayRects;      // the six grid rows, always
    private final Rect[] markerRects;   // the dot slots of those rows
    private final Rect[] gridRects;     // the 4x3 month / decade grid

    // ---------- interaction ----------
    private int hoverPart;
    private int hoverIndex;

    /**
     * @param ui the owning factory (its {@link ComponentFactoryImpl#platform()} reads the clock)
     */
    public CalendarViewImpl(final ComponentFactoryImpl ui) {
        super(ui);
        this.ui = ui;
        this.range = DateRange.ALL;
        this.filter = day -> true;
        this.marks = day -> false;
        this.zoom = Zoom.MONTH;
        this.outsideShown = true;
        this.todayCheckedAt = Long.MIN_VALUE;
        this.today = readToday();
        this.shown = YearMonth.from(this.today);
        // Defaults until a theme is applied.
        this.background = Paint.NONE;
        this.headerHovered = Paint.NONE;
        this.dayHovered = Paint.NONE;
        this.daySelected = Paint.NONE;
        this.dayToday = Paint.NONE;
        this.todayOutline = Paint.NONE;
        this.marker = Paint.NONE;
        this.arrow = Paint.NONE;
        this.focus = Paint.NONE;
        this.headerStyle = TextStyle.DEFAULT;
        this.weekdayStyle = TextStyle.DEFAULT;
        this.dayStyles = new TextStyle[] {
                TextStyle.DEFAULT, TextStyle.DEFAULT, TextStyle.DEFAULT, TextStyle.DEFAULT
        };
        this.padding = DEFAULT_PADDING;
        this.cellPadding = DEFAULT_CELL_PADDING;
        this.dayLines = new TextLine[4][32];
        this.monthLines = new TextLine[4][12];
        this.weekdayLines = new TextLine[7];
        this.yearLines = new TextLine[4][12];
        this.yearsFrom = Integer.MIN_VALUE;
        this.cells = new LocalDate[42];
        this.weekdayRects = new Rect[7];
        this.dayRects = new Rect[42];
        this.markerRects = new Rect[42];
        this.gridRects = new Rect[12];
        this.title = TextLine.EMPTY;
    }

    public void route(final Consumer<LocalDate> pick) {
        this.route = Objects.requireNonNull(pick, "pick");
    }

    public Optional<LocalDate> date() {
        return Optional.ofNullable(this.date);
    }

    @Override
    public CalendarView setDate(final LocalDate date) {
        // Clamping happens before the equality check, so setting an out-of-range date equal to the
        // clamped current pick is a no-op and reports nothing.
        final LocalDate next = this.range.clamp(date);
        final LocalDate previous = this.date;
        if (Objects.equals(next, previous)) {
            return this;
        }
        this.date = next;
        report(DATE_PICKED, next, previous);
        // A cleared date leaves the shown month where it is; only a real date moves the view to
        // its month.
        if (next != null) {
            setShownMonth(YearMonth.from(next));
        }
        return this;
    }

    @Override
    public CalendarView clearDate() {
        return setDate(null);
    }

    public Optional<LocalDate> minDate() {
        return Optional.ofNullable(this.range.min());
    }

    public Optional<LocalDate> maxDate() {
        return Optional.ofNullable(this.range.max());
    }

    @Override
    public CalendarView setDateRange(final LocalDate min, final LocalDate max) {
        this.range = DateRange.of(min, max);
        // The re-clamp must run before the shown month is re-clamped, because setDate may browse
        // to the new pick's month.
        setDate(this.date);      // re-clamp the pick into the new range
        return setShownMonth(this.shown);
    }

    @Override
    public CalendarView setDateFilter(final Predicate<? super LocalDate> allowed) {
        this.filter = Objects.requireNonNull(allowed, "allowed");
        return this;
    }

    public Optional<DayOfWeek> firstDayOfWeek() {
        return Optional.ofNullable(this.firstDayOverride);
    }

    @Override
    public CalendarView setFirstDayOfWeek(final DayOfWeek day) {
        this.firstDayOverride = day;
        invalidateLayout();  // the weekday strip moves
        return this;
    }

    public YearMonth shownMonth() {
        return this.shown;
    }

    public CalendarView setShownMonth(final YearMonth month) {
        final YearMonth next = this.range.clamp(Objects.requireNonNull(month, "month"));
        final YearMonth previous = this.shown;
        if (next.equals(previous)) {
            return this;
        }
        this.shown = next;
        // The cursor only moves when the new view no longer contains it. A cursor that is still
        // visible stays where the user left it.
        if (this.cursor != null && !inView(this.cursor)) {
            // The keyboard cursor follows the view only when the view left it.
            this.cursor = cursorFor(next);
        }
        // Programmatic changes report too.
        report(BROWSED, next, previous);
        return this;
    }

    public Zoom zoom() {
        return this.zoom;
    }

    public CalendarView setZoom(final Zoom zoom) {
        this.zoom = Objects.requireNonNull(zoom, "zoom");
        return this;
    }

    public boolean isOutsideDaysShown() {
        return this.outsideShown;
    }

    public CalendarView setOutsideDaysShown(final boolean shown) {
        this.outsideShown = shown;
        return this;
    }

    public CalendarView setMarkFilter(final Predicate<? super LocalDate> marked) {
        this.marks = Objects.requireNonNull(marked, "marked");
        return this;
    }

    public Optional<LocalDate> cursorDate() {
        return Optional.ofNullable(this.cursor);
    }

    public boolean isAllowed(final LocalDate day) {
        return this.range.contains(day) && this.filter.test(day);
    }

    // ---------- navigation model ----------

    /** Reads today from the platform's wall clock. */
    private LocalDate readToday() {
        return LocalDate.now(this.ui.platform().clock().wall());
    }

    /** Re-reads today once the check interval has elapsed. */
    private void refreshToday() {
        final long now = this.ui.platform().clock().millis();
        // The never-read sentinel forces a read on the first call, whatever the clock's
        // millisecond value is.
        if (this.todayCheckedAt == Long.MIN_VALUE || now - this.todayCheckedAt >= TODAY_CHECK_MILLIS) {
            this.todayCheckedAt = now;
            this.today = readToday();
        }
    }

    /** The consumer's first day of week, else the locale reference that sized the cells. */
    private DayOfWeek firstDay() {
        if (this.firstDayOverride != null) {
            return this.firstDayOverride;
        }
        return (this.formats != null ? this.formats : DateFormats.current()).firstDayOfWeek();
    }

    /** The first year of the decade grid containing {@code year}. */
    private static int decadeStart(final int year) {
        // floorMod keeps negative years in the right decade: year -3 gives -3 - 7 = -10, where a
        // plain remainder would give 0.
        return year - Math.floorMod(year, 10);
    }

    /** Whether {@code day} is somewhere the current zoom is actually showing. */
    private boolean inView(final LocalDate day) {
        return switch (this.zoom) {
            case MONTH -> YearMonth.from(day).equals(this.shown);
            case YEAR -> day.getYear() == this.shown.getYear();
            case DECADE -> decadeStart(day.getYear()) == decadeStart(this.shown.getYear());
        };
    }

    /**
     * The date cursor for browsing to {@code month}: the pick, else today, else the cursor's
     * day of month, else the first.
     */
    private LocalDate cursorFor(final YearMonth month) {
        final LocalDate start;
        if (this.date != null && YearMonth.from(this.date).equals(month)) {
            start = this.date;
        } else if (YearMonth.from(this.today).equals(month)) {
            start = this.today;
        } else if (this.cursor != null) {
            // Keep the day of month - clamped into short months.
            start = month.atDay(Math.min(this.cursor.getDayOfMonth(), month.lengthOfMonth()));
        } else {
            start = month.atDay(1);
        }
        // The chosen start can fall outside the range, for example today before the minimum, so it
        // is clamped last.
        return this.range.clamp(start);
    }

    // ---------- browsing ----------

    /** Whether stepping {@code direction} zoom-steps still lands inside the range. */
    private boolean canBrowse(final int direction) {
        final YearMonth target = switch (this.zoom) {
            case MONTH -> this.shown.plusMonths(direction);
            case YEAR -> this.shown.plusYears(direction);
            // A decade step moves ten years; whether it is allowed depends on the target decade's
            // start, not the exact month.
            case DECADE -> this.shown.plusYears(10L * direction);
        };
        return switch (this.zoom) {
            case MONTH -> this.range.contains(target);
            case YEAR -> this.range.containsYear(target.getYear());
            case DECADE -> this.range.containsDecade(decadeStart(target.getYear()));
        };
    }

    /** Requests showing {@code month}, clamped into the range. */
    private void userBrowse(final YearMonth month) {
        final YearMonth target = this.range.clamp(month);
        // Browsing to the month already shown sends no request.
        if (target.equals(this.shown)) {
            return;
        }
        // The browse is only a request. The view changes only if the callback receives a non-null
        // month.
        request(BROWSE, target, value -> {
            if (value != null) {
                setShownMonth(value);
            }
        });
    }

    /** Steps the shown window: a month (months zoom), a year, or a decade. */
    private void browseBy(final int direction) {
        if (!canBrowse(direction)) {
            return;
        }
        final YearMonth month = switch (this.zoom) {
            case MONTH -> this.shown.plusMonths(direction);
            case YEAR -> this.shown.plusYears(direction);
            case DECADE -> this.shown.plusYears(10L * direction);
        };
        userBrowse(month);
    }

    /** Routes a pick: the builder's sink when given, else the model. */
    private void userPick(final LocalDate day) {
        if (!isAllowed(day)) {
            return;
        }
        if (this.route != null) {
            this.route.accept(day);
        } else if (!day.equals(this.date)) {
            request(PICK_DATE, day, this::setDate);
        }
    }

    /** Title stepping out: month -> year list -> decade grid. */
    private void zoomOut() {
        if (this.zoom == Zoom.DECADE) {
            return;
        }
        this.zoom = this.zoom == Zoom.MONTH ? Zoom.YEAR : Zoom.DECADE;
        // The grid under the pointer changes meaning with the zoom, so a stale hover would
        // highlight the wrong cell.
        this.hoverPart = NONE;
    }

    /**
     * Grid stepping in: picks a year (decade -> year list) or a month (year -> month
     * grid) and browses there.
     *
     * @param target the year or month to show
     */
    private void zoomIn(final YearMonth target) {
        if (this.zoom == Zoom.MONTH) {
            return;
        }
        userBrowse(target);
        // userBrowse runs first, while the zoom is still the outer one; the zoom then steps in
        // even if the browse request is not applied.
        this.zoom = this.zoom == Zoom.DECADE ? Zoom.YEAR : Zoom.MONTH;
        this.hoverPart = NONE;
        if (this.cursor != null && !inView(this.cursor)) {
            // The zoom change left the cursor nowhere visible.
            this.cursor = cursorFor(this.shown);
        }
    }

    /**
     * Moves the keyboard cursor: from the month view it can cross a month and drag the
     * shown window along, from the grids it follows the view; target days outside the
     * range clamp inward.
     *
     * @param target the navigation model's next cursor
     */
    private void moveCursor(final LocalDate target) {
        final LocalDate next = this.range.clamp(target);
        // The range clamp may return null, and a move onto the same date changes nothing, so both
        // end here without consuming a browse.
        if (next == null || next.equals(this.cursor)) {
            return;
        }
        if (!inView(next)) {
            // In the month zoom the view follows the cursor's month; in the grid zooms only the
            // year changes, keeping the shown month. The browse goes through a request and may not
            // apply.
            userBrowse(this.zoom == Zoom.MONTH
                    ? YearMonth.from(next) : this.shown.withYear(next.getYear()));
            // When the browse request is declined or held off, the view does not change, and
            // moving the cursor anyway would leave it off screen.
            if (!inView(next)) {
                // The view did not move to the target - hold the old cursor.
                return;
            }
        }
        this.cursor = next;
    }

    @Override
    protected Set<String> requiredStyleKeys() {
        return REQUIRED;
    }

    // ---------- theme ----------

    @Override
    protected void onApplyTheme(final Theme theme) {
        this.background = theme.paintOr("calendar.background", Paint.NONE);
        final Paint rowHovered = theme.paintOr("list.row.hovered", Paint.NONE);
        this.headerHovered = theme.paintOr("calendar.header.hovered", rowHovered);
        this.dayHovered = theme.paintOr("calendar.day.hovered", rowHovered);
        this.daySelected = theme.paintOr("calendar.day.selected", Paint.NONE);
        this.dayToday = theme.paintOr("calendar.day.today", Paint.NONE);
        this.arrow = theme.paintOr("calendar.arrow", Paint.NONE);
        this.focus = theme.paintOr("calendar.focus", theme.paintOr("button.focus", Paint.NONE));
        this.padding = theme.insetsOr("calendar.padding", DEFAULT_PADDING);
        this.cellPadding = theme.insetsOr("calendar.cell.padding", DEFAULT_CELL_PADDING);

        final TextStyle day = theme.textStyleOr("calendar.day.text", TextStyle.DEFAULT);
        final TextStyle disabled = theme.textStyleOr("calendar.day.text.disabled",
                theme.textStyleOr("textbox.text.disabled", TextStyle.DEFAULT));
        final TextStyle outside = theme.textStyleOr("calendar.day.text.outside", disabled);
        this.dayStyles[NORMAL] = day;
        this.dayStyles[OUTSIDE] = outside;
        this.dayStyles[DISABLED] = disabled;
        this.dayStyles[SELECTED] = theme.textStyleOr("calendar.day.text.selected", day);

        this.headerStyle = theme.textStyleOr("calendar.header.text", TextStyle.DEFAULT);
        this.weekdayStyle = theme.textStyleOr("calendar.weekday.text", outside);

        // The today outline uses the day text's color.
        this.todayOutline = Paint.solid(day.color());
        this.marker = theme.paintOr("calendar.day.marker", Paint.solid(day.color()));

        // Render-dependent layout re-caches after a theme switch.
        this.titleMonth = null;
        this.yearsFrom = Integer.MIN_VALUE;
    }

    // ---------- layout ----------

    @Override
    protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
        final TextMetrics metrics = context.text();
        // Formats are captured per measure, so a locale change takes effect on the next remeasure
        // and title caches compare against this instance.
        this.formats = DateFormats.current();

        float height = 0.0F;
        for (final TextStyle style : this.dayStyles) {
            height = Math.max(height, metrics.lineHeight(style));
        }
        height = Math.max(height, Math.max(metrics.lineHeight(this.headerStyle),
                metrics.lineHeight(this.weekdayStyle)));
        this.lineHeight = height;

        // Day cells are wide enough for the longest day number, grid cells for the widest
        // month name.
        float widestDay = 0.0F;
        // Every state style is measured, because a bold selected or disabled style can be wider
        // than the normal one.
        for (int state = 0; state < 4; state++) {
            for (int day = 1; day <= 31; day++) {
                final TextLine line = TextLine.of(Text.of(Integer.toString(day)), this.dayStyles[state], metrics);
                this.dayLines[state][day] = line;
                widestDay = Math.max(widestDay, line.width());
            }
        }
        float widestMonth = 0.0F;
        for (int state = 0; state < 4; state++) {
            for (final Month month : Month.values()) {
                final TextLine line = TextLine.of(Text.of(this.formats.shortMonthName(month)),
                        this.dayStyles[state], metrics);
                this.monthLines[state][month.ordinal()] = line;
                widestMonth = Math.max(widestMonth, line.width());
            }
        }
        final DayOfWeek first = firstDay();
        float widestWeekday = 0.0F;
        for (int slot = 0; slot < 7; slot++) {
            final TextLine line = TextLine.of(Text.of(this.formats.shortWeekdayName(first.plus(slot))),
                    this.weekdayStyle, metrics);
            this.weekdayLines[slot] = line;
            widestWeekday = Math.max(widestWeekday, line.width());
        }

        // Width: seven day cells, four grid cells, or the widest title between both arrows.
        float widestTitle = 0.0F;
        for (final Month month : Month.values()) {
            widestTitle = Math.max(widestTitle, TextLine.of(titleText(Zoom.MONTH,
                    YearMonth.of(2000, month)), this.headerStyle, metrics).width());
        }
        // "0000" sizes the year cells for four-digit years; wider years are not accounted for.
        final float widestYear = TextLine.of(Text.of("0000"), this.dayStyles[NORMAL], metrics).width();

        final Insets cell = this.cellPadding;
        // Cells are at least as wide as they are tall.
        final float cellHeight = this.lineHeight + cell.vertical();
        // The cell is at least as wide as it is tall, so narrow digits still give square cells.
        final float cellWidth = Math.max(cellHeight,
                Math.max(widestDay, widestWeekday) + cell.horizontal());
        final float gridCell = Math.max(widestMonth, widestYear) + cell.horizontal();

        // The face is the widest of three needs: seven day cells, four grid cells, or the title
        // plus the two arrow cells beside it.
        final float width = Math.max(Math.max(7 * cellWidth, 4 * gridCell), 2 * cellWidth + widestTitle);

        // Derived paint-time caches are invalid after a remeasure.
        this.titleMonth = null;
        this.yearsFrom = Integer.MIN_VALUE;
        this.cellsMonth = null;
        this.laidOutFor = null;

        return new Size((float) Math.ceil(width) + this.padding.horizontal(),
                8 * cellHeight + this.padding.vertical());
    }

    /** The title for a zoom level at {@code month} - the shared source of title layout and text. */
    private Text titleText(final Zoom zoom, final YearMonth month) {
        return switch (zoom) {
            case MONTH -> Text.translatable("strata.calendar.title",
                    this.formats.monthName(month.getMonth()), Integer.toString(month.getYear()));
            case YEAR -> Text.of(Integer.toString(month.getYear()));
            case DECADE -> {
                final int start = decadeStart(month.getYear());
                yield Text.translatable("strata.calendar.decade",
                        Integer.toString(start), Integer.toString(start + 9));
            }
        };
    }

    /**
     * Geometry for {@code bounds}: header hit targets, the weekday strip, the 42 day cells
     * with their marker dots, and the shared 4x3 grid the year and decade zooms are drawn into.
     */
    private void layOut(final Rect bounds) {
        final Rect inner = bounds.shrink(this.padding);
        // Flooring keeps cells on whole pixels; the leftover width is split on both sides below.
        final float cellWidth = (float) Math.floor(inner.width() / 7.0F);
        final float cellHeight = (float) Math.floor(inner.height() / 8.0F);
        // Center the remainder left over by rounding the cell width.
        final float x = inner.x() + (float) Math.floor((inner.width() - 7.0F * cellWidth) * 0.5F);
        final float y = inner.y();

        this.previousRect = new Rect(x, y, cellWidth, cellHeight);
        this.nextRect = new Rect(x + 6.0F * cellWidth, y, cellWidth, cellHeight);
        this.titleRect = new Rect(x + cellWidth, y, 5.0F * cellWidth, cellHeight);
        for (int slot = 0; slot < 7; slot++) {
            this.weekdayRects[slot] = new Rect(x + slot * cellWidth, y + cellHeight, cellWidth, cellHeight);
        }
        for (int day = 0; day < 42; day++) {
            final Rect cell = new Rect(x + (day % 7) * cellWidth, y + (2 + day / 7) * cellHeight,
                    cellWidth, cellHeight);
            this.dayRects[day] = cell;
            final float textY = cell.y() + (float) Math.floor((cell.height() - this.lineHeight) * 0.5F);
            // The dot sits under the text, but never below the cell.
            this.markerRects[day] = new Rect(
                    cell.x() + (float) Math.floor((cell.width() - MARKER_SIZE) * 0.5F),
                    Math.min(textY + this.lineHeight, cell.bottom() - MARKER_SIZE),
                    MARKER_SIZE, MARKER_SIZE);
        }

        final float gridWidth = (float) Math.floor((7.0F * cellWidth) / 4.0F);
        // The 4x3 grid fills the seven rows below the header: the weekday strip plus six day rows,
        // split three ways.
        final float gridHeight = (float) Math.floor((7.0F * cellHeight) / 3.0F);
        final float gridX = x + (float) Math.floor((7.0F * cellWidth - 4.0F * gridWidth) * 0.5F);
        for (int slot = 0; slot < 12; slot++) {
            this.gridRects[slot] = new Rect(gridX + (slot % 4) * gridWidth,
                    y + cellHeight + (slot / 4) * gridHeight, gridWidth, gridHeight);
        }
        this.laidOutFor = bounds;
    }

    /**
     * Caches re-derived for the current layout and render-dependent state, shared by the
     * paint and hover queries: geometry per bounds, the day-cell grid per shown month and
     * first day, the title line and the decade's year labels per view.
     */
    private void sync(final Rect bounds) {
        if (!bounds.equals(this.laidOutFor)) {
            layOut(bounds);
        }

        // Six rows always, so the face never changes size with the shown month.
        final DayOfWeek first = firstDay();
        // Rebuilt only when the shown month or first weekday changes, since 42 date objects are
        // made each time.
        if (!this.shown.equals(this.cellsMonth) || first != this.cellsFirstDay) {
            final LocalDate start = this.shown.atDay(1);
            // Offset is how many days of the previous month pad the first row: the 1st is a Monday
            // (value 1) with a Sunday first day (value 7) gives floorMod(1 - 7, 7) = 1 cell.
            // floorMod keeps it in 0..6 where a plain remainder could go negative.
            final int offset = Math.floorMod(start.getDayOfWeek().getValue() - first.getValue(), 7);
            LocalDate day = start.minusDays(offset);
            for (int cell = 0; cell < 42; cell++) {
                this.cells[cell] = day;
                day = day.plusDays(1);
            }
            this.cellsMonth = this.shown;
            this.cellsFirstDay = first;
        }

        // The title needs formats from a measure; before that, sync leaves the empty title in
        // place.
        if (this.formats != null && (!this.shown.equals(this.titleMonth)
                || this.zoom != this.titleZoom || this.formats != this.titleFormats)) {
            this.title = TextLine.of(titleText(this.zoom, this.shown), this.headerStyle, environment().text());
            this.titleMonth = this.shown;
            this.titleZoom = this.zoom;
            this.titleFormats = this.formats;
        }

        // Slot 0 and 11 show the neighbouring decades' edge years.
        final int from = decadeStart(this.shown.getYear()) - 1;
        if (this.zoom == Zoom.DECADE && from != this.yearsFrom) {
            final TextMetrics metrics = environment().text();
            for (int state = 0; state < 4; state++) {
                for (int slot = 0; slot < 12; slot++) {
                    this.yearLines[state][slot] = TextLine.of(Text.of(Integer.toString(from + slot)),
                            this.dayStyles[state], metrics);
                }
            }
            this.yearsFrom = from;
        }
    }

    // ---------- painting ----------

    @Override
    protected void paint(final Painter painter, final Rect bounds) {
        if (this.formats == null) {
            return; // not measured yet
        }
        // Roll today over, and repaint when the next check is due.
        refreshToday();
        // Schedules the next paint for when the minute check falls due, so a long-lived view rolls
        // today over even with no input. The floor of 1 keeps the delay positive once the interval
        // has already elapsed.
        repaintAfter(Math.max(1L, TODAY_CHECK_MILLIS - (this.ui.platform().clock().millis() - this.todayCheckedAt)));
        sync(bounds);

        this.background.paint(painter, bounds);

        final boolean enabled = isEnabled();
        // The title only highlights while it can still zoom out.
        if (enabled && (this.hoverPart == TITLE && this.zoom != Zoom.DECADE)) {
            this.headerHovered.paint(painter, this.titleRect);
        }
        drawCentered(painter, this.title, this.titleRect);

        // The arrows dim at the range's edges.
        drawArrow(painter, this.previousRect, -1,
                enabled && canBrowse(-1), this.hoverPart == PREVIOUS);
        drawArrow(painter, this.nextRect, 1,
                enabled && canBrowse(1), this.hoverPart == NEXT);

        switch (this.zoom) {
            case MONTH -> paintMonth(painter, enabled);
            case YEAR -> paintYear(painter, enabled);
            case DECADE -> paintDecade(painter, enabled);
        }
    }

    /** The month zoom: weekday strip, the six-row day grid, marks and the cursor ring. */
    private void paintMonth(final Painter painter, final boolean enabled) {
        for (int slot = 0; slot < 7; slot++) {
            drawCentered(painter, this.weekdayLines[slot], this.weekdayRects[slot]);
        }

        // No cursor ring while disabled.
        final boolean focused = isFocusVisible() && enabled;
        for (int slot = 0; slot < 42; slot++) {
            final LocalDate day = this.cells[slot];
            final boolean outside = day.getMonthValue() != this.shown.getMonthValue();
            if (outside && !this.outsideShown) {
                continue; // an empty cell, not a faded date
            }
            final Rect cell = this.dayRects[slot];
            final boolean allowed = enabled && isAllowed(day);
            final boolean selected = day.equals(this.date);

            if (day.equals(this.today)) {
                // Without a today fill, today gets an outline in the day text color.
                if (this.dayToday == Paint.NONE) {
                    Rings.paint(painter, this.todayOutline, cell);
                } else {
                    this.dayToday.paint(painter, cell);
                }
            }
            if (selected) {
                this.daySelected.paint(painter, cell);
            }
            if (allowed && this.hoverPart == CELL && this.hoverIndex == slot) {
                this.dayHovered.paint(painter, cell);
            }

            // Disabled beats selected, which beats outside, so a picked date that is later barred
            // shows as disabled.
            final int style = !allowed ? DISABLED : selected ? SELECTED : outside ? OUTSIDE : NORMAL;
            drawCentered(painter, this.dayLines[style][day.getDayOfMonth()], cell);

            if (this.marks.test(day)) {
                this.marker.paint(painter, this.markerRects[slot]);
            }
            if (focused && day.equals(this.cursor)) {
                Rings.paint(painter, this.focus, cell);
            }
        }
    }

    /** The year zoom: the twelve months of the shown year. */
    private void paintYear(final Painter painter, final boolean enabled) {
        final boolean focused = isFocusVisible() && enabled;
        final int year = this.shown.getYear();
        for (int slot = 0; slot < 12; slot++) {
            final YearMonth month = YearMonth.of(year, slot + 1);
            final Rect cell = this.gridRects[slot];
            final boolean allowed = enabled && this.range.contains(month);
            final boolean selected = this.date != null
                    && this.date.getYear() == year && this.date.getMonthValue() == slot + 1;
            paintGridCell(painter, cell, slot, allowed, selected,
                    this.today.getYear() == year && this.today.getMonthValue() == slot + 1);
            final int style = !allowed ? DISABLED : selected ? SELECTED : NORMAL;
            drawCentered(painter, this.monthLines[style][slot], cell);
            if (focused && this.cursor != null
                    && this.cursor.getYear() == year && this.cursor.getMonthValue() == slot + 1) {
                Rings.paint(painter, this.focus, cell);
            }
        }
    }

    /** The decade zoom: twelve year slots, the neighbouring decades' edge years styled as outside days. */
    private void paintDecade(final Painter painter, final boolean enabled) {
        final boolean focused = isFocusVisible() && enabled;
        for (int slot = 0; slot < 12; slot++) {
            final int year = this.yearsFrom + slot;
            final Rect cell = this.gridRects[slot];
            final boolean allowed = enabled && this.range.containsYear(year);
            final boolean selected = this.date != null && this.date.getYear() == year;
            paintGridCell(painter, cell, slot, allowed, selected, this.today.getYear() == year);
            final boolean outside = slot == 0 || slot == 11;
            final int style = !allowed ? DISABLED : selected ? SELECTED : outside ? OUTSIDE : NORMAL;
            drawCentered(painter, this.yearLines[style][slot], cell);
            if (focused && this.cursor != null && this.cursor.getYear() == year) {
                Rings.paint(painter, this.focus, cell);
            }
        }
    }

    /**
     * A grid cell's fills: today under the selection, the pointer over it - the same order
     * the month cells use.
     */
    private void paintGridCell(final Painter painter, final Rect cell, final int slot,
                               final boolean allowed, final boolean selected, final boolean current) {
        if (current) {
            if (this.dayToday == Paint.NONE) {
                Rings.paint(painter, this.todayOutline, cell);
            } else {
                this.dayToday.paint(painter, cell);
            }
        }
        if (selected) {
            this.daySelected.paint(painter, cell);
        }
        if (allowed && this.hoverPart == CELL && this.hoverIndex == slot) {
            this.dayHovered.paint(painter, cell);
        }
    }

    /** Draws {@code line} centered in {@code cell}. */
    private void drawCentered(final Painter painter, final TextLine line, final Rect cell) {
        if (line == null) {
            return;
        }
        line.draw(painter,
                cell.x() + (float) Math.floor((cell.width() - line.width()) * 0.5F),
                cell.y() + (float) Math.floor((cell.height() - this.lineHeight) * 0.5F));
    }

    /**
     * Draws one navigation arrow: the hover fill when it is hovered and usable, and the
     * glyph - in the {@code calendar.arrow} paint when set and usable, else in the header
     * text color, or the disabled text color at the range's edge.
     *
     * @param direction negative for the previous arrow, positive for the next
     * @param usable    whether the view can move that way at all
     * @param hovered   whether the pointer rests on this arrow
     */
    private void drawArrow(final Painter painter, final Rect cell, final int direction,
                           final boolean usable, final boolean hovered) {
        if (usable && hovered) {
            this.headerHovered.paint(painter, cell);
        }
        final float x = cell.x() + (float) Math.floor((cell.width() - 4.0F) * 0.5F);
        final float y = cell.y() + (float) Math.floor((cell.height() - 7.0F) * 0.5F);
        // The arrow paint is only used for usable arrows; unusable ones fall back to the disabled
        // text color, so the range edge stays visible.
        if (this.arrow != Paint.NONE && usable) {
            if (direction < 0) {
                Rings.left(painter, this.arrow, x, y);
            } else {
                Rings.right(painter, this.arrow, x, y);
            }
            return;
        }
        final int color = usable ? this.headerStyle.color() : this.dayStyles[DISABLED].color();
        if (direction < 0) {
            Rings.left(painter, color, x, y);
        } else {
            Rings.right(painter, color, x, y);
        }
    }

    // ---------- interaction ----------

    @Override
    protected void onPointerMove(final PointerEvent event) {
        hoverAt(event.x(), event.y());
    }

    @Override
    protected void onPointerEnter(final PointerEvent event) {
        hoverAt(event.x(), event.y());
    }

    @Override
    protected void onPointerExit(final PointerEvent event) {
        this.hoverPart = NONE;
    }

    private void hoverAt(final float x, final float y) {
        if (this.formats == null) {
            return; // never laid out - nothing to hit
        }
        // Hit tests share paint's caches, so the rects match what was drawn for the current
        // bounds.
        sync(bounds());
        this.hoverPart = NONE;
        this.hoverIndex = -1;
        if (this.previousRect.contains(x, y)) {
            this.hoverPart = PREVIOUS;
            return;
        }
        if (this.nextRect.contains(x, y)) {
            this.hoverPart = NEXT;
            return;
        }
        if (this.titleRect.contains(x, y)) {
            this.hoverPart = TITLE;
            return;
        }
        // The month zoom hits the 42 day cells, the other zooms the twelve grid cells.
        final Rect[] rects = this.zoom == Zoom.MONTH ? this.dayRects : this.gridRects;
        for (int index = 0; index < rects.length; index++) {
            if (rects[index].contains(x, y)) {
                this.hoverPart = CELL;
                this.hoverIndex = index;
                return;
            }
        }
    }

    @Override
    protected void onClick(final PointerButtonEvent event) {
        // Clicks before the first measure are ignored, since no rects exist yet to hit.
        if (event.button() != MouseButton.LEFT || !isEnabled() || this.formats == null) {
            return;
        }
        hoverAt(event.x(), event.y());
        switch (this.hoverPart) {
            case PREVIOUS -> browseBy(-1);
            case NEXT -> browseBy(1);
            case TITLE -> zoomOut();
            case CELL -> clickCell(this.hoverIndex);
            // Clicks on no part return without consuming the event.
            default -> {
                return;
            }
        }
        event.consume();
    }

    /**
     * The pointer picked grid cell {@code slot} - the handler behind month days, months
     * and years alike.
     *
     * @param slot the cell under the pointer
     */
    private void clickCell(final int slot) {
        switch (this.zoom) {
            case MONTH -> {
                final LocalDate day = this.cells[slot];
                final boolean outside = day.getMonthValue() != this.shown.getMonthValue();
                // Hidden outside days are empty cells, and barred days ignore clicks, so neither
                // picks nor browses.
                if ((outside && !this.outsideShown) || !isAllowed(day)) {
                    return;
                }
                // Clicking a padding day from the next or previous month first browses there, then
                // picks it.
                if (outside) {
                    userBrowse(YearMonth.from(day));
                }
                this.cursor = day; // the keyboard continues from the clicked day
                userPick(day);
            }
            case YEAR -> {
                final YearMonth month = YearMonth.of(this.shown.getYear(), slot + 1);
                if (this.range.contains(month)) {
                    zoomIn(month);
                }
            }
            case DECADE -> {
                final int year = this.yearsFrom + slot;
                if (this.range.containsYear(year)) {
                    // The shown month is kept while the year changes, then clamped, so a year at
                    // the range's edge still lands on a month inside the range.
                    zoomIn(this.range.clamp(this.shown.withYear(year)));
                }
            }
        }
    }

    @Override
    protected void onFocusGained(final FocusEvent event) {
        // Keep a cursor that is still in view; otherwise place a new one.
        if (this.cursor == null || !inView(this.cursor)) {
            // A cursor left from before the view moved is replaced rather than shown off screen.
            this.cursor = cursorFor(this.shown);
        }
    }

    @Override
    protected void onKey(final KeyEvent event) {
        if (!event.action().isDown() || !isEnabled()) {
            return;
        }
        if (this.cursor == null) {
            // The first key creates a cursor when focus did not.
            this.cursor = cursorFor(this.shown);
        }
        final Key key = event.key();
        final boolean control = event.modifiers().control();
        final boolean shift = event.modifiers().shift();

        // Ctrl+Up zooms out; Ctrl+Down, or Enter/Space outside the month view, zooms in.
        if (control && key == Key.UP) {
            zoomOut();
            event.consume();
            return;
        }
        if ((control && key == Key.DOWN)
                || (this.zoom != Zoom.MONTH && (key.isEnter() || key == Key.SPACE))) {
            // In the year zoom this zooms into the cursor's month; from the decade zoom it keeps
            // the shown month but takes the cursor's year.
            zoomIn(this.zoom == Zoom.YEAR ? YearMonth.from(this.cursor) : this.shown.withYear(this.cursor.getYear()));
            event.consume();
            return;
        }
        // Other Ctrl and Alt combinations are left for others to handle.
        if (control || event.modifiers().alt()) {
            return;
        }

        // Each zoom steps in its own units.
        final LocalDate at = this.cursor;
        final LocalDate target = switch (this.zoom) {
            case MONTH -> switch (key) {
                case LEFT -> at.minusDays(1);
                case RIGHT -> at.plusDays(1);
                case UP -> at.minusWeeks(1);
                case DOWN -> at.plusWeeks(1);
                case PAGE_UP -> shift ? at.minusYears(1) : at.minusMonths(1);
                case PAGE_DOWN -> shift ? at.plusYears(1) : at.plusMonths(1);
                case HOME -> at.withDayOfMonth(1);
                case END -> at.withDayOfMonth(at.lengthOfMonth());
                default -> null;
            };
            case YEAR -> switch (key) {
                case LEFT -> at.minusMonths(1);
                case RIGHT -> at.plusMonths(1);
                // Up and Down move a whole row of the four-column grid: four months in the year
                // zoom, four years in the decade zoom.
                case UP -> at.minusMonths(4);
                case DOWN -> at.plusMonths(4);
                case PAGE_UP -> at.minusYears(1);
                case PAGE_DOWN -> at.plusYears(1);
                default -> null;
            };
            case DECADE -> switch (key) {
                case LEFT -> at.minusYears(1);
                case RIGHT -> at.plusYears(1);
                case UP -> at.minusYears(4);
                case DOWN -> at.plusYears(4);
                case PAGE_UP -> at.minusYears(10);
                case PAGE_DOWN -> at.plusYears(10);
                default -> null;
            };
        };
        if (target != null) {
            moveCursor(target);
            event.consume();
            return;
        }
        // Enter or Space picks the cursor, on the initial press only.
        if (this.zoom == Zoom.MONTH && event.action() == KeyAction.PRESS && (key.isEnter() || key == Key.SPACE)) {
            userPick(this.cursor);
            event.consume();
        }
    }

    @Override
    protected Object snapshotState() {
        return new State(this.date, this.shown, this.zoom);
    }

}

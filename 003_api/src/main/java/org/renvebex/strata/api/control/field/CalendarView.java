package org.renvebex.strata.api.control.field;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.function.Predicate;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.HasContextMenu;
import org.renvebex.strata.api.component.HasCursor;
import org.renvebex.strata.api.component.HasTooltip;
import org.renvebex.strata.api.control.attribute.value.HasDate;
import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ValueEvent;
import org.renvebex.strata.api.event.control.ValueRequestEvent;
import org.renvebex.strata.api.state.PropertyKey;

/**
 * A month grid with header navigation, which can also zoom out into a year or decade-of-years
 * grid.
 */
public interface CalendarView extends Component<CalendarView>, Focusable<CalendarView>, HasCursor<CalendarView>, HasTooltip<CalendarView>,
    HasContextMenu<CalendarView>, HasDate<CalendarView> {

  /**
   * Style keys are looked up by these exact strings, so renaming a value breaks any stylesheet
   * that targets it even though the Java name stays.
   */
  String STYLE_BACKGROUND = "calendar.background";
  String STYLE_HEADER_TEXT = "calendar.header.text";
  String STYLE_HEADER_HOVERED = "calendar.header.hovered";
  String STYLE_WEEKDAY_TEXT = "calendar.weekday.text";
  String STYLE_DAY_TEXT = "calendar.day.text";
  String STYLE_DAY_TEXT_OUTSIDE = "calendar.day.text.outside";
  String STYLE_DAY_TEXT_DISABLED = "calendar.day.text.disabled";
  String STYLE_DAY_TEXT_SELECTED = "calendar.day.text.selected";
  String STYLE_DAY_HOVERED = "calendar.day.hovered";
  String STYLE_DAY_SELECTED = "calendar.day.selected";
  String STYLE_DAY_TODAY = "calendar.day.today";
  String STYLE_DAY_MARKER = "calendar.day.marker";
  String STYLE_ARROW = "calendar.arrow";
  String STYLE_FOCUS = "calendar.focus";
  String STYLE_PADDING = "calendar.padding";
  String STYLE_CELL_PADDING = "calendar.cell.padding";

  /**
   * Requested before the shown month changes.
   */
  EventType<ValueRequestEvent<CalendarView, YearMonth>> BROWSE = EventType.valueRequest("calendar_view.browse");
  /**
   * Fired when the view moves to a different month.
   */
  EventType<ValueEvent<CalendarView, YearMonth>> BROWSED = EventType.valueReport("calendar_view.browsed");

  /**
   * Binds the shown month to BROWSED, so the property reports changes through the same event the
   * view fires when it moves to another month.
   */
  PropertyKey<CalendarView, YearMonth> SHOWN_MONTH =
      PropertyKey.of("calendar_view.shown_month", CalendarView::shownMonth, CalendarView::setShownMonth, CalendarView.BROWSED);

  /**
   * The month currently shown, which need not be the selected one.
   */
  YearMonth shownMonth();

  /**
   * Shows the given month.
   */
  CalendarView setShownMonth(YearMonth month);

  /**
   * The current zoom level of the grid.
   */
  Zoom zoom();

  /**
   * Sets the zoom level of the grid. Widening to {@link Zoom#YEAR}/{@link Zoom#DECADE} shows a
   * cell per month/year.
   */
  CalendarView setZoom(Zoom zoom);

  /**
   * Whether the leading and trailing days of the neighbouring months fill the month grid.
   */
  boolean isOutsideDaysShown();

  CalendarView setOutsideDaysShown(boolean shown);

  /**
   * Sets the filter deciding which days carry the {@link #STYLE_DAY_MARKER} mark.
   */
  CalendarView setMarkFilter(Predicate<? super LocalDate> marks);

  /**
   * Ordered from narrowest to widest; each level shows a cell per day, month or year in turn.
   */
  enum Zoom {
    MONTH, YEAR, DECADE
  }

  /**
   * Snapshot of the view; shownMonth is kept apart from date because browsing moves it without
   * changing the selection.
   */
  record State(LocalDate date, YearMonth shownMonth, Zoom zoom) {}
}

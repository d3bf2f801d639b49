/*
 * Drives the slider, spinner, calendar, date, time, date-time and colour pickers through Game's
 * simulated clicks, keys, typing and scrolling, then checks each control's value, its events and
 * the drawn text. Each test builds its screen in the Game.open lambda, copies the controls out
 * through one-element arrays, and keeps the returned handle in a field so the after-each step can
 * close it. Pointer positions are worked out from each control's bounds after a draw, so a test
 * depends on layout only through those rectangles.
 */
package org.renvebex.strata.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.control.attribute.value.HasTime;
import org.renvebex.strata.api.control.field.CalendarView;
import org.renvebex.strata.api.control.field.ColorPicker;
import org.renvebex.strata.api.control.field.DatePicker;
import org.renvebex.strata.api.control.field.DateTimePicker;
import org.renvebex.strata.api.control.field.Slider;
import org.renvebex.strata.api.control.field.Spinner;
import org.renvebex.strata.api.control.field.TimePicker;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.screen.ScreenHandle;

/** Value fields driven by the game's mouse, wheel and keys. */
class ValueFieldJobsTest {

    /**
     * Set by every test through Game.open and closed after each test.
     */
    private ScreenHandle handle;

    /**
     * Raw values passed to Game.key: A as the key with CONTROL as its second argument, and RIGHT
     * alone; A with CONTROL is pressed just before a whole new entry is typed.
     */
    private static final int A = 4;
    private static final int RIGHT = 79;
    private static final int CONTROL = 0xC0;

    /**
     * Runs after every test, closing the screen that test opened.
     */
    @AfterEach
    void close() {
        this.handle.close();
    }

    @Test
    void sliderAndSpinnerTakeClicksKeysTypingAndTheWheel() {
        // One-element arrays let the builder lambda hand back the controls it creates, since a
        // lambda cannot assign to a local variable.
        final Slider[] slider = new Slider[1];
        final Spinner[] spinner = new Spinner[1];
        final List<Double> committed = new ArrayList<>();
        this.handle = Game.open(ui -> {
            // Range 0 to 10 with step 1; COMMITTED adds each committed value to the list in order,
            // so both the click and the key can be checked.
            slider[0] = ui.slider().setRange(0, 10).setStep(1);
            slider[0].onEvent(Slider.COMMITTED, e -> committed.add(e.value()));
            spinner[0] = ui.spinner().setRange(0, 50);
            return ui.stackPanel().add(slider[0]).add(spinner[0]);
        });
        Game.draw();
        final Rect s = slider[0].bounds();
        // A click two pixels inside the right edge, at mid-height, commits the top of the range,
        // 10.0; DOWN then commits one step lower, 9.0, which is the order the list must show.
        Game.click(s.right() - 2, s.y() + s.height() / 2);
        Game.key(Game.DOWN);
        assertEquals(List.of(10.0, 9.0), committed);

        final Rect p = spinner[0].bounds();
        // Clicking five pixels in from the left focuses the spinner's text; with A and CONTROL
        // pressed first, typing 42 and ENTER set the value to 42.
        Game.click(p.x() + 5, p.y() + p.height() / 2);
        Game.key(A, CONTROL);
        Game.type("42");
        Game.key(Game.ENTER);
        assertEquals(42, spinner[0].value());
        // From 42, UP steps to 43, the lower button near the bottom right steps back to 42, and
        // one wheel notch over the field steps up to 43 again; the redraw must then show 43.
        Game.key(Game.UP);
        assertEquals(43, spinner[0].value());
        Game.click(p.right() - 3, p.bottom() - 2);
        assertEquals(42, spinner[0].value(), "the lower button steps down");
        Game.scroll(p.x() + 5, p.y() + 2, 1);
        assertEquals(43, spinner[0].value());
        assertTrue(Game.draw().texts().contains("43"));
    }

    @Test
    void calendarAndPickersPickDatesAndTimes() {
        final CalendarView[] calendar = new CalendarView[1];
        final DatePicker[] date = new DatePicker[1];
        final TimePicker[] time = new TimePicker[1];
        final DateTimePicker[] dateTime = new DateTimePicker[1];
        this.handle = Game.open(ui -> {
            calendar[0] = ui.calendarView().setDate(LocalDate.of(2024, 2, 10));
            date[0] = ui.datePicker(LocalDate.of(2024, 2, 10));
            time[0] = ui.timePicker(LocalTime.of(10, 30)).setClockFormat(HasTime.ClockFormat.H24);
            dateTime[0] = ui.dateTimePicker(LocalDateTime.of(2024, 2, 10, 10, 30));
            return ui.stackPanel().add(calendar[0]).add(date[0]).add(time[0]).add(dateTime[0]);
        });
        // The calendar starts on 10 February 2024, so its header reads February 2024; TAB brings
        // the keyboard to it, RIGHT moves one day to the 11th and ENTER picks it.
        assertTrue(Game.draw().texts().contains("February 2024"));
        Game.key(Game.TAB);
        Game.key(RIGHT);
        Game.key(Game.ENTER);
        assertEquals(Optional.of(LocalDate.of(2024, 2, 11)), calendar[0].date());

        final Rect d = date[0].bounds();
        // The button sits at the right end of the date field; once it opens the popup, two RIGHT
        // presses go from the 10th to the 12th, and ENTER both picks that day and closes the
        // popup.
        Game.click(d.right() - 4, d.y() + d.height() / 2);
        assertTrue(date[0].isOpen(), "the button opens the calendar popup");
        Game.key(RIGHT);
        Game.key(RIGHT);
        Game.key(Game.ENTER);
        assertFalse(date[0].isOpen());
        assertEquals(Optional.of(LocalDate.of(2024, 2, 12)), date[0].date());

        final Rect t = time[0].bounds();
        // With the 24-hour clock set, the digits 745 typed into the field and confirmed give
        // 07:45.
        Game.click(t.x() + 5, t.y() + t.height() / 2);
        Game.type("745");
        Game.key(Game.ENTER);
        assertEquals(Optional.of(LocalTime.of(7, 45)), time[0].time());

        final Rect m = dateTime[0].bounds();
        // A click five pixels in from the left, then UP, moves 2024-02-10 10:30 a month on to
        // 2024-03-10 while the time stays 10:30.
        Game.click(m.x() + 5, m.y() + m.height() / 2);
        Game.key(Game.UP);
        Game.key(Game.ENTER);
        assertEquals(Optional.of(LocalDateTime.of(2024, 3, 10, 10, 30)), dateTime[0].dateTime());
    }

    @Test
    void colorPickerPicksFromTheSquareAndTheHexField() {
        final ColorPicker[] picker = new ColorPicker[1];
        final List<Integer> picked = new ArrayList<>();
        this.handle = Game.open(ui -> {
            // The picker starts at 0xFF0000FF; PICKED adds each newly picked colour to the list.
            picker[0] = ui.colorPicker().setColor(0xFF0000FF);
            picker[0].onEvent(ColorPicker.PICKED, e -> picked.add(e.value()));
            return ui.stackPanel().add(picker[0]);
        });
        Game.draw();
        final Rect b = picker[0].bounds();
        // A click at the exact top-left corner of the bounds hits the square's white corner, which
        // both sets the colour and fires the first PICKED.
        Game.click(b.x(), b.y());
        assertEquals(0xFFFFFFFF, picker[0].color(), "the top left of the square is white");

        // The point five pixels inside the bottom-right corner is the hex field; typing #336699
        // there and confirming gives 0xFF336699 with full alpha, the second PICKED value, and the
        // redraw shows the hex text.
        Game.click(b.right() - 5, b.bottom() - 5);
        Game.key(A, CONTROL);
        Game.type("#336699");
        Game.key(Game.ENTER);
        assertEquals(0xFF336699, picker[0].color());
        assertEquals(List.of(0xFFFFFFFF, 0xFF336699), picked);
        assertTrue(Game.draw().texts().contains("#336699"));
    }
}

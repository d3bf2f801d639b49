/*
 * Binds an integer state to a text box through a range-checked converter and a double state to a
 * slider. It then drives both with keys and direct sets. Text that converts is written to the
 * state, and setting the state rewrites the control. The watcher sees both kinds of change. Text
 * that fails to convert stays in the box with a validation error.
 */
package org.renvebex.strata.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.Strata;
import org.renvebex.strata.api.control.attribute.text.TextInput;
import org.renvebex.strata.api.control.attribute.value.Ranged;
import org.renvebex.strata.api.control.field.Slider;
import org.renvebex.strata.api.control.field.TextBox;
import org.renvebex.strata.api.state.Converters;
import org.renvebex.strata.api.state.State;
import org.renvebex.strata.api.screen.ScreenHandle;
import org.renvebex.strata.api.text.Text;

/** State bound to controls both ways, converted, with conversion errors on the control, and watched. */
class StateJobsTest {

    /**
     * Set by each test and closed after it, so no screen outlives its test.
     */
    private ScreenHandle handle;

    private static final int BACKSPACE = 42;

    @AfterEach
    void close() {
        this.handle.close();
    }

    @Test
    void boundStateFollowsTheControlBothWaysConvertsAndIsWatched() {
        final State<Integer> age = Strata.states().of(30);
        final State<Double> volume = Strata.states().of(0.25);
        final List<Integer> watched = new ArrayList<>();
        final TextBox[] box = new TextBox[1];
        final Slider[] slider = new Slider[1];
        this.handle = Game.open(ui -> {
            // Converts between the box's text and an integer limited to 0..150, so typed text that
            // fails leaves the state alone.
            box[0] = ui.textBox().bind(TextInput.TEXT.convert(Converters.integer(0, 150)), age);
            slider[0] = ui.slider().bind(Ranged.VALUE, volume);
            ui.watch(age, watched::add);
            return ui.stackPanel().add(box[0]).add(slider[0]);
        });
        assertTrue(Game.draw().texts().contains("30"), "the box shows the state converted");
        assertEquals(0.25, slider[0].value());

        // Two backspaces clear "30" before "42" is typed.
        Game.click(box[0]);
        Game.key(BACKSPACE);
        Game.key(BACKSPACE);
        Game.type("42");
        Game.draw();
        assertEquals(42, age.get(), "typing writes back through the converter");
        // Only 42 is reported, not the 4 left after the first typed digit.
        assertEquals(List.of(42), watched);

        // Appending 9 makes "429", above 150, so age keeps 42 and the box carries the range error
        // with both bounds.
        Game.type("9");
        Game.draw();
        assertEquals(42, age.get(), "text out of range stays in the box");
        assertEquals(Text.translatable("strata.validation.integer_range", "0", "150"), box[0].validation().message());

        // Setting the state rewrites the box to "7", clears the error and notifies the watcher
        // just like a typed change.
        age.set(7);
        Game.draw();
        assertEquals("7", box[0].text());
        assertTrue(box[0].validation().isValid(), "the state's value clears the conversion error");
        assertEquals(List.of(42, 7), watched);

        // TAB moves focus to the slider, and UP raises 0.25 by one step of 0.01 to 0.26.
        Game.key(Game.TAB);
        Game.key(Game.UP);
        assertEquals(0.26, volume.get(), 1e-9);
        volume.set(0.5);
        Game.draw();
        assertEquals(0.5, slider[0].value());
        assertFalse(slider[0].isAdjusting());
    }

    @Test
    void aWriteBackDoesNotComeBackOverTextTypedBeforeTheFrame() {
        final State<Integer> count = Strata.states().of(0);
        final TextBox[] box = new TextBox[1];
        // BACKSPACE removes "0" and typing "1" writes 1, but "x" then makes "1x", which fails to
        // convert; the frame must leave "1x" in the box rather than restore "1" from the state.
        this.handle = Game.open(ui -> box[0] = ui.textBox().bind(TextInput.TEXT.convert(Converters.integer(0, 150)), count));
        Game.click(box[0]);
        Game.key(BACKSPACE);
        Game.type("1x");
        Game.draw();
        assertEquals(1, count.get());
        assertEquals("1x", box[0].text(), "the valid key's write-back came back over the newer text");
        assertFalse(box[0].validation().isValid());
    }
}

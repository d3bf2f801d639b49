/*
 * Drives buttons through Game's simulated clicks and key presses. The tests cover a command button
 * that stops running once its command's enabled state turns false, six choice controls clicked
 * once each, and a drop-down whose menu item is picked with the arrow and Enter keys. A fourth
 * test checks shortcuts that match only their exact chord and, when scoped, only the focused
 * component. Each test opens its own screen and ends by pressing Escape.
 */
package org.renvebex.strata.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.Strata;
import org.renvebex.strata.api.command.Command;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.control.button.Button;
import org.renvebex.strata.api.control.button.CheckBox;
import org.renvebex.strata.api.control.button.CheckState;
import org.renvebex.strata.api.control.button.CycleButton;
import org.renvebex.strata.api.control.button.DropDownButton;
import org.renvebex.strata.api.control.button.RadioButton;
import org.renvebex.strata.api.control.button.RadioGroup;
import org.renvebex.strata.api.control.button.ToggleSwitch;
import org.renvebex.strata.api.control.field.TextBox;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyStroke;
import org.renvebex.strata.api.state.State;

/** Buttons and commands — button, drop-down, cycle, check box, radio group, toggle button, switch; shortcuts. */
class ButtonJobsTest {

    /**
     * The modifier value passed as Game.key's second argument to hold Control, as the shortcut
     * test's assertions use it.
     */
    private static final int CONTROL = 0xC0;
    /**
     * The raw key code sent for the shortcut declared with Key.S.
     */
    private static final int KEY_S = 22;

    @Test
    void buttonRunsItsCommandOnlyWhileTheCommandIsEnabled() {
        final AtomicInteger runs = new AtomicInteger();
        // The command holds this state, so setting it to false disables the button without
        // touching the button itself.
        final State<Boolean> enabled = Strata.states().of(true);
        final Button[] button = new Button[1];
        Game.open(ui -> button[0] = ui.button().setCommand(Command.of("Save", runs::incrementAndGet).withEnabled(enabled)));
        assertTrue(Game.draw().texts().contains("Save"), "the button shows the command's text");

        Game.click(button[0]);
        assertEquals(1, runs.get(), "the click ran the command");
        // From here on, the button reports isEnabled false and a click leaves the count at 1.
        enabled.set(false);
        Game.click(button[0]);
        assertEquals(1, runs.get(), "the button of a disabled command runs nothing");
        assertFalse(button[0].isEnabled());
        Game.key(Game.ESCAPE);
    }

    @Test
    void choiceButtonsChangeTheirValuesWhenClicked() {
        final State<Boolean> dark = Strata.states().of(false);
        final Component<?>[] made = new Component<?>[6];
        Game.open(ui -> {
            // Both radio buttons come from this one group, so selecting Two leaves One unselected.
            final RadioGroup<Integer> group = ui.radioGroup();
            made[0] = ui.checkBox("Check");
            // Command.toggle binds the button to the dark state, which one click flips from false
            // to true.
            made[1] = ui.toggleButton().setCommand(Command.toggle("Dark", dark));
            made[2] = ui.toggleSwitch("Switch");
            // From the items S, M, L, one click lands the cycle button on M, the second item, and
            // its text then reads "Size: M".
            made[3] = ui.<String>cycleButton("Size").setItems(List.of("S", "M", "L"));
            made[4] = group.add("One", 1);
            made[5] = group.add("Two", 2);
            return ui.stackPanel().add(made[0]).add(made[1]).add(made[2]).add(made[3]).add(made[4]).add(made[5]);
        });
        // Each control is clicked exactly once, in the order it was made, so Two is the last radio
        // clicked and ends up selected.
        for (final Component<?> component : made) {
            Game.click(component);
        }

        assertEquals(CheckState.CHECKED, ((CheckBox) made[0]).state());
        assertTrue(dark.get(), "the toggle button wrote its command's state");
        assertTrue(((ToggleSwitch) made[2]).isSelected());
        assertEquals("M", ((CycleButton<?>) made[3]).selected().orElseThrow());
        assertTrue(Game.draw().texts().contains("Size: M"), "the cycle button shows its value");
        assertEquals(2, ((RadioButton) made[5]).group().selected().orElseThrow());
        assertFalse(((RadioButton) made[4]).isSelected());
        Game.key(Game.ESCAPE);
    }

    @Test
    void dropDownButtonOpensItsMenuAndAnItemRunsIt() {
        final AtomicInteger runs = new AtomicInteger();
        final DropDownButton[] button = new DropDownButton[1];
        // The menu has one item, Delete, which increments the counter.
        Game.open(ui -> button[0] = ui.dropDownButton("More", ui.menu().addItem("Delete", runs::incrementAndGet)));
        Game.click(button[0]);
        assertTrue(button[0].isOpen());
        assertTrue(Game.draw().texts().contains("Delete"), "the menu shows below the button");

        // Down then Enter picks the item from the keyboard; choosing it runs the counter once and
        // closes the menu.
        Game.key(Game.DOWN);
        Game.key(Game.ENTER);
        assertEquals(1, runs.get());
        assertFalse(button[0].isOpen(), "choosing closed the menu");
        Game.key(Game.ESCAPE);
    }

    @Test
    void shortcutsRunTheirCommandsOnTheirChordAndInTheirScope() {
        final AtomicInteger saves = new AtomicInteger();
        final AtomicInteger finds = new AtomicInteger();
        final TextBox[] boxes = new TextBox[2];
        Game.open(ui -> {
            boxes[0] = ui.textBox();
            boxes[1] = ui.textBox();
            // This shortcut is registered for the whole screen. It must match the Control press
            // below, but not S alone or S with the extra modifier bits.
            ui.shortcuts().add(Command.of("Save", saves::incrementAndGet).withShortcut(KeyStroke.shortcut(Key.S)));
            // This one is scoped to boxes[0], so F5 runs Find only while that box has focus.
            ui.shortcuts().add(boxes[0], Command.of("Find", finds::incrementAndGet).withShortcut(KeyStroke.of(Key.F5)));
            return ui.stackPanel().add(boxes[0]).add(boxes[1]);
        });
        Game.key(KEY_S);
        // Extra modifier bits beside Control must not match the Control+S chord.
        Game.key(KEY_S, CONTROL | 0x3);
        assertEquals(0, saves.get(), "S alone or with Shift too is not the chord");
        Game.key(KEY_S, CONTROL);
        assertEquals(1, saves.get(), "Control+S ran the command");

        // The same key code 62 is sent once with each box clicked, so focus is the only difference
        // between the two presses.
        Game.click(boxes[1]);
        Game.key(62);
        assertEquals(0, finds.get(), "F5 is scoped to the other box");
        Game.click(boxes[0]);
        Game.key(62);
        assertEquals(1, finds.get());
        Game.key(Game.ESCAPE);
    }
}

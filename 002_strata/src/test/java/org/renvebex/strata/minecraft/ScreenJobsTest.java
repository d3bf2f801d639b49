/*
 * Opens a Strata screen and then a child screen through the first screen's handle. The test checks
 * that the parent's Minecraft screen is kept beneath the child and that Escape on the child
 * returns to it. That Escape also reports the child's closed() once. Tasks registered with every()
 * run on Minecraft ticks for each open screen, even one buried under a child, and stop when their
 * own screen closes.
 */
package org.renvebex.strata.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.screen.ScreenHandle;

/** A screen stacks a child through its handle, closing the child returns to it, and its tasks run on the game's tick. */
class ScreenJobsTest {

    /** Each test starts and ends with no screen shown, so no stack is left for the next. */
    @BeforeEach
    @AfterEach
    void closeScreens() {
        Game.MC.gui.setScreen(null);
    }

    @Test
    void childScreenStacksAndReturnsAndTasksRunOnTicks() {
        final AtomicInteger childRuns = new AtomicInteger();
        final AtomicInteger parentRuns = new AtomicInteger();
        final AtomicInteger closed = new AtomicInteger();
        // The parent's Minecraft screen is kept so the return after Escape can be checked by
        // identity.
        final ScreenHandle parent = Game.open(ui -> ui.label("Parent"));
        final Screen parentScreen = Game.MC.gui.screen();

        // Fully qualified because the imported Minecraft Screen takes the short name; closed()
        // counts how often the child's close is reported.
        final ScreenHandle child = parent.open(new org.renvebex.strata.api.screen.Screen() {
            @Override
            public Component<?> build(final ComponentFactory ui) {
                return ui.label("Child");
            }

            @Override
            public void closed() {
                closed.incrementAndGet();
            }
        });
        assertEquals(List.of("Child"), Game.draw().texts());
        assertTrue(parent.isOpen() && child.isOpen(), "the parent stays open beneath its child");
        // The counts below imply 50 ms per tick: the 50 ms task runs on each of 6 ticks, the 100
        // ms task on 3.
        parent.every(50, parentRuns::incrementAndGet);
        child.every(100, childRuns::incrementAndGet);
        tick(6);
        assertEquals(3, childRuns.get(), "a 100 ms task runs every second tick");
        assertEquals(6, parentRuns.get(), "the buried parent's task runs too");

        Game.key(Game.ESCAPE);
        assertSame(parentScreen, Game.MC.gui.screen(), "closing the child returns to the parent");
        assertEquals(List.of("Parent"), Game.draw().texts());
        assertFalse(child.isOpen());
        assertEquals(1, closed.get());
        // Reset so the next 4 ticks count only runs made after the child closed.
        parentRuns.set(0);
        tick(4);
        assertEquals(3, childRuns.get(), "the closed child's task stopped");
        assertEquals(4, parentRuns.get(), "the parent's task goes on");

        parent.close();
        assertNull(Game.MC.gui.screen());
        tick(2);
        assertEquals(4, parentRuns.get(), "closing stops the parent's task");
    }

    /**
     * Advances the game by the given number of ticks, which drives the every() tasks.
     */
    private static void tick(final int ticks) {
        for (int i = 0; i < ticks; i++) {
            Game.MC.tick();
        }
    }
}

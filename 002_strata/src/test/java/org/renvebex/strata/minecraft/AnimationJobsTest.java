/*
 * Opens a screen through Game holding a progress bar and checks motion across frames drawn in real
 * time. The first test animates the bar's value to 1.0 over 300 with linear easing. It draws every
 * 15 ms for up to two seconds and records the value after each frame. The second gives the bar a
 * themed animation length of 300 and measures the filled width from each frame's pixels. Each test
 * stores its handle, and the @AfterEach hook closes that screen.
 */
package org.renvebex.strata.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.animation.Animation;
import org.renvebex.strata.api.animation.Easing;
import org.renvebex.strata.api.control.attribute.value.Ranged;
import org.renvebex.strata.api.control.display.ProgressBar;
import org.renvebex.strata.api.screen.ScreenHandle;
import org.renvebex.strata.api.theme.ThemeRef;

/**
 * An animation runs over the frames drawn while the platform's clock (the system's monotonic one) moves on,
 * and finishes; so does a motion whose length a theme gives.
 */
class AnimationJobsTest {

    private ScreenHandle handle;

    @AfterEach
    void close() {
        Game.close(this.handle);
    }

    @Test
    void animationRunsOverFramesAndFinishes() throws InterruptedException {
        // One-slot arrays let the screen-building lambda hand back the bar and factory it
        // received, because a lambda cannot assign local variables.
        final ProgressBar[] bar = new ProgressBar[1];
        final ComponentFactory[] factory = new ComponentFactory[1];
        this.handle = Game.open(ui -> {
            factory[0] = ui;
            return bar[0] = ui.progressBar();
        });
        Game.draw();
        final AtomicInteger finished = new AtomicInteger();
        final Animation animation = factory[0].animator()
                .animate(bar[0], Ranged.VALUE, 1.0, 300, Easing.LINEAR)
                .onFinished(finished::incrementAndGet);
        final List<Double> seen = new ArrayList<>();
        // A two-second wall-clock cap stops the loop, so an animation that never finishes fails
        // the asserts below instead of hanging the run.
        final long end = System.nanoTime() + 2_000_000_000L;
        while (animation.isRunning() && System.nanoTime() < end) {
            Thread.sleep(15);
            Game.draw();
            seen.add(bar[0].value());
        }
        assertFalse(animation.isRunning(), "finished once its time ran out");
        assertEquals(1, finished.get());
        assertEquals(1.0, bar[0].value());
        // At least one sample must lie strictly between 0 and 1, and the loop below requires that
        // no sample is lower than the one before it.
        assertTrue(seen.stream().anyMatch(v -> v > 0 && v < 1), "went through the values between: " + seen);
        for (int i = 1; i < seen.size(); i++) {
            assertTrue(seen.get(i) >= seen.get(i - 1), "moves one way: " + seen);
        }
    }

    @Test
    void themedMotionGlidesTheFillOverFrames() throws InterruptedException {
        final ProgressBar[] bar = new ProgressBar[1];
        this.handle = DisplayJobsTest.open(ui -> bar[0] = ui.progressBar(),
                ThemeRef.platform().override(ProgressBar.STYLE_ANIMATION, 300f));
        Game.draw();
        bar[0].setValue(1.0);
        final List<Integer> widths = new ArrayList<>();
        // Runs for up to 200 frames and stops once a frame counts all 100 columns; the isEmpty
        // check lets the first frame run before getLast is read.
        for (int frame = 0; frame < 200 && (widths.isEmpty() || widths.getLast() < 100); frame++) {
            final BufferedImage image = Game.draw().image();
            // Counts, in pixel row 3, how many of columns 0 to 99 hold exactly this ARGB value;
            // the cast narrows the long that count returns.
            widths.add((int) IntStream.range(0, 100).filter(x -> image.getRGB(x, 3) == 0xFF2E7D32).count());
            Thread.sleep(15);
        }
        assertEquals(100, widths.getLast(), "filled at the end: " + widths);
        assertTrue(widths.stream().anyMatch(w -> w > 0 && w < 100), "through widths between: " + widths);
    }
}

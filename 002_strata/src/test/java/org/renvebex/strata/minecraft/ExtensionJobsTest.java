/*
 * Tests the extension API with Swatch, a custom component that measures a fixed size, paints one
 * colour and logs its input. The first test lays it out under a label, reads its pixels at the
 * game's GUI scale, and sends it a click, a key and a character. The second test registers it
 * under an id, creates it by id and by class, then unregisters it and checks that creation fails.
 * Both tests press Escape at the end to leave the screen.
 */
package org.renvebex.strata.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.Strata;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.component.Focusable;
import org.renvebex.strata.api.component.registry.ComponentId;
import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.api.event.input.CharEvent;
import org.renvebex.strata.api.event.input.KeyEvent;
import org.renvebex.strata.api.event.input.PointerButtonEvent;
import org.renvebex.strata.api.extension.CustomComponent;
import org.renvebex.strata.api.extension.MeasureContext;
import org.renvebex.strata.api.extension.Painter;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.input.KeyAction;
import org.renvebex.strata.api.layout.StackPanel;
import org.renvebex.strata.api.screen.ScreenHandle;

/** Custom components through the extension API, and the component registry. */
class ExtensionJobsTest {

    /** A 40 x 30 swatch that paints one colour, and records its clicks, keys and typed characters. */
    static final class Swatch extends CustomComponent<Swatch> implements Focusable<Swatch> {
        /**
         * Opaque red in ARGB.
         */
        static final int RED = 0xFFFF0000;
        /**
         * Holds the input in the order it arrived, as the test expects it.
         */
        final List<String> heard = new ArrayList<>();

        Swatch(final ComponentFactory factory) {
            super(factory);
        }

        @Override
        protected Size measure(final MeasureContext context, final float availableWidth, final float availableHeight) {
            return new Size(40, 30);
        }

        @Override
        protected void paint(final Painter painter, final Rect bounds) {
            painter.fill(bounds, RED);
        }

        @Override
        protected void onClick(final PointerButtonEvent event) {
            this.heard.add("click");
            // Taking focus on click is what lets the later key and character reach this swatch.
            requestFocus();
        }

        @Override
        protected void onKey(final KeyEvent event) {
            // Game.key sends a press and a release, but only the press is logged, so one key gives
            // one entry.
            if (event.action() == KeyAction.PRESS) {
                this.heard.add("key " + event.key());
            }
        }

        @Override
        protected void onChar(final CharEvent event) {
            this.heard.add("char " + Character.toString(event.codePoint()));
        }
    }

    @Test
    void customComponentIsMeasuredPaintedAndTakesInput() {
        final Swatch[] swatch = new Swatch[1];
        Game.open(ui -> ui.stackPanel().add(ui.label("Above")).add(swatch[0] = new Swatch(ui)));
        Game.draw();
        final Rect b = swatch[0].bounds();
        assertEquals(40, b.width());
        assertEquals(30, b.height());
        // The frame's image is in pixels, so the swatch's centre at 20, 15 is scaled. At scale 2,
        // a swatch at 0, 9 is read at pixel 40, 48.
        final int scale = (int) Game.MC.getWindow().getGuiScale();
        assertEquals(Swatch.RED, Game.draw().image().getRGB((int) (b.x() + 20) * scale, (int) (b.y() + 15) * scale));

        Game.click(swatch[0]);
        // The game's key 4 arrives as A, as the logged "key A" shows.
        Game.key(4);
        Game.type("z");
        assertEquals(List.of("click", "key A", "char z"), swatch[0].heard);
        Game.key(Game.ESCAPE);
    }

    @Test
    void registeredComponentIsCreatedByIdAndByClass() {
        final ComponentId id = ComponentId.of("jobs", "swatch");
        final Component<?>[] made = new Component<?>[2];
        // The returned subscription undoes the registration when it is unsubscribed.
        final Subscription registration = Strata.components().register(id, Swatch.class, Swatch::new);
        final ScreenHandle handle = Game.open(ui -> ui.stackPanel().add(made[0] = ui.create(id)).add(made[1] = ui.create(Swatch.class)));
        assertTrue(made[0] instanceof Swatch && made[1] instanceof Swatch, "both ways made a swatch");
        Game.draw();
        // Its height of 30 comes from measure.
        assertEquals(30, made[1].bounds().height(), "the made swatch was laid out");
        assertTrue(handle.factory().create(StackPanel.class) instanceof StackPanel, "a built-in is made by its class");

        registration.unsubscribe();
        assertTrue(handle.factory().tryCreate(id).isEmpty(), "an unregistered id makes nothing");
        // Creating by class throws once the component is no longer registered, whereas tryCreate
        // by id gives an empty result.
        assertThrows(IllegalStateException.class, () -> handle.factory().create(Swatch.class));
        Game.key(Game.ESCAPE);
    }
}

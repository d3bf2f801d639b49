/*
 * Drives drags and file drops through the game screen and checks what a target label receives.
 * open builds the content with the screen's factory, which it keeps in a field so list and target
 * can use it while the content is built. It then draws one frame so bounds exist. list records
 * each row's cell by its text so tests can find where rows are drawn, target accepts its format as
 * a copy and stores each dropped value, and drag plays a press, two moves and a release between
 * two rects.
 */
package org.renvebex.strata.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.ComponentFactory;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.control.collection.ListView;
import org.renvebex.strata.api.control.display.Label;
import org.renvebex.strata.api.event.input.InputEvents;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.screen.ScreenHandle;
import org.renvebex.strata.api.transfer.DataFormat;
import org.renvebex.strata.api.transfer.DropEffect;
import org.renvebex.strata.api.transfer.Transfer;

/** Drag and drop — files dropped on the game window, list rows dragged onto another component and within their list. */
class DragDropJobsTest {

    /**
     * Maps each row's text to its cell; a repeated text would keep only the last cell.
     */
    private final Map<String, Component<?>> cells = new HashMap<>();
    private final List<Object> dropped = new ArrayList<>();
    /**
     * Set by open before the content function runs, which is why list and target work only when
     * called from inside that function.
     */
    private ComponentFactory ui;
    private Label target;
    private ScreenHandle handle;

    @AfterEach
    void close() {
        // There is no null check here, so each test must have opened a screen.
        this.handle.close();
    }

    @Test
    void filesDroppedOnTheGameReachTheComponentUnderThePointer() {
        // The label above keeps the target off the screen's corner, so the drop has to find it by
        // the pointer.
        open(ui -> ui.stackPanel().add(ui.label("Elsewhere")).add(target(DataFormat.FILES)));
        final Rect bounds = this.target.bounds();
        Game.move(bounds.x() + 5, bounds.y() + 5);
        final List<Path> files = List.of(Path.of("saves", "world.zip"), Path.of("saves", "other.zip"));
        // The whole list arrives as one FILES value, so dropped holds one entry: the list itself.
        Game.screen().onFilesDrop(files);
        assertEquals(List.of(files), this.dropped);
    }

    @Test
    void aListRowDraggedOntoAnotherComponentIsDroppedThere() {
        final List<Optional<DropEffect>> done = new ArrayList<>();
        open(ui -> ui.stackPanel()
                .add(list().setItems(List.of("Ash", "Oak")).onEvent(InputEvents.TRANSFER_DONE, e -> done.add(e.effect())))
                .add(target(DataFormat.TEXT)));
        // Only "Oak" is dragged, so its text has no comma.
        drag(this.cells.get("Oak").bounds(), this.target.bounds());
        assertEquals(List.of("Oak"), this.dropped);
        // The COPY that the target accepted on drag-over is the effect the list's TRANSFER_DONE
        // reports.
        assertEquals(List.of(Optional.of(DropEffect.COPY)), done, "the list hears the drop was taken as a copy");
    }

    @Test
    void aListRowDraggedWithinItsListMovesThere() {
        final ListView<String> list = open(ui -> list().setItems(List.of("Ash", "Birch", "Oak")));
        final Rect last = this.cells.get("Oak").bounds();
        // The 2-high strip starts at Oak's y plus the row height minus 2, so drag lets go at its
        // middle, one unit above the bottom of Oak's row. For rows 12 high with Oak at y 24, that
        // is y 35. Dropping there puts Ash after Oak.
        drag(this.cells.get("Ash").bounds(), new Rect(last.x(), last.y() + list.rowHeight() - 2, last.width(), 2));
        assertEquals(List.of("Birch", "Oak", "Ash"), list.items());
    }

    @SuppressWarnings("unchecked")
    private <C extends Component<?>> C open(final Function<ComponentFactory, C> content) {
        final Object[] built = new Object[1];
        this.handle = Game.open(ui -> {
            this.ui = ui;
            // The built component is kept before it is returned, so open can hand it back with its
            // own type.
            return (Component<?>) (built[0] = content.apply(ui));
        });
        Game.draw();
        return (C) built[0];
    }

    /** A list whose rows drag out as their text, remembering each row's cell. */
    private ListView<String> list() {
        return this.ui.<String>listView(item -> {
            final Component<?> cell = this.ui.label(item);
            this.cells.put(item, cell);
            return cell;
        }).setDragTransfer(rows -> Transfer.text(String.join(",", rows)));
    }

    /** A label that takes any drop of {@code format} as a copy and keeps what it receives. */
    private <T> Label target(final DataFormat<T> format) {
        return this.target = this.ui.label("Drop here").setSize(120, 30)
                .onEvent(InputEvents.DRAG_OVER, e -> {
                    // Only a transfer that carries the format is accepted.
                    if (e.transfer().has(format)) {
                        e.accept(DropEffect.COPY);
                    }
                })
                .onEvent(InputEvents.DROP, e -> this.dropped.add(e.transfer().get(format).orElseThrow()));
    }

    /** Presses the left button in the middle of {@code from}, drags to the middle of {@code to} and lets go. */
    private static void drag(final Rect from, final Rect to) {
        final float x = from.x() + from.width() / 2;
        final float y = from.y() + from.height() / 2;
        final float toX = to.x() + to.width() / 2;
        final float toY = to.y() + to.height() / 2;
        Game.move(x, y);
        Game.press(x, y, Game.LEFT, true);
        // An extra move goes halfway before the pointer reaches the target, for example to 30, 20
        // between 10, 10 and 50, 30.
        Game.move((x + toX) / 2, (y + toY) / 2);
        Game.move(toX, toY);
        Game.press(toX, toY, Game.LEFT, false);
    }
}

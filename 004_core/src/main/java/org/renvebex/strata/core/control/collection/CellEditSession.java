package org.renvebex.strata.core.control.collection;

import java.util.List;
import java.util.function.Consumer;

import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.control.attribute.item.CellEditor;
import org.renvebex.strata.api.input.Modifiers;
import org.renvebex.strata.core.node.ComponentFactoryImpl;
import org.renvebex.strata.core.node.Node;
import org.renvebex.strata.core.node.Root;

/**
 * A one-cell inline editor. A generation token guards against commits or cancels coming from an earlier edit, and ending the edit runs
 * the restore callback and moves focus back to the owner when the editor held it.
 */
final class CellEditSession {
    private final ComponentFactoryImpl ui;
    private boolean active;
    private int generation;
    private Node editor;
    private Runnable restore;
    private Runnable refocus;

    CellEditSession(final ComponentFactoryImpl ui) {
        this.ui = ui;
    }

    boolean isEditing() {
        return active;
    }

    /**
     * Cancels any previous session and starts editing {@code item} with {@code editor}.
     *
     * @param restore  runs when the session ends, before focus is restored
     * @param refocus  moves focus back to the owner when the editor held it
     * @return the editor component
     */
    <T> Component<?> begin(final CellEditor<? super T> editor, final T item, final Consumer<? super T> committed, final Runnable restore,
                           final Runnable refocus) {
        // Only one editor is live; a running edit is cancelled, running its restore callback.
        cancel();
        // Each edit gets a fresh token; callbacks captured by an earlier editor see a different
        // generation and do nothing.
        final int edit = ++generation;
        final var commit = (Consumer<T>) value -> {
            if (active && generation == edit) {
                // The session ends before the committed value is delivered, so the callback sees
                // the session as not editing and may begin a new one.
                end();
                committed.accept(value);
            }
        };
        final var cancel = (Runnable) () -> {
            if (active && generation == edit) {
                end();
            }
        };
        final var typed = (CellEditor<T>) editor;
        final var component = typed.edit(ui, item, commit, cancel);
        this.editor = ui.nodeOf(component);
        this.restore = restore;
        this.refocus = refocus;
        this.active = true;
        return component;
    }

    /**
     * Focuses the first node in the editor's tab order, or the editor itself when there is none, then replays {@code codePoint} with
     * {@code modifiers} when it is not negative.
     */
    void focus(final int codePoint, final Modifiers modifiers) {
        final var root = ui.root();
        if (!active || root == null) {
            return;
        }
        final var order = root.tabOrderWithin(editor);
        // Stops without replaying the typed character when focus cannot be taken, so the key never
        // lands elsewhere.
        if (order.isEmpty() ? !editor.requestFocus() : !order.getFirst().requestFocus()) {
            return;
        }
        // A negative code point means just focus, with no character to replay.
        if (codePoint >= 0) {
            root.charTyped(codePoint, modifiers);
        }
    }

    /**
     * Ends the session without committing.
     */
    void cancel() {
        if (active) {
            end();
        }
    }

    private void end() {
        final var root = ui.root();
        var inside = false;
        // Checked before clearing state, since restoring may remove the editor and move focus.
        for (var node = root == null ? null : root.focused(); node != null; node = node.parentNode()) {
            if (node == editor) {
                inside = true;
                break;
            }
        }
        final var restore = this.restore;
        final var refocus = this.refocus;
        // Fields are cleared before the callbacks run so a callback that begins a new edit is not
        // overwritten.
        active = false;
        editor = null;
        this.restore = null;
        this.refocus = null;
        restore.run();
        // Focus goes back to the owner only if it was within the editor, so focus the user moved
        // elsewhere stays there.
        if (inside) {
            refocus.run();
        }
    }
}

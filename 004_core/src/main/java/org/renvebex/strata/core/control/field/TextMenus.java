package org.renvebex.strata.core.control.field;

import java.util.function.BooleanSupplier;

import org.renvebex.strata.api.command.Command;
import org.renvebex.strata.api.control.menu.Menu;
import org.renvebex.strata.api.control.menu.MenuEntry;
import org.renvebex.strata.api.input.Key;
import org.renvebex.strata.api.input.KeyStroke;
import org.renvebex.strata.api.input.Modifier;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.core.node.ComponentFactoryImpl;

// The context menu shared by text fields, bound to their editor, with translated entry names.
final class TextMenus {

    private TextMenus() {
    }

    // Builds the menu; each entry runs its action and then settle.
    static Menu create(ComponentFactoryImpl ui, TextEditor editor, Runnable settle, BooleanSupplier canUndo, BooleanSupplier canRedo) {
        final Menu menu = ui.menu();

        // The selection a menu was opened against is put back when an entry is chosen.
        final int[] saved = new int[2];
        menu.onEvent(Menu.OPENED, event -> {
            saved[0] = editor.anchor();
            saved[1] = editor.caret();
        });
        // select snaps both ends, reports a move and clears the up/down column.
        menu.onEvent(Menu.CHOSEN, event -> editor.select(saved[0], saved[1]));

        // Without undo and redo, the menu offers no undo, redo, cut or copy.
        if (canUndo != null && canRedo != null) {
            menu.addItem(ui.menuItem().setCommand(item("undo", KeyStroke.shortcut(Key.Z), canUndo, settle, editor::undoEdit)));
            menu.addItem(ui.menuItem().setCommand(item("redo", KeyStroke.shortcut(Key.Y), canRedo, settle, editor::redoEdit)));
            menu.addSeparator();
            menu.addItem(ui.menuItem().setCommand(item("cut", KeyStroke.shortcut(Key.X), editor::canCut, settle, editor::cutSelection)));
            menu.addItem(ui.menuItem().setCommand(item("copy", KeyStroke.shortcut(Key.C), editor::canCopy, settle, editor::copySelection)));
        }

        menu.addItem(ui.menuItem().setCommand(item("paste", KeyStroke.shortcut(Key.V), editor::canPaste, settle, editor::pasteOverSelection)));
        menu.addItem(ui.menuItem().setCommand(item("delete", KeyStroke.of(Key.DELETE), editor::canDelete, settle, editor::deleteSelected)));
        menu.addSeparator();
        menu.addItem(ui.menuItem().setCommand(item("select_all", KeyStroke.shortcut(Key.A), editor::canSelectAll, settle, editor::selectEverything)));

        return menu;
    }

    // An entry's command: its translated name, the keystroke it shows, when it is enabled, and
    // its action followed by settle.
    private static Command.Action item(String name, KeyStroke stroke, BooleanSupplier enabled, Runnable settle, Runnable act) {
        // settle runs after every action, so each menu edit is reported to the host once, whether
        // or not it changed anything.
        return Command.of(Text.translatable("strata.edit." + name), () -> {
            act.run();
            settle.run();
        }).withShortcut(stroke).withEnabled(enabled::getAsBoolean);
    }
}

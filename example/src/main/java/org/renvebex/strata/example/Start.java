package org.renvebex.strata.example;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.neoforged.fml.ModList;
import org.renvebex.strata.api.Strata;
import org.renvebex.strata.api.control.button.Button;
import org.renvebex.strata.api.control.attribute.text.TextInput;
import org.renvebex.strata.api.control.field.TextBox;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.neoforge.StrataNeoForge;

/**
 * Plays the host's part and no more: starts the game client (the stand-in from stubs/), loads the strata mod as
 * the loader would, opens a Strata screen, draws a frame into a PNG, and passes a few mouse and key events to the
 * open screen, printing what happened.
 */
public final class Start {

    private Start() {
    }

    public static void main(final String[] args) throws IOException {
        final Minecraft game = Minecraft.create(new File("run"));
        ModList.get().setLoaded(List.of("strata"));
        new StrataNeoForge();
        System.out.println("Loaded mod strata");

        final Button[] button = new Button[1];
        final TextBox[] name = new TextBox[1];
        Strata.screens().open(ui -> {
            button[0] = ui.button("Greet").onEvent(Button.PRESSED,
                    e -> System.out.println("Clicked Greet: hello, " + name[0].text()));
            name[0] = ui.textBox().onEvent(TextInput.EDITED, e -> System.out.println("Typed: " + name[0].text()));
            return ui.stackPanel().setSpacing(4).add(ui.label("What is your name?")).add(name[0]).add(button[0])
                    .setMargin(20);
        });
        game.tick();
        System.out.println("Opened a Strata screen: " + game.gui.screen().getClass().getSimpleName());

        final Path frame = Path.of("run", "frame.png");
        final GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(game);
        game.gui.screen().extractRenderState(graphics, 0, 0, 0.0f);
        graphics.save(frame);
        System.out.println("Drew " + frame.toAbsolutePath() + ": " + graphics.texts());

        click(game, name[0].bounds());
        "Steve".codePoints().forEach(c -> game.keyboardHandler.charTyped(new CharacterEvent(c)));
        click(game, button[0].bounds());
        game.keyboardHandler.keyPress(new KeyEvent(KeyEvent.ESCAPE, 0));
        game.tick();
        System.out.println("Escape pressed; screen now " + game.gui.screen());
    }

    private static void click(final Minecraft game, final Rect bounds) {
        final double x = bounds.x() + bounds.width() / 2;
        final double y = bounds.y() + bounds.height() / 2;
        game.gui.screen().mouseMoved(x, y);
        game.gui.screen().mouseClicked(new MouseButtonEvent(x, y, 1, 0), false);
        game.gui.screen().mouseReleased(new MouseButtonEvent(x, y, 1, 0));
        game.tick();
    }
}

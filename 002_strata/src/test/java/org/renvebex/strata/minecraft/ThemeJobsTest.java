/*
 * Reads drawn pixel colours to check which paint a theme gives. The bundled vanilla theme should
 * draw the game's button sprite. Themes and vanilla overrides loaded from a resource pack should
 * follow reloads on screens already open. Code overrides on the platform and vanilla themes, and
 * an override on a theme reference, should also show. Each test opens a component into shown and
 * samples it through at().
 */
package org.renvebex.strata.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.packs.resources.ReloadableResourceManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renvebex.strata.api.Strata;
import org.renvebex.strata.api.component.Component;
import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.api.geometry.Rect;
import org.renvebex.strata.api.screen.ScreenHandle;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.SpriteId;
import org.renvebex.strata.api.theme.ThemeId;
import org.renvebex.strata.api.theme.ThemeOverrides;
import org.renvebex.strata.api.theme.ThemeRef;
import org.renvebex.strata.api.theme.Themes;

/** The bundled vanilla theme, themes from resource packs, and overrides in code and on a theme reference. */
class ThemeJobsTest {

    /**
     * Separator colour seen when neither a pack nor an override changes it.
     */
    private static final int FLAT_SEPARATOR = 0xFF3C3F44;

    private ScreenHandle handle;
    /**
     * The component at() samples, set inside the builder lambdas.
     */
    private Component<?> shown;

    @AfterEach
    void close() {
        Game.close(this.handle);
    }

    @Test
    void bundledVanillaThemeDrawsTheGameSprites() {
        final Paint[] paint = new Paint[1];
        this.handle = Game.open(ui -> {
            paint[0] = ui.theme().paint("button.normal").orElseThrow();
            return this.shown = ui.button("Play");
        });
        assertEquals(Paint.sprite(SpriteId.of("minecraft", "widget/button")), paint[0], "button.normal of vanilla.json");
        // at(3) samples inside the button; neither the flat colour nor black means the sprite was
        // drawn.
        final int drawn = at(3);
        assertNotEquals(0xFF3C3F44, drawn, "not the flat parent's button");
        assertNotEquals(0xFF000000, drawn, "the sprite is drawn");
    }

    @Test
    void resourcePackThemesFollowReloads(@TempDir final Path pack) throws IOException {
        // The pack holds its own theme, inheriting from minecraft:vanilla, and a vanilla.json that
        // shadows the bundled separator.
        final Path own = pack.resolve("assets/jobse/strata/themes/dark.json");
        final Path vanilla = pack.resolve("assets/minecraft/strata/themes/vanilla.json");
        Files.createDirectories(own.getParent());
        Files.createDirectories(vanilla.getParent());
        Files.writeString(own, "{\"parent\": \"minecraft:vanilla\", \"paints\": {\"separator\": \"#FF112233\"}}");
        Files.writeString(vanilla, "{\"paints\": {\"separator\": \"#FF445566\"}}");
        final ReloadableResourceManager resources = (ReloadableResourceManager) Game.MC.getResourceManager();
        // Reloading after adding the pack makes both files visible to theme lookup.
        resources.addPack(pack);
        try {
            resources.reload();
            assertEquals(0xFF112233, separator(ThemeRef.of(ThemeId.of("jobse", "dark"))), "the pack's own theme");
            // With its own separator gone, dark inherits 0xFF445566 from the pack's vanilla; the
            // screen opened above redraws without reopening.
            Files.writeString(own, "{\"parent\": \"minecraft:vanilla\"}");
            resources.reload();
            assertEquals(0xFF445566, at(0), "the open screen takes the reloaded files, the pack's vanilla below");
        } finally {
            // Deleting the pack's vanilla and reloading brings the bundled one back, so the still
            // open dark theme shows the flat colour.
            Files.delete(vanilla);
            resources.reload();
        }
        assertEquals(FLAT_SEPARATOR, at(0));
    }

    @Test
    void codeOverridesApplyToOpenScreensUntilUnsubscribed() {
        assertEquals(FLAT_SEPARATOR, separator(ThemeRef.platform()), "the flat parent's colour");
        // With both overrides active the open platform screen shows the platform's green; after
        // that is dropped it shows the vanilla red, then the flat colour.
        final Subscription platform = Strata.themes().override(Themes.PLATFORM,
                ThemeOverrides.of().with("separator", Paint.solid(0xFF00AA00)));
        final Subscription vanilla = Strata.themes().override(MinecraftThemeSource.VANILLA,
                ThemeOverrides.of().with("separator", Paint.solid(0xFFAA0000)));
        try {
            assertEquals(0xFF00AA00, at(0), "the platform's override goes above the vanilla theme's");
            platform.unsubscribe();
            assertEquals(0xFFAA0000, at(0), "the vanilla theme's override");
            vanilla.unsubscribe();
            assertEquals(FLAT_SEPARATOR, at(0), "unsubscribed, the flat parent's colour is back");
        } finally {
            platform.unsubscribe();
            vanilla.unsubscribe();
        }
        // Closes the screen before separator() opens another one into handle.
        this.handle.close();
        assertEquals(0xFF0000AA, separator(ThemeRef.platform().override("separator", Paint.solid(0xFF0000AA))),
                "a reference's own override");
    }

    /** Opens a separator in the theme and reads its colour. */
    private int separator(final ThemeRef theme) {
        // Reassigns handle, so the previous screen must be closed before a second call.
        this.handle = DisplayJobsTest.open(ui -> this.shown = ui.separator().setWidth(40), theme);
        return at(0);
    }

    /** The colour drawn inside the shown component, this far from its top left corner. */
    private int at(final int inset) {
        final var frame = Game.draw();
        final Rect bounds = this.shown.bounds();
        // Samples 2 + inset pixels across and inset pixels down from the top left corner.
        return frame.image().getRGB((int) bounds.x() + 2 + inset, (int) bounds.y() + inset);
    }
}

/*
 * Resolves themes from one in-memory source and a fresh ThemeRegistryImpl, and checks the order in
 * which layers stack. From the bottom up, they are the document's parent, the document, overrides
 * registered for the id in registration order, platform overrides when the platform reference is
 * used, and the reference's own overrides. It also checks how full text styles and patches
 * combine, that each subscription removes only its own entry, and that definitions inherit, refuse
 * clashes and report cycles.
 */
package org.renvebex.strata.core.theme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.text.TextStylePatch;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.api.theme.ThemeException;
import org.renvebex.strata.api.theme.ThemeId;
import org.renvebex.strata.api.theme.ThemeOverrides;
import org.renvebex.strata.api.theme.ThemeRef;
import org.renvebex.strata.api.theme.Themes;
import org.renvebex.strata.spi.ThemeDocument;
import org.renvebex.strata.spi.ThemeSource;

/** The rules by which code overrides, definitions and a reference's own keys layer onto a theme. */
class ThemeOverridesTest {

    private static final ThemeId GAME = ThemeId.of("game", "look");
    private static final Paint RED = Paint.solid(0xFFFF0000);
    private static final Paint GREEN = Paint.solid(0xFF00FF00);
    private static final Paint BLUE = Paint.solid(0xFF0000FF);

    /**
     * JUnit builds a new test instance for each test, so each test starts with an empty registry.
     */
    private final ThemeRegistryImpl registry = new ThemeRegistryImpl();

    /** A source whose default theme is {@link #GAME}, one file on the flat theme. */
    private final ThemeSource source = new ThemeSource() {
        @Override
        public Optional<Theme> base(final ThemeId id) {
            // No id gets a ready-made theme, so a theme can come only from a document or a
            // definition.
            return Optional.empty();
        }

        @Override
        public List<ThemeDocument> documents(final ThemeId id) {
            // Only GAME has a document: it names strata:flat as its parent and sets one paint,
            // "file".
            return id.equals(GAME) ? List.of(new ThemeDocument("look.json",
                    "{\"parent\": \"strata:flat\", \"paints\": {\"file\": \"#FF000000\"}}")) : List.of();
        }

        @Override
        public ThemeId defaultTheme() {
            // The platform reference resolves to GAME.
            return GAME;
        }

        @Override
        public long version() {
            return 0;
        }
    };

    private Theme resolve(final ThemeRef ref) {
        // A new resolver is made for each call, so it sees the registry as it stands at that
        // moment.
        return new ThemeResolver(this.source, this.registry).resolve(ref);
    }

    private static ThemeOverrides paint(final String key, final Paint paint) {
        return ThemeOverrides.of().with(key, paint);
    }

    @Test
    void layersGoFileThenOverridesOldestFirstThenPlatformThenReference() {
        this.registry.override(GAME, paint("file", RED).with("code", RED));
        this.registry.override(GAME, paint("code", GREEN));
        this.registry.override(Themes.PLATFORM, paint("platform", BLUE));
        this.registry.override(GAME, paint("platform", RED));

        // For "code" the layers are RED, then GREEN, then the reference's BLUE. For "platform",
        // GAME's RED, registered later, still sits below PLATFORM's BLUE.
        final Theme theme = resolve(ThemeRef.platform().override("ref", GREEN).override("code", BLUE));
        assertEquals(RED, theme.paint("file").orElseThrow(), "an override beats the file");
        assertEquals(Optional.of(ThemeResolver.CODE_LAYER), theme.layer("file"));
        assertEquals(BLUE, theme.paint("code").orElseThrow(), "the reference beats every registered override");
        assertEquals(Optional.of(ThemeResolver.REF_LAYER), theme.layer("code"));
        assertEquals(BLUE, theme.paint("platform").orElseThrow(), "the platform's overrides go above its theme's");
        assertEquals(Themes.flat().paint("separator"), theme.paint("separator"), "the file's parent below all");

        // By id, the GAME overrides apply in order, so GREEN wins "code", and PLATFORM's overrides
        // are not applied.
        assertEquals(GREEN, resolve(ThemeRef.of(GAME)).paint("code").orElseThrow(), "the later override wins");
        assertEquals(RED, resolve(ThemeRef.of(GAME)).paint("platform").orElseThrow(), "no platform overrides by id");
    }

    @Test
    void fullStylesReplaceAndPatchesMergeOntoWhatIsBelow() {
        final TextStyle flat = Themes.flat().textStyle("label.text").orElseThrow();
        this.registry.override(GAME, ThemeOverrides.of().with("label.text", TextStylePatch.of().bold(true)));
        final ThemeRef ref = ThemeRef.of(GAME)
                .override("label.text", TextStylePatch.of().size(18))
                .override("label.text", TextStylePatch.of().size(12).italic(true));
        // The flat style gets bold from the registry, then size 18 and then size 12 with italic
        // from the reference, so the size ends at 12.
        assertEquals(flat.withBold(true).withItalic(true).withSize(12), resolve(ref).textStyle("label.text").orElseThrow(),
                "patches compose, the later one winning a shared field");

        // Within one ThemeOverrides, the full style replaces what was below and the patch lands on
        // top, even though the patch was added first.
        final ThemeOverrides replaced = ThemeOverrides.of().with("label.text", TextStylePatch.of().underline(true))
                .with("label.text", TextStyle.DEFAULT.withColor(0xFF123456));
        assertEquals(TextStyle.DEFAULT.withColor(0xFF123456).withUnderline(true),
                resolve(ThemeRef.of(GAME).override(replaced)).textStyle("label.text").orElseThrow(),
                "a full style drops what was below, and a patch in the same overrides goes on top of it");

        // Merging two overrides lets the later paint win "a" and combines the two label patches.
        final ThemeOverrides merged = paint("a", RED).with("label.text", TextStylePatch.of().bold(true))
                .with(paint("a", GREEN).with("label.text", TextStylePatch.of().shadow(true)));
        assertEquals(GREEN, merged.paints().get("a"));
        assertEquals(TextStylePatch.of().bold(true).shadow(true), merged.textPatches().get("label.text"));
        // A NaN float value is refused.
        assertThrows(IllegalArgumentException.class, () -> ThemeOverrides.of().with("gap", Float.NaN));
    }

    @Test
    void unsubscribingRemovesOnlyItsOwnEntryOnce() {
        // The same object is registered twice, and each subscription tracks its own entry.
        final ThemeOverrides same = paint("code", GREEN);
        final Subscription first = this.registry.override(GAME, same);
        final Subscription second = this.registry.override(GAME, same);
        this.registry.override(GAME, paint("code", RED));
        final Subscription last = this.registry.override(GAME, paint("code", BLUE));

        last.unsubscribe();
        // With BLUE gone, the RED registered before it shows.
        assertEquals(RED, resolve(ThemeRef.of(GAME)).paint("code").orElseThrow(), "the one below shows again");
        final long version = this.registry.version();
        last.unsubscribe();
        assertEquals(version, this.registry.version(), "a second unsubscribe changes nothing");
        first.unsubscribe();
        // One copy of the twin and the RED entry remain.
        assertEquals(List.of(same, paint("code", RED)), this.registry.overrides(GAME), "its equal twin stays");
        second.unsubscribe();
        assertEquals(1, this.registry.overrides(GAME).size());
    }

    @Test
    void definitionsBuildOnTheirParentAndRefuseClashes() {
        final ThemeId dark = ThemeId.of("mod", "dark");
        // dark builds on GAME and adds its own "dark" paint.
        final Subscription defined = this.registry.define(dark, GAME, paint("dark", RED));
        this.registry.override(dark, paint("dark", GREEN));
        final Theme theme = resolve(ThemeRef.of(dark));
        assertEquals(GREEN, theme.paint("dark").orElseThrow(), "overrides go above the definition");
        // "file" comes from GAME's document, two levels below.
        assertEquals(new Paint.Solid(0xFF000000), theme.paint("file").orElseThrow(), "the parent's keys below");

        // An id that is already defined, the flat theme and the platform id cannot be defined.
        assertThrows(ThemeException.class, () -> this.registry.define(dark, Themes.FLAT, ThemeOverrides.of()));
        assertThrows(ThemeException.class, () -> this.registry.define(Themes.FLAT, GAME, ThemeOverrides.of()));
        assertThrows(ThemeException.class, () -> this.registry.define(Themes.PLATFORM, GAME, ThemeOverrides.of()));
        defined.unsubscribe();
        final Subscription again = this.registry.define(dark, Themes.FLAT, paint("dark", BLUE));
        // The new definition sits on the flat theme, which has no "file" paint.
        assertEquals(Optional.empty(), resolve(ThemeRef.of(dark)).paint("file"), "once unsubscribed, defined anew");
        again.unsubscribe();
        // With its definition gone and no document in the source, dark cannot be resolved.
        assertThrows(ThemeException.class, () -> resolve(ThemeRef.of(dark)), "no definition, no file: unknown");

        this.registry.define(ThemeId.of("mod", "a"), ThemeId.of("mod", "b"), ThemeOverrides.of());
        this.registry.define(ThemeId.of("mod", "b"), ThemeId.of("mod", "a"), ThemeOverrides.of());
        final ThemeException cycle = assertThrows(ThemeException.class, () -> resolve(ThemeRef.of(ThemeId.of("mod", "a"))));
        // The message spells out the loop from the id asked for, back to that id.
        assertTrue(cycle.getMessage().contains("mod:a -> mod:b -> mod:a"), cycle.getMessage());
    }
}

/*
 * Checks that ThemeResolver builds a Theme from JSON documents supplied by an anonymous
 * ThemeSource with one base document and any number of pack documents. The first test reads every
 * value form from nested objects and arrays and shows a pack value overriding the base. The second
 * shows that malformed base text raises ThemeException, while a malformed pack is passed over.
 */
package org.renvebex.strata.core.theme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.api.theme.ThemeException;
import org.renvebex.strata.api.theme.ThemeId;
import org.renvebex.strata.api.theme.ThemeRef;
import org.renvebex.strata.spi.ThemeDocument;
import org.renvebex.strata.spi.ThemeSource;

class ThemeResolverTest {

    private static final ThemeId ID = ThemeId.parse("test:sample");

    /**
     * Resolves the fixed id against a source built from these strings: base() offers no ready
     * Theme, bases() wraps the base text as "base.json", documents() wraps each file as
     * "pack.json" and version() stays 0. With no files, the pack list is empty.
     */
    private static Theme resolve(final String base, final String... files) {
        final ThemeSource source = new ThemeSource() {
            @Override
            public Optional<Theme> base(final ThemeId id) {
                return Optional.empty();
            }

            @Override
            public List<ThemeDocument> bases(final ThemeId id) {
                return List.of(new ThemeDocument("base.json", base));
            }

            @Override
            public List<ThemeDocument> documents(final ThemeId id) {
                // Every pack gets the same document name, so tests can't tell packs apart by name.
                return java.util.Arrays.stream(files).map(f -> new ThemeDocument("pack.json", f)).toList();
            }

            @Override
            public long version() {
                return 0L;
            }
        };
        return new ThemeResolver(source).resolve(ThemeRef.of(ID));
    }

    @Test
    void readsValuesNestedObjectsAndArrays() {
        // The base covers each value form: hex colours, a gradient array, "none", four-number
        // insets in integer, decimal and exponent notation, single-number insets, a negative
        // metric, a boolean, a "250ms" duration and a text style with a null member.
        final Theme theme = resolve("""
            { "paints": { "button": "#336699", "panel": { "gradient": ["#000000", "#80FFFFFF"] },
                          "empty": "none" },
              "insets": { "button": [1, 2.5, 3, 4e0], "field": 2 },
              "metrics": { "gap": -1.5, "animate": true, "fade": "250ms" },
              "text": { "label": { "bold": true, "font": null, "italic": false } } }
            """,
            "{ \"paints\": { \"button\": \"#FF0000\" } }");

        // The base says "#336699" and the pack says "#FF0000", so the expected 0xFFFF0000 is the
        // pack's colour with full alpha added.
        assertEquals(new Paint.Solid(0xFFFF0000), theme.paint("button").orElseThrow(), "a pack file layers on top");
        assertEquals(new Paint.Gradient(0xFF000000, 0x80FFFFFF), theme.paint("panel").orElseThrow());
        assertEquals(Paint.NONE, theme.paint("empty").orElseThrow());
        assertEquals(new Insets(1, 2.5f, 3, 4), theme.insets("button").orElseThrow());
        assertEquals(Insets.of(2), theme.insets("field").orElseThrow());
        assertEquals(-1.5f, theme.metricOr("gap", 0));
        assertTrue(theme.flagOr("animate", false));
        assertEquals(250, theme.millisOr("fade", 0));
        assertTrue(theme.textStyle("label").orElseThrow().bold());
    }

    @Test
    void refusesMalformedDocuments() {
        // Each string breaks one rule: an unclosed object, a trailing comma, text after the
        // document, a leading zero, the unknown escape \q, and the unknown top-level section
        // "colour".
        for (final String bad : List.of("{ \"paints\": { \"button\": \"#336699\" ", "{ \"paints\": [1,] }",
                "{ \"paints\": {} } trailing", "{ \"metrics\": { \"gap\": 01 } }", "{ \"paints\": { \"a\": \"\\q\" } }",
                "{ \"colour\": {} }")) {
            // Each bad string is given as the base with no packs, and the string is the failure
            // message, so a failing case names itself.
            assertThrows(ThemeException.class, () -> resolve(bad), bad);
        }
        // A broken pack file is skipped; the base still resolves.
        assertEquals(new Paint.Solid(0xFF336699),
            resolve("{ \"paints\": { \"button\": \"#336699\" } }", "{ oops").paint("button").orElseThrow());
    }
}

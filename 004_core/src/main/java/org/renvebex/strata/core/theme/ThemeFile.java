/*
 * Reads a theme document's JSON text into a record that holds an optional parent id and four keyed
 * maps: paints, text-style patches, insets and metrics. parse checks the top-level keys and then
 * hands each section entry to a converter for its kind. Those converters use small type-checking
 * helpers (object, list, string, number, flag), which throw IllegalArgumentException with a dotted
 * path such as paints.button.tint. parse catches these and rethrows a single ThemeException naming
 * the document's origin, so one bad value rejects the whole file. Each object is checked against a
 * fixed key set, so an unknown key is an error rather than being ignored.
 */
package org.renvebex.strata.core.theme;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.geometry.Size;
import org.renvebex.strata.api.text.FontId;
import org.renvebex.strata.api.text.TextStylePatch;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.SpriteId;
import org.renvebex.strata.api.theme.ThemeException;
import org.renvebex.strata.api.theme.ThemeId;
import org.renvebex.strata.spi.ThemeDocument;

/**
 * A parsed theme file.
 *
 * @param layer the layer name
 * @param parent the parent theme;
 *        this theme's keys apply on top of the parent's
 * @param paints the paint keys
 * @param text the text keys
 * @param insets the insets keys
 * @param metrics the metric keys
 */
record ThemeFile(
    String layer,
    Optional<ThemeId> parent,
    Map<String, Paint> paints,
    Map<String, TextStylePatch> text,
    Map<String, Insets> insets,
    Map<String, Float> metrics
) {

    /**
     * Keys allowed at the top level. A misspelt section such as "paint" fails the whole file
     * instead of being silently dropped.
     */
    private static final Set<String> TOP_KEYS = Set.of("parent", "paints", "text", "insets", "metrics");

    /**
     * Each paint key set lists what one paint form may contain. paint picks the form by which
     * marker key is present, then checks the whole map against that form's set.
     */
    private static final Set<String> SPRITE_KEYS = Set.of("sprite", "tint");

    /**
     * Here "tiled" is a boolean flag, while in TILED_KEYS it holds a sprite id. paint therefore
     * tests nine_slice before tiled, so a nine-slice map that sets tiled is not read as a tiled
     * paint.
     */
    private static final Set<String> NINE_SLICE_KEYS = Set.of("nine_slice", "border", "tint", "size", "tiled");

    private static final Set<String> TILED_KEYS = Set.of("tiled", "size", "tint");

    private static final Set<String> GRADIENT_KEYS = Set.of("gradient");

    private static final Set<String> COLOR_KEYS = Set.of("color", "radius");

    private static final Set<String> BACKDROP_KEYS = Set.of("backdrop", "tint", "radius");

    /**
     * A non-negative decimal followed by ms or s, with no sign, space or exponent. metric needs
     * the whole string to match, so "500 ms" and "-1s" are both refused.
     */
    private static final Pattern DURATION = Pattern.compile("([0-9]+(?:\\.[0-9]+)?)(ms|s)");

    /**
     * Fields a text entry may patch. A field left out is not touched when the resolver applies the
     * patch onto the style it already holds.
     */
    private static final Set<String> TEXT_KEYS = Set.of(
        "color", "bold", "italic", "underline", "strikethrough", "shadow", "monospace", "font", "size"
    );

    /**
     * Parses one theme file.
     *
     * @param document the document
     * @return the parsed file
     * @throws ThemeException if it is malformed
     */
    @SuppressWarnings("unchecked")
    static ThemeFile parse(ThemeDocument document) {
        // The try spans every step, so an IllegalArgumentException from any call inside it is
        // reported once, prefixed with the document's origin.
        try {
            // The root must be an object that uses only the top-level keys, and this is checked
            // before any section is read.
            final var root = object(Json.parse(document.content()), "the file");
            checkKeys(root, TOP_KEYS, "the file");

            // A missing parent gives an empty Optional. A present one is parsed as an id here, so
            // a malformed id fails this file.
            final Optional<ThemeId> parent = root.containsKey("parent")
                ? Optional.of(ThemeId.parse(string(root.get("parent"), "parent")))
                : Optional.empty();

            // Insertion-ordered, so each map iterates in the order the parsed object yielded its
            // entries.
            final Map<String, Paint> paints = new LinkedHashMap<>();
            if (root.containsKey("paints")) {
                for (final var entry : object(root.get("paints"), "paints").entrySet()) {
                    // The entry's path, e.g. paints.button, is passed down so that nested errors
                    // read paints.button.tint and so on.
                    paints.put(entry.getKey(), paint(entry.getValue(), "paints." + entry.getKey()));
                }
            }

            final Map<String, TextStylePatch> text = new LinkedHashMap<>();
            if (root.containsKey("text")) {
                for (final var entry : object(root.get("text"), "text").entrySet()) {
                    text.put(entry.getKey(), textPatch(entry.getValue(), "text." + entry.getKey()));
                }
            }

            final Map<String, Insets> insets = new LinkedHashMap<>();
            if (root.containsKey("insets")) {
                for (final var entry : object(root.get("insets"), "insets").entrySet()) {
                    insets.put(entry.getKey(), insets(entry.getValue(), "insets." + entry.getKey()));
                }
            }

            final Map<String, Float> metrics = new LinkedHashMap<>();
            if (root.containsKey("metrics")) {
                for (final var entry : object(root.get("metrics"), "metrics").entrySet()) {
                    metrics.put(entry.getKey(), metric(entry.getValue(), "metrics." + entry.getKey()));
                }
            }

            // The layer comes from the document passed in, not from anything in the JSON.
            return new ThemeFile(document.layer(), parent, paints, text, insets, metrics);
        } catch (final IllegalArgumentException e) {
            throw new ThemeException("Theme file " + document.origin() + " is invalid: " + e.getMessage());
        }
    }

    /**
     * A bare string is either "none" or a colour. An object is classified by the first marker key
     * found, in the order sprite, nine_slice, tiled, backdrop, color, gradient, and must then hold
     * only that form's keys. For example, {"sprite": ..., "color": ...} takes the sprite branch
     * and then fails checkKeys on color.
     */
    private static Paint paint(Object value, String where) {
        if (value instanceof String text) {
            return "none".equals(text) ? Paint.NONE : Paint.solid(color(text, where));
        }

        final var map = object(value, where);
        if (map.containsKey("sprite")) {
            checkKeys(map, SPRITE_KEYS, where);
            return new Paint.Sprite(
                SpriteId.parse(string(map.get("sprite"), where + ".sprite")),
                tint(map, where)
            );
        }

        if (map.containsKey("nine_slice")) {
            checkKeys(map, NINE_SLICE_KEYS, where);
            if (!map.containsKey("border")) {
                throw new IllegalArgumentException(where + " needs a border");
            }
            // flag returns null when tiled is absent, and Boolean.TRUE.equals maps that null to
            // false. size is optional unless tiled is true, in which case it is required.
            final var tiled = Boolean.TRUE.equals(flag(map, "tiled", where));
            final var size = map.containsKey("size") ? size(map.get("size"), where + ".size") : null;
            if (tiled && size == null) {
                throw new IllegalArgumentException(where + " is tiled and needs a size");
            }
            return new Paint.NineSlice(
                SpriteId.parse(string(map.get("nine_slice"), where + ".nine_slice")),
                insets(map.get("border"), where + ".border"),
                tint(map, where),
                size,
                tiled
            );
        }

        // Reached only when nine_slice is absent, so here tiled holds the sprite id, and size is
        // mandatory.
        if (map.containsKey("tiled")) {
            checkKeys(map, TILED_KEYS, where);
            if (!map.containsKey("size")) {
                throw new IllegalArgumentException(where + " needs a size");
            }
            return new Paint.Tiled(
                SpriteId.parse(string(map.get("tiled"), where + ".tiled")),
                size(map.get("size"), where + ".size"),
                tint(map, where)
            );
        }

        if (map.containsKey("backdrop")) {
            checkKeys(map, BACKDROP_KEYS, where);
            // The backdrop value is the blur amount. radius defaults to 0, and both must be zero
            // or more.
            final var blur = number(map.get("backdrop"), where + ".backdrop");
            final var radius = map.containsKey("radius") ? number(map.get("radius"), where + ".radius") : 0f;
            if (blur < 0 || radius < 0) {
                throw new IllegalArgumentException(where + " needs a blur and a radius that are not negative");
            }
            // Unlike tint(), which defaults to opaque white 0xFFFFFFFF, an absent backdrop tint is
            // 0, with every ARGB channel including alpha at zero.
            final var tint = map.containsKey("tint") ? color(string(map.get("tint"), where + ".tint"), where + ".tint") : 0;
            return Paint.backdrop(blur, tint, radius);
        }

        if (map.containsKey("color")) {
            checkKeys(map, COLOR_KEYS, where);
            final var argb = color(string(map.get("color"), where + ".color"), where + ".color");
            // Without a radius the result is a plain solid paint, the same as the bare-string
            // form. An explicit radius of 0 still goes to Paint.rounded.
            if (!map.containsKey("radius")) {
                return Paint.solid(argb);
            }
            final var radius = number(map.get("radius"), where + ".radius");
            if (radius < 0) {
                throw new IllegalArgumentException(where + ".radius must not be negative");
            }
            return Paint.rounded(argb, radius);
        }

        if (map.containsKey("gradient")) {
            checkKeys(map, GRADIENT_KEYS, where);
            final var colors = list(map.get("gradient"), where + ".gradient");
            // Exactly two entries are needed, read as top then bottom, and each must be a colour
            // string.
            if (colors.size() != 2) {
                throw new IllegalArgumentException(where + ".gradient needs two colors, top and bottom");
            }
            return Paint.gradient(
                color(string(colors.get(0), where + ".gradient"), where + ".gradient"),
                color(string(colors.get(1), where + ".gradient"), where + ".gradient")
            );
        }

        throw new IllegalArgumentException(where + " needs a color, \"none\", or one of color, sprite, tiled, nine_slice, gradient");
    }

    /**
     * Starts from an empty patch and adds only the fields present in the map. A flag is set only
     * when flag returns non-null, so false is a real value that turns a field off, while an absent
     * key leaves it alone.
     */
    private static TextStylePatch textPatch(Object value, String where) {
        final var map = object(value, where);
        checkKeys(map, TEXT_KEYS, where);
        var patch = TextStylePatch.of();
        if (map.containsKey("color")) {
            patch = patch.color(color(string(map.get("color"), where + ".color"), where + ".color"));
        }
        Boolean flag;
        if ((flag = flag(map, "bold", where)) != null) {
            patch = patch.bold(flag);
        }
        if ((flag = flag(map, "italic", where)) != null) {
            patch = patch.italic(flag);
        }
        if ((flag = flag(map, "underline", where)) != null) {
            patch = patch.underline(flag);
        }
        if ((flag = flag(map, "strikethrough", where)) != null) {
            patch = patch.strikethrough(flag);
        }
        if ((flag = flag(map, "shadow", where)) != null) {
            patch = patch.shadow(flag);
        }
        if ((flag = flag(map, "monospace", where)) != null) {
            patch = patch.monospace(flag);
        }
        // A JSON null is recognised by identity with Json.NULL. The catch adds the .font path to
        // messages thrown by string or FontId.parse.
        if (map.containsKey("font")) {
            final var font = map.get("font");
            try { // null clears a font the theme inherited
                patch = patch.font(font == Json.NULL ? null : FontId.parse(string(font, where + ".font")));
            } catch (final IllegalArgumentException e) {
                throw new IllegalArgumentException(where + ".font: " + e.getMessage(), e);
            }
        }
        if (map.containsKey("size")) {
            final var size = number(map.get("size"), where + ".size");
            // Zero is accepted; only negative sizes are refused.
            if (size < 0) {
                throw new IllegalArgumentException(where + ".size must not be negative: " + size);
            }
            patch = patch.size(size);
        }
        return patch;
    }

    private static int tint(Map<String, Object> map, String where) {
        // An absent tint gives 0xFFFFFFFF, which is opaque white.
        return map.containsKey("tint") ? color(string(map.get("tint"), where + ".tint"), where + ".tint") : 0xFFFFFFFF;
    }

    private static Insets insets(Object value, String where) {
        // Accepts one number, two numbers or four numbers. The two-number form is horizontal then
        // vertical, and the four-number form is left, top, right, bottom, as the error text
        // states. Any other array length, such as three, is refused.
        if (value instanceof Double) {
            return Insets.of(number(value, where));
        }
        final var parts = list(value, where);
        return switch (parts.size()) {
            case 2 -> Insets.of(number(parts.get(0), where), number(parts.get(1), where));
            case 4 -> new Insets(
                number(parts.get(0), where), number(parts.get(1), where),
                number(parts.get(2), where), number(parts.get(3), where)
            );
            default -> throw new IllegalArgumentException(
                where + " needs one number, [horizontal, vertical] or [left, top, right, bottom]"
            );
        };
    }

    /** A number, a duration such as {@code "500ms"} or {@code "0.5s"}, or a boolean. */
    private static float metric(Object value, String where) {
        // A Double too large for float, such as 1e39, fails the finiteness test and falls through
        // to the error. true and false become 1 and 0.
        if (value instanceof Double number && Float.isFinite(number.floatValue())) {
            return number.floatValue();
        }
        if (value instanceof Boolean flag) {
            return flag ? 1 : 0;
        }
        if (value instanceof String text) {
            final var matcher = DURATION.matcher(text);
            if (matcher.matches()) {
                // Seconds are scaled to milliseconds: "0.5s" gives 0.5 × 1000 = 500, and "500ms"
                // stays 500.
                final var amount = Double.parseDouble(matcher.group(1)) * ("s".equals(matcher.group(2)) ? 1000 : 1);
                // A duration so large that its float cast is infinite is refused like any other
                // bad value.
                if (Float.isFinite((float) amount)) {
                    return (float) amount;
                }
            }
        }
        throw new IllegalArgumentException(where + " must be a number, true or false, or a duration such as \"500ms\" or \"0.5s\"");
    }

    private static Size size(Object value, String where) {
        final var parts = list(value, where);
        // Exactly two numbers, width then height.
        if (parts.size() != 2) {
            throw new IllegalArgumentException(where + " needs [width, height]");
        }
        return new Size(number(parts.get(0), where), number(parts.get(1), where));
    }

    /** Decodes {@code #RRGGBB} or {@code #AARRGGBB} into an ARGB int. */
    private static int color(String text, String where) {
        // Length 7 means #RRGGBB and gets alpha forced to FF, so "#FF8000" becomes 0xFF000000 |
        // 0x00FF8000 = 0xFFFF8000. Length 9 keeps its own alpha. parseUnsignedInt accepts values
        // from 0x80000000 upward, and a non-hex digit makes it throw, which reaches the generic
        // error.
        if (text.startsWith("#") && (text.length() == 7 || text.length() == 9)) {
            try {
                final var rgb = Integer.parseUnsignedInt(text.substring(1), 16);
                return text.length() == 7 ? 0xFF000000 | rgb : rgb;
            } catch (final NumberFormatException ignored) {
                // Falls through to the message below
            }
        }
        throw new IllegalArgumentException(where + " is not a color (#RRGGBB or #AARRGGBB): " + text);
    }

    /**
     * Tri-state: null when the key is absent, otherwise the boolean value. Any non-boolean value
     * is an error.
     */
    private static Boolean flag(Map<String, Object> map, String key, String where) {
        if (!map.containsKey(key)) {
            return null; // Not set in this file
        }
        if (map.get(key) instanceof Boolean value) {
            return value;
        }
        throw new IllegalArgumentException(where + "." + key + " must be true or false");
    }

    private static float number(Object value, String where) {
        // Narrowing to float can overflow; for example, 1e39 becomes infinity and is refused.
        if (value instanceof Double number) {
            final var result = number.floatValue();
            if (!Float.isFinite(result)) {
                throw new IllegalArgumentException(where + " must hold finite numbers, not " + number);
            }
            return result;
        }
        throw new IllegalArgumentException(where + " must hold numbers");
    }

    private static String string(Object value, String where) {
        if (value instanceof String text) {
            return text;
        }
        throw new IllegalArgumentException(where + " must be a string");
    }

    private static List<?> list(Object value, String where) {
        if (value instanceof List<?> list) {
            return list;
        }
        throw new IllegalArgumentException(where + " must be an array");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value, String where) {
        if (value instanceof Map<?, ?> map) {
            return (Map<String, Object>) map;
        }
        throw new IllegalArgumentException(where + " must be an object");
    }

    /**
     * Fails on the first key not in allowed. Required keys are not checked here, so callers test
     * those themselves (border, size, gradient length).
     */
    private static void checkKeys(Map<String, Object> map, Set<String> allowed, String where) {
        for (final var key : map.keySet()) {
            if (!allowed.contains(key)) {
                throw new IllegalArgumentException("Unknown key '" + key + "' in " + where);
            }
        }
    }

}

package org.renvebex.strata.api.theme;

import java.util.Map;
import java.util.Objects;

import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.text.TextStylePatch;

/**
 * A theme by id, and a {@link ThemeOverrides} payload to apply on top of whatever it resolves to.
 *
 * <p>A ref carries an {@link ThemeId id}, not a snapshot of the theme.
 */
public record ThemeRef(ThemeId id, ThemeOverrides overrides) {

    /**
     * Null checks only; the overrides are already validated by their own constructor.
     */
    public ThemeRef {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(overrides, "overrides");
    }

    /** Overrides with no text patches. */
    public ThemeRef(final ThemeId id, final Map<String, Paint> paints, final Map<String, TextStyle> textStyles, final Map<String, Insets> insets, final Map<String, Float> metrics) {
        // These map constructors pass through ThemeOverrides, so they get its copying and
        // finiteness checks.
        this(id, new ThemeOverrides(paints, textStyles, insets, metrics));
    }

    /** Overrides with no metrics. */
    public ThemeRef(final ThemeId id, final Map<String, Paint> paints, final Map<String, TextStyle> textStyles, final Map<String, Insets> insets) {
        this(id, paints, textStyles, insets, Map.of());
    }

    /** Overrides with no insets and no metrics. */
    public ThemeRef(final ThemeId id, final Map<String, Paint> paints, final Map<String, TextStyle> textStyles) {
        this(id, paints, textStyles, Map.of());
    }

    /** A ref with no overrides: the theme exactly as registered. */
    public static ThemeRef of(final ThemeId id) {
        // Uses the shared empty overrides.
        return new ThemeRef(id, ThemeOverrides.of());
    }

    /** The platform theme, unmodified. */
    public static ThemeRef platform() {
        return of(Themes.PLATFORM);
    }

    public Map<String, Paint> paints() {
        // These accessors expose the overrides' immutable maps directly.
        return this.overrides.paints();
    }

    public Map<String, TextStyle> textStyles() {
        return this.overrides.textStyles();
    }

    /**
     * The text style patches: keys whose style is patched rather than replaced.
     *
     * <p>Add to them with {@link #override(String, TextStylePatch)}.
     */
    public Map<String, TextStylePatch> textPatches() {
        return this.overrides.textPatches();
    }

    public Map<String, Insets> insets() {
        return this.overrides.insets();
    }

    public Map<String, Float> metrics() {
        return this.overrides.metrics();
    }

    /** This ref with one paint overridden. */
    public ThemeRef override(final String key, final Paint paint) {
        // Every override returns a new ref; this one is never changed, and the id is kept.
        return new ThemeRef(this.id, this.overrides.with(key, paint));
    }

    /** This ref with the text style under {@code key} replaced. */
    public ThemeRef override(final String key, final TextStyle style) {
        return new ThemeRef(this.id, this.overrides.with(key, style));
    }

    /** This ref with the text style under {@code key} patched by {@code patch}. */
    public ThemeRef override(final String key, final TextStylePatch patch) {
        return new ThemeRef(this.id, this.overrides.with(key, patch));
    }

    /** This ref with one insets overridden. */
    public ThemeRef override(final String key, final Insets insets) {
        return new ThemeRef(this.id, this.overrides.with(key, insets));
    }

    /** This ref with one metric overridden. */
    public ThemeRef override(final String key, final float value) {
        return new ThemeRef(this.id, this.overrides.with(key, value));
    }

    /** A flag, overridden as a 0/1 metric. */
    public ThemeRef override(final String key, final boolean flag) {
        return new ThemeRef(this.id, this.overrides.with(key, flag));
    }

    /** This ref with every override in {@code overrides} applied on top of its own. */
    public ThemeRef override(final ThemeOverrides overrides) {
        // Keys from the argument replace this ref's, while text patches on the same key compose.
        return new ThemeRef(this.id, this.overrides.with(overrides));
    }

}

package org.renvebex.strata.api.theme;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.text.TextStylePatch;

/**
 * Sparse per-key overrides, ready to layer on top of a base theme.
 *
 * <p>The same key sets as {@link Theme}, each empty by default, plus text style patches.
 */
public record ThemeOverrides(
        Map<String, Paint> paints,
        Map<String, TextStyle> textStyles,
        Map<String, Insets> insets,
        Map<String, Float> metrics,
        Map<String, TextStylePatch> textPatches
) {

    /**
     * Shared singleton; of() always returns this one instance.
     */
    private static final ThemeOverrides EMPTY = new ThemeOverrides(Map.of(), Map.of(), Map.of(), Map.of(), Map.of());

    public ThemeOverrides {
        // Copies make the record immutable and reject null maps, keys and values, so maps passed
        // in can change later without effect.
        paints = Map.copyOf(paints);
        textStyles = Map.copyOf(textStyles);
        insets = Map.copyOf(insets);
        metrics = Map.copyOf(metrics);
        textPatches = Map.copyOf(textPatches);

        // Checks the copied map, so a non-finite metric fails no matter which constructor or
        // with() path built it.
        metrics.forEach((key, value) -> {
            if (!Float.isFinite(value)) {
                throw new IllegalArgumentException("Metric " + key + " is not finite: " + value);
            }
        });
    }

    /** Overrides with no text patches. */
    public ThemeOverrides(final Map<String, Paint> paints, final Map<String, TextStyle> textStyles, final Map<String, Insets> insets, final Map<String, Float> metrics) {
        this(paints, textStyles, insets, metrics, Map.of());
    }

    /** Overrides with no metrics. */
    public ThemeOverrides(final Map<String, Paint> paints, final Map<String, TextStyle> textStyles, final Map<String, Insets> insets) {
        this(paints, textStyles, insets, Map.of());
    }

    /** No overrides. */
    public static ThemeOverrides of() {
        return EMPTY;
    }

    /** These overrides with the paint under {@code key} replaced. */
    public ThemeOverrides with(final String key, final Paint paint) {
        final Map<String, Paint> all = new HashMap<>(this.paints);
        all.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(paint, "paint"));

        return new ThemeOverrides(all, this.textStyles, this.insets, this.metrics, this.textPatches);
    }

    /** These overrides with the text style under {@code key} replaced. */
    public ThemeOverrides with(final String key, final TextStyle style) {
        final Map<String, TextStyle> all = new HashMap<>(this.textStyles);
        all.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(style, "style"));

        return new ThemeOverrides(this.paints, all, this.insets, this.metrics, this.textPatches);
    }

    /**
     * Keep {@code key}'s text style and change named fields of it.
     *
     * <p>Several patches on one key compose through {@link TextStylePatch#then}, the later one applied
     * after the earlier.
     */
    public ThemeOverrides with(final String key, final TextStylePatch patch) {
        Objects.requireNonNull(patch, "patch");

        final Map<String, TextStylePatch> all = new HashMap<>(this.textPatches);
        // An existing patch on the key is kept and the new one composed after it, rather than
        // replaced.
        all.merge(Objects.requireNonNull(key, "key"), patch, TextStylePatch::then);

        return new ThemeOverrides(this.paints, this.textStyles, this.insets, this.metrics, all);
    }

    /** These overrides with the insets under {@code key} replaced. */
    public ThemeOverrides with(final String key, final Insets insets) {
        final Map<String, Insets> all = new HashMap<>(this.insets);
        all.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(insets, "insets"));

        return new ThemeOverrides(this.paints, this.textStyles, all, this.metrics, this.textPatches);
    }

    /** These overrides with the metric under {@code key} replaced. */
    public ThemeOverrides with(final String key, final float value) {
        final Map<String, Float> all = new HashMap<>(this.metrics);
        // No finiteness check here; the canonical constructor rejects a non-finite value.
        all.put(Objects.requireNonNull(key, "key"), value);

        return new ThemeOverrides(this.paints, this.textStyles, this.insets, all, this.textPatches);
    }

    /** A flag, stored as a 0/1 metric. */
    public ThemeOverrides with(final String key, final boolean value) {
        // Stored as 1 or 0 so the theme's flag reading, any non-zero is true, gives the flag back.
        return with(key, value ? 1f : 0f);
    }

    /** {@code others} over these, key by key; text patches on the same key compose. */
    public ThemeOverrides with(final ThemeOverrides others) {
        final Map<String, Paint> paints = new HashMap<>(this.paints);
        // For paints, styles, insets and metrics the value from others replaces this one on a
        // shared key.
        paints.putAll(others.paints);

        final Map<String, TextStyle> styles = new HashMap<>(this.textStyles);
        styles.putAll(others.textStyles);

        final Map<String, Insets> insets = new HashMap<>(this.insets);
        insets.putAll(others.insets);

        final Map<String, Float> metrics = new HashMap<>(this.metrics);
        metrics.putAll(others.metrics);

        final Map<String, TextStylePatch> patches = new HashMap<>(this.textPatches);
        // Patches compose instead, this patch first and then the one from others.
        others.textPatches.forEach((key, patch) -> patches.merge(key, patch, TextStylePatch::then));

        return new ThemeOverrides(paints, styles, insets, metrics, patches);
    }

}

package org.renvebex.strata.api.theme;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;

import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.text.TextStyle;

/**
 * An immutable set of named style values.
 *
 * <p>{@code paint} names a surface and carries a {@link Paint recipe}. {@code layer} names which
 * layer a surface paints into. {@code metric} carries single numbers: dimensions, timings and
 * flags as 0/1.
 *
 * <p>A theme is data; turning it into draw calls happens elsewhere.
 */
public final class Theme {

    private final String name;
    private final Map<String, Paint> paints;
    private final Map<String, TextStyle> textStyles;
    private final Map<String, Insets> insets;
    private final Map<String, Float> metrics;
    private final Map<String, String> layers;

    private Theme(final Builder builder) {
        this.name = builder.name;
        // Immutable copies; later builder changes do not affect a built theme, and the getters can
        // hand these maps out directly.
        this.paints = Map.copyOf(builder.paints);
        this.textStyles = Map.copyOf(builder.textStyles);
        this.insets = Map.copyOf(builder.insets);
        this.metrics = Map.copyOf(builder.metrics);
        this.layers = Map.copyOf(builder.layers);
    }

    /** A builder for a theme called {@code name}. */
    public static Builder builder(final String name) {
        return new Builder(name);
    }

    /** The name the theme reports in its errors. */
    public String name() {
        return this.name;
    }

    /** The paint for {@code key}, absent if the theme does not name one. */
    public Optional<Paint> paint(final String key) {
        return Optional.ofNullable(this.paints.get(key));
    }

    /** The paint for {@code key}, or {@code fallback} if the theme does not name one. */
    public Paint paintOr(final String key, final Paint fallback) {
        // Keys mapped to a value always win; the fallback is returned only for absent keys, since
        // the maps hold no nulls.
        return this.paints.getOrDefault(key, fallback);
    }

    /** The text style for {@code key}, absent if the theme does not name one. */
    public Optional<TextStyle> textStyle(final String key) {
        return Optional.ofNullable(this.textStyles.get(key));
    }

    /** As {@link #paintOr(String, Paint)}. */
    public TextStyle textStyleOr(final String key, final TextStyle fallback) {
        return this.textStyles.getOrDefault(key, fallback);
    }

    /** The insets for {@code key}, absent if the theme does not name one. */
    public Optional<Insets> insets(final String key) {
        return Optional.ofNullable(this.insets.get(key));
    }

    /** As {@link #paintOr(String, Paint)}. */
    public Insets insetsOr(final String key, final Insets fallback) {
        return this.insets.getOrDefault(key, fallback);
    }

    /**
     * The metric for {@code key}, absent if the theme does not name one.
     *
     * <p>A metric is one real number: a thickness, a duration. Flags ride here too, as 0/1.
     */
    public OptionalDouble metric(final String key) {
        final var value = this.metrics.get(key);

        // The stored float widens to double, so the reported value is the float's exact value, not
        // a decimal one.
        return value != null ? OptionalDouble.of(value) : OptionalDouble.empty();
    }

    /** A {@link #metric} as a number, or {@code fallback} if the theme does not name one. */
    public float metricOr(final String key, final float fallback) {
        return this.metrics.getOrDefault(key, fallback);
    }

    /** A {@link #metric} as a flag: any non-zero value is {@code true}. */
    public boolean flagOr(final String key, final boolean fallback) {
        final var value = this.metrics.get(key);

        // NaN cannot occur here because metrics are checked finite on insert, so only 0 and -0
        // read as false.
        return value != null ? value != 0 : fallback;
    }

    /** A {@link #metric} rounded to whole milliseconds. */
    public long millisOr(final String key, final long fallback) {
        final var value = this.metrics.get(key);

        // Rounds half up; e.g. 249.5 gives 250 and -0.5 gives 0.
        return value != null ? Math.round((double) value) : fallback;
    }

    /** The paint values. */
    public Map<String, Paint> paints() {
        return this.paints;
    }

    /** The text styles. */
    public Map<String, TextStyle> textStyles() {
        return this.textStyles;
    }

    /** The insets. */
    public Map<String, Insets> insets() {
        return this.insets;
    }

    /** The raw metrics: lengths, durations, and the flags encoded as 0/1. */
    public Map<String, Float> metrics() {
        return this.metrics;
    }

    /** The layer {@code key} sits on, absent if the theme does not place it. */
    public Optional<String> layer(final String key) {
        return Optional.ofNullable(this.layers.get(key));
    }

    /** Whether the theme defines a paint, text style, insets or metric under {@code key}. Presence, not type. */
    public boolean has(final String key) {
        // Layers are deliberately left out: a key placed on a layer alone does not count as
        // present.
        return this.paints.containsKey(key)
                || this.textStyles.containsKey(key)
                || this.insets.containsKey(key)
                || this.metrics.containsKey(key);
    }

    /**
     * The keys from {@code required} that the theme leaves unnamed, in iteration order.
     *
     * <p>Only presence is checked, not whether the value behind a key has the right kind.
     */
    public Set<String> missing(final Collection<String> required) {
        // Insertion order keeps the report in the caller's order and drops duplicate keys.
        final Set<String> missing = new LinkedHashSet<>();

        for (final var key : required) {
            if (!has(key)) {
                missing.add(key);
            }
        }

        return missing;
    }

    /** A builder seeded with this theme's values, for deriving from it. */
    public Builder toBuilder() {
        // The copy is mutable, so the derived builder can add or replace keys without touching
        // this theme.
        final var builder = new Builder(this.name);
        builder.paints.putAll(this.paints);
        builder.textStyles.putAll(this.textStyles);
        builder.insets.putAll(this.insets);
        builder.metrics.putAll(this.metrics);
        builder.layers.putAll(this.layers);

        return builder;
    }

    public static final class Builder {

        private final String name;
        private final Map<String, Paint> paints;
        private final Map<String, TextStyle> textStyles;
        private final Map<String, Insets> insets;
        private final Map<String, Float> metrics;
        private final Map<String, String> layers;

        private Builder(final String name) {
            this.name = Objects.requireNonNull(name, "name");

            this.paints = new HashMap<>();
            this.textStyles = new HashMap<>();
            this.insets = new HashMap<>();
            this.metrics = new HashMap<>();
            this.layers = new HashMap<>();
        }

        public Builder paint(final String key, final Paint paint) {
            this.paints.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(paint, "paint"));
            return this;
        }

        public Builder textStyle(final String key, final TextStyle textStyle) {
            this.textStyles.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(textStyle, "style"));
            return this;
        }

        public Builder insets(final String key, final Insets insets) {
            this.insets.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(insets, "insets"));
            return this;
        }

        public Builder metric(final String key, final float value) {
            // Checked before the key's null check, so a null key with a non-finite value reports
            // the value.
            if (!Float.isFinite(value)) {
                throw new IllegalArgumentException("Metric " + key + " is not finite: " + value);
            }
            this.metrics.put(Objects.requireNonNull(key, "key"), value);
            return this;
        }

        /** Place {@code key} on {@code layer}. */
        public Builder layer(final String key, final String layer) {
            this.layers.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(layer, "layer"));
            return this;
        }

        public Theme build() {
            return new Theme(this);
        }

    }

}

package org.renvebex.strata.api.transfer;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * An immutable set of offers, each keyed by a DataFormat instance and kept in the order it was
 * added.
 */
public final class Transfer {

    /**
     * Shared by empty(), only() and build() whenever nothing is offered, so every empty transfer
     * is this one instance.
     */
    private static final Transfer EMPTY = new Transfer(Map.of());

    private final Map<DataFormat<?>, Object> values;

    private Transfer(final Map<DataFormat<?>, Object> values) {
        this.values = values;
    }

    /**
     * Gets a transfer that offers nothing.
     *
     * @return an empty transfer
     */
    public static Transfer empty() {
        return EMPTY;
    }

    /**
     * Gets a new {@link Builder}.
     *
     * @return a builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Shorthand for a transfer carrying plain {@code text}.
     *
     * @param text the text
     * @return the transfer
     */
    public static Transfer text(final String text) {
        return builder().add(DataFormat.TEXT, text).build();
    }

    /**
     * Shorthand for a transfer carrying {@code files}.
     *
     * @param files the paths
     * @return the transfer
     */
    public static Transfer files(final List<Path> files) {
        return builder().add(DataFormat.FILES, files).build();
    }

    /**
     * Gets what the transfer offers in {@code format}, if anything.
     *
     * <p>A lazy offer is rendered at this point. An offer that fails to render, or hands back
     * something that is not a {@code format}, is reported as absent.</p>
     *
     * @param format the format
     * @param <T> the payload carried by it
     * @return the payload, or nothing
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> get(final DataFormat<T> format) {
        Objects.requireNonNull(format, "format");
        final Object value = this.values.get(format);
        // A supplied offer runs its supplier here, on first read, not when the transfer is built.
        if (value instanceof Lazy<?> lazy) {
            return (Optional<T>) lazy.get(format);
        }
        // Empty only when the format was never offered. Eager values are never null.
        return Optional.ofNullable((T) value);
    }

    /**
     * Gets whether the transfer offers {@code format}.
     *
     * @param format the format
     * @return {@code true} if it does
     */
    public boolean has(final DataFormat<?> format) {
        // True for a lazy offer even if rendering it would later fail, so has() can be true while
        // get() is empty.
        return this.values.containsKey(Objects.requireNonNull(format, "format"));
    }

    /**
     * Gets every format the transfer offers.
     *
     * @return the formats, in offer order
     */
    public Set<DataFormat<?>> formats() {
        // Insertion order comes from the builder's LinkedHashMap.
        return Collections.unmodifiableSet(this.values.keySet());
    }

    /**
     * Gets whether the transfer offers nothing.
     *
     * @return {@code true} if nothing
     */
    public boolean isEmpty() {
        return this.values.isEmpty();
    }

    /**
     * Gets a transfer reduced to the formats {@code keep} accepts.
     *
     * @param keep the formats to let through
     * @return the reduced transfer
     */
    public Transfer only(final Predicate<? super DataFormat<?>> keep) {
        Objects.requireNonNull(keep, "keep");
        final Map<DataFormat<?>, Object> kept = new LinkedHashMap<>();
        for (final Map.Entry<DataFormat<?>, Object> entry : this.values.entrySet()) {
            if (keep.test(entry.getKey())) {
                kept.put(entry.getKey(), entry.getValue());
            }
        }
        // Every offer passed the test, so the unchanged instance is returned instead of a copy.
        if (kept.size() == this.values.size()) {
            return this;
        }
        // The LinkedHashMap keeps the original offer order. Lazy entries are shared with this
        // transfer, so a payload rendered in one is rendered in both.
        return kept.isEmpty() ? EMPTY : new Transfer(Collections.unmodifiableMap(kept));
    }

    @Override
    public String toString() {
        final StringBuilder out = new StringBuilder("Transfer[");
        boolean first = true;
        for (final DataFormat<?> format : this.values.keySet()) {
            if (!first) {
                out.append(", ");
            }
            out.append(format.name());
            first = false;
        }
        return out.append(']').toString();
    }

    // Checks the payload against the format's type; a file list is copied and must be a
    // non-empty list of paths.
    private static Object check(final DataFormat<?> format, final Object value) {
        // For FILES the type is the raw List, so this only proves it is a list. The element check
        // below does the rest.
        if (!format.type().isInstance(value)) {
            throw new IllegalArgumentException(format + " holds a " + format.type().getSimpleName()
                    + ", not " + value.getClass().getName());
        }
        if (format == DataFormat.FILES) {
            // The copy detaches the payload from the caller's list, so later changes to that list
            // do not reach the transfer.
            final List<?> files = List.copyOf((List<?>) value);
            if (files.isEmpty()) {
                throw new IllegalArgumentException("A list of files must not be empty");
            }
            for (final Object file : files) {
                if (!(file instanceof Path)) {
                    throw new IllegalArgumentException("Files must be paths, not " + file.getClass().getName());
                }
            }
            return files;
        }
        return value;
    }

    // Keeps the first payload that passes the check; a failed attempt is retried on the next ask.
    private static final class Lazy<T> {

        private final Supplier<? extends T> supplier;

        private Object value;

        private boolean read;

        Lazy(final Supplier<? extends T> supplier) {
            this.supplier = supplier;
        }

        /**
         * Synchronized so the supplier runs on one thread at a time and a successful payload is
         * stored exactly once.
         */
        synchronized Optional<?> get(final DataFormat<?> format) {
            if (!this.read) {
                final Object next;
                try {
                    next = this.supplier.get();
                } catch (final RuntimeException refused) {
                    return Optional.empty();
                }
                // A null answer is not remembered, so the supplier is asked again next time.
                if (next == null) {
                    return Optional.empty();
                }
                try {
                    this.value = Transfer.check(format, next);
                } catch (final IllegalArgumentException refused) {
                    return Optional.empty();
                }
                // Set only after the check passes. From then on the stored value is returned
                // without calling the supplier.
                this.read = true;
            }
            return Optional.of(this.value);
        }
    }

    public static final class Builder {

        private final Map<DataFormat<?>, Object> values = new LinkedHashMap<>();

        private Builder() {
        }

        /**
         * Offers {@code value} in {@code format}.
         *
         * @param format the format
         * @param value the payload
         * @param <T> the payload
         * @return this builder
         */
        public <T> Builder add(final DataFormat<T> format, final T value) {
            Objects.requireNonNull(format, "format");
            Objects.requireNonNull(value, "value");
            // Adding the same format again replaces its payload but keeps its original position in
            // the offer order.
            this.values.put(format, Transfer.check(format, value));
            return this;
        }

        /**
         * Offers the payload of {@code format}, fetched from {@code supplier} when something
         * asks for it. A supplier that throws, answers nothing or answers the wrong type gives
         * no payload, never an error of its own.
         *
         * @param format the format
         * @param supplier the payload, fetched on demand
         * @param <T> the payload
         * @return this builder
         */
        public <T> Builder supply(final DataFormat<T> format, final Supplier<? extends T> supplier) {
            Objects.requireNonNull(format, "format");
            // The supplier is not run or checked here. Failures show up only as an empty get().
            this.values.put(format, new Lazy<T>(Objects.requireNonNull(supplier, "supplier")));
            return this;
        }

        /**
         * Builds the transfer.
         *
         * @return the transfer
         */
        public Transfer build() {
            // The map is copied, so adding to the builder after build() does not change a transfer
            // already built.
            return this.values.isEmpty() ? EMPTY : new Transfer(Collections.unmodifiableMap(new LinkedHashMap<>(this.values)));
        }
    }
}

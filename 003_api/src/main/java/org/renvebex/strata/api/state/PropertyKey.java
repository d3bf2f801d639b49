package org.renvebex.strata.api.state;

import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.renvebex.strata.api.event.EventType;
import org.renvebex.strata.api.event.control.ControlEvent;

/// A typed handle on a piece of a component's state.
///
/// A key does not store anything. It reads and writes the value through its owner,
/// and lists the change events ({@link #reports()}) that carry a new value.
///
/// @param <C> the type of the component holding the property
/// @param <V> the type of the property value
/// @param name the name used as the key
/// @param reader reads the value from its owner
/// @param writer writes the value to its owner
/// @param reports the change events that carry a new value of this property
/// @param check validates the current value and converts it into the key's type
public record PropertyKey<C, V>(
        String name,
        Function<? super C, ? extends V> reader,
        BiConsumer<? super C, ? super V> writer,
        List<EventType<? extends ControlEvent<?>>> reports,
        Function<? super C, ? extends Conversion<? extends V>> check
) {

    /**
     * Reports are copied so later changes to the caller's list do not reach the key; List.copyOf
     * also rejects a null list or null elements.
     */
    public PropertyKey {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(reader, "reader");
        Objects.requireNonNull(writer, "writer");
        Objects.requireNonNull(check, "check");
        reports = List.copyOf(reports);
    }

    public PropertyKey(
            final String name,
            final Function<? super C, ? extends V> reader,
            final BiConsumer<? super C, ? super V> writer,
            final List<EventType<? extends ControlEvent<?>>> reports
    ) {
        // Without a check of its own, a key accepts whatever its reader returns.
        this(name, reader, writer, reports, alwaysValid(reader));
    }

    private static <C, V> Function<C, Conversion<V>> alwaysValid(final Function<? super C, ? extends V> reader) {
        // Checked here as well because this runs before the canonical constructor's own null
        // check, and the lambda would otherwise fail only when first applied.
        Objects.requireNonNull(reader, "reader");
        return component -> Conversion.valid(reader.apply(component));
    }

    /// Creates a key for a property that reports no changes of its own.
    public static <C, V> PropertyKey<C, V> of(
            final String name,
            final Function<? super C, ? extends V> reader,
            final BiConsumer<? super C, ? super V> writer
    ) {
        return new PropertyKey<>(name, reader, writer, List.of());
    }

    /// Creates a key for a property reported by one change event.
    public static <C, V> PropertyKey<C, V> of(
            final String name,
            final Function<? super C, ? extends V> reader,
            final BiConsumer<? super C, ? super V> writer,
            final EventType<? extends ControlEvent<?>> report
    ) {
        return new PropertyKey<>(name, reader, writer, List.of(report));
    }

    /// Creates a key for a property reported by two change events.
    public static <C, V> PropertyKey<C, V> of(
            final String name,
            final Function<? super C, ? extends V> reader,
            final BiConsumer<? super C, ? super V> writer,
            final EventType<? extends ControlEvent<?>> first,
            final EventType<? extends ControlEvent<?>> second
    ) {
        return new PropertyKey<>(name, reader, writer, List.of(first, second));
    }

    /// Views this property in another type through a converter.
    ///
    /// Reading goes through the check and the converter, and reads null when the
    /// conversion is rejected. Writing converts the value back before storing it.
    /// The reports stay the same.
    ///
    /// @param converter the conversion between the two types
    /// @param <M> the type of the returned key
    public <M> PropertyKey<C, M> convert(final Converter<M, V> converter) {
        Objects.requireNonNull(converter, "converter");
        final Function<? super C, ? extends Conversion<? extends V>> viewCheck = this.check;
        final BiConsumer<? super C, ? super V> viewWriter = this.writer;

        // A rejection from the view side keeps its original message; only valid view values reach
        // the converter.
        final Function<C, Conversion<M>> check = component -> switch (viewCheck.apply(component)) {
            case Conversion.Valid<? extends V> valid -> converter.toModel(valid.value());
            case Conversion.Invalid<? extends V> invalid -> Conversion.invalid(invalid.message());
        };

        // Reader and check share one path, so a rejected value reads as null instead of throwing;
        // a valid null reads the same way, so callers needing the reason should use check.
        final Function<C, M> reader = component -> switch (check.apply(component)) {
            case Conversion.Valid<M>(final var value) -> value;
            case Conversion.Invalid<M> ignored -> null;
        };

        // Writing always goes through toView and never validates, since toView cannot fail.
        final BiConsumer<C, M> writer = (component, model) -> viewWriter.accept(component, converter.toView(model));

        // Name and reports are kept, so the converted key still answers to the same change events.
        return new PropertyKey<>(this.name, reader, writer, this.reports, check);
    }

    @Override
    public String toString() {
        return "PropertyKey[" + this.name + "]";
    }
}

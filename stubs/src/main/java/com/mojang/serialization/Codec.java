// Small working replacement for Mojang's serialization library (not the real one): only the members the project calls.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Encodes values of type {@code A} to a data format ({@link DynamicOps}) and decodes them back. Errors come back as
 * {@link DataResult} errors naming where they happened ("energy: per_naquadah: ..."). To make a new one, implement the
 * two abstract methods or derive one from an existing codec ({@link #xmap}, {@link #comapFlatMap}, {@link #validate}
 * ...); records are built with {@link com.mojang.serialization.codecs.RecordCodecBuilder}.
 */
public interface Codec<A> {

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    // ---- primitives ----

    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final Boolean input) {
            return DataResult.success(ops.createBoolean(input));
        }

        @Override
        public <T> DataResult<Boolean> parse(final DynamicOps<T> ops, final T input) {
            return ops.getBooleanValue(input);
        }

        @Override
        public String toString() {
            return "Bool";
        }
    };

    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final String input) {
            return DataResult.success(ops.createString(input));
        }

        @Override
        public <T> DataResult<String> parse(final DynamicOps<T> ops, final T input) {
            return ops.getStringValue(input);
        }

        @Override
        public String toString() {
            return "String";
        }
    };

    Codec<Byte> BYTE = Codec.<Byte>number("Byte", (ops, n) -> ops.createByte(n), Number::byteValue);
    Codec<Short> SHORT = Codec.<Short>number("Short", (ops, n) -> ops.createShort(n), Number::shortValue);
    Codec<Integer> INT = Codec.<Integer>number("Int", (ops, n) -> ops.createInt(n), Number::intValue);
    Codec<Long> LONG = Codec.<Long>number("Long", (ops, n) -> ops.createLong(n), Number::longValue);
    Codec<Float> FLOAT = Codec.<Float>number("Float", (ops, n) -> ops.createFloat(n), Number::floatValue);
    Codec<Double> DOUBLE = Codec.<Double>number("Double", (ops, n) -> ops.createDouble(n), Number::doubleValue);

    /** Ints from {@code min} to {@code max} inclusive, both ways. */
    static Codec<Integer> intRange(final int min, final int max) {
        return INT.validate(range(min, max));
    }

    static Codec<Float> floatRange(final float min, final float max) {
        return FLOAT.validate(range(min, max));
    }

    static Codec<Double> doubleRange(final double min, final double max) {
        return DOUBLE.validate(range(min, max));
    }

    /** Strings of {@code min} to {@code max} characters. */
    static Codec<String> string(final int min, final int max) {
        return STRING.validate(s -> s.length() >= min && s.length() <= max ? DataResult.success(s)
            : DataResult.error(() -> "String \"" + s + "\" is not " + min + " to " + max + " characters long"));
    }

    static Codec<String> sizeLimitedString(final int max) {
        return string(0, max);
    }

    /** Always the same value; writes an empty map and reads anything. */
    static <A> Codec<A> unit(final A value) {
        return MapCodec.unit(value).codec();
    }

    // ---- collections ----

    static <E> Codec<List<E>> list(final Codec<E> element) {
        return list(element, 0, Integer.MAX_VALUE);
    }

    /**
     * Lists of {@code min} to {@code max} elements, both ways. A list with bad elements is an error whose partial value
     * holds the good ones.
     */
    static <E> Codec<List<E>> list(final Codec<E> element, final int min, final int max) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final List<E> input) {
                final Optional<String> size = sizeError(input.size(), min, max, "List");
                if (size.isPresent()) {
                    return DataResult.error(size::get);
                }
                final List<T> out = new ArrayList<>(input.size());
                final List<String> errors = new ArrayList<>();
                for (int i = 0; i < input.size(); i++) {
                    final int index = i;
                    element.encodeStart(ops, input.get(i))
                        .ifSuccess(out::add)
                        .ifError(e -> errors.add("[" + index + "]: " + e.message()));
                }
                return finish(ops.createList(out.stream()), errors);
            }

            @Override
            public <T> DataResult<List<E>> parse(final DynamicOps<T> ops, final T input) {
                return ops.getStream(input).flatMap(stream -> {
                    final List<T> items = stream.toList();
                    final List<E> out = new ArrayList<>(items.size());
                    final List<String> errors = new ArrayList<>();
                    for (int i = 0; i < items.size(); i++) {
                        final int index = i;
                        element.parse(ops, items.get(i))
                            .ifSuccess(out::add)
                            .ifError(e -> errors.add("[" + index + "]: " + e.message()));
                    }
                    final List<E> list = Collections.unmodifiableList(out);
                    final Optional<String> size = sizeError(items.size(), min, max, "List");
                    size.ifPresent(errors::add);
                    return finish(list, errors);
                });
            }

            @Override
            public String toString() {
                return "List<" + element + ">";
            }
        };
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default Codec<List<A>> listOf(final int min, final int max) {
        return list(this, min, max);
    }

    /**
     * Maps written as a map of the format. The key codec must write strings (identifiers, names, UUID strings...).
     * Entries keep their order; bad entries make an error whose partial value holds the good ones.
     */
    static <K, V> Codec<Map<K, V>> unboundedMap(final Codec<K> key, final Codec<V> value) {
        return sizeLimitedMap(key, value, Integer.MAX_VALUE);
    }

    /** Maps of at most {@code max} entries, both ways. */
    static <K, V> Codec<Map<K, V>> sizeLimitedMap(final Codec<K> key, final Codec<V> value, final int max) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final Map<K, V> input) {
                final Optional<String> size = sizeError(input.size(), 0, max, "Map");
                if (size.isPresent()) {
                    return DataResult.error(size::get);
                }
                final Map<String, T> out = new LinkedHashMap<>();
                final List<String> errors = new ArrayList<>();
                for (final Map.Entry<K, V> entry : input.entrySet()) {
                    final DataResult<String> name = key.encodeStart(ops, entry.getKey()).flatMap(ops::getStringValue);
                    final DataResult<T> encoded = value.encodeStart(ops, entry.getValue());
                    if (name.result().isPresent() && encoded.result().isPresent()) {
                        out.put(name.result().get(), encoded.result().get());
                    } else {
                        name.ifError(e -> errors.add("key " + entry.getKey() + ": " + e.message()));
                        encoded.ifError(e -> errors.add(entry.getKey() + ": " + e.message()));
                    }
                }
                return finish(ops.createMap(out), errors);
            }

            @Override
            public <T> DataResult<Map<K, V>> parse(final DynamicOps<T> ops, final T input) {
                return ops.getMap(input).flatMap(entries -> {
                    final Map<K, V> out = new LinkedHashMap<>();
                    final List<String> errors = new ArrayList<>();
                    entries.forEach((name, raw) -> {
                        final DataResult<K> k = key.parse(ops, ops.createString(name));
                        final DataResult<V> v = value.parse(ops, raw);
                        // A later name that reads as the same key overwrites the earlier one
                        // without an error; DataFixerUpper keeps the first and reports a
                        // duplicate.
                        if (k.result().isPresent() && v.result().isPresent()) {
                            out.put(k.result().get(), v.result().get());
                        } else {
                            k.ifError(e -> errors.add("key " + name + ": " + e.message()));
                            v.ifError(e -> errors.add(name + ": " + e.message()));
                        }
                    });
                    sizeError(entries.size(), 0, max, "Map").ifPresent(errors::add);
                    return finish(Collections.unmodifiableMap(out), errors);
                });
            }

            @Override
            public String toString() {
                return "Map<" + key + ", " + value + ">";
            }
        };
    }

    // ---- fields ----

    /** A required field of a map. */
    default MapCodec<A> fieldOf(final String name) {
        return MapCodec.field(name, this);
    }

    /** A field that may be missing (empty); a present but bad value is an error. */
    default MapCodec<Optional<A>> optionalFieldOf(final String name) {
        return MapCodec.optionalField(name, this);
    }

    /**
     * A field that reads as {@code defaultValue} when missing and is left out when the value equals it. A present but
     * bad value is an error whose partial value is the default.
     */
    default MapCodec<A> optionalFieldOf(final String name, final A defaultValue) {
        return MapCodec.optionalField(name, this, defaultValue);
    }

    /** Like {@link #optionalFieldOf(String, Object)}, but a bad value reads as the default without an error. */
    default MapCodec<A> lenientOptionalFieldOf(final String name, final A defaultValue) {
        final MapCodec<A> strict = optionalFieldOf(name, defaultValue);
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(final DynamicOps<T> ops, final Map<String, T> input) {
                final DataResult<A> read = strict.decode(ops, input);
                return read.isSuccess() ? read : DataResult.success(defaultValue);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(final A input, final DynamicOps<T> ops, final Map<String, T> out) {
                return strict.encode(input, ops, out);
            }
        };
    }

    // ---- derived codecs ----

    default <S> Codec<S> xmap(final Function<? super A, ? extends S> to, final Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    /** Reading may fail, writing may not. */
    default <S> Codec<S> comapFlatMap(final Function<? super A, ? extends DataResult<? extends S>> to,
                                      final Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    /** Writing may fail, reading may not. */
    default <S> Codec<S> flatComapMap(final Function<? super A, ? extends S> to,
                                      final Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }

    /** Both ways may fail. A conversion that throws is an error with the exception's message. */
    default <S> Codec<S> flatXmap(final Function<? super A, ? extends DataResult<? extends S>> to,
                                  final Function<? super S, ? extends DataResult<? extends A>> from) {
        final Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final S input) {
                return MapCodec.<A>call(() -> from.apply(input)).flatMap(a -> self.encodeStart(ops, a));
            }

            @Override
            public <T> DataResult<S> parse(final DynamicOps<T> ops, final T input) {
                return self.parse(ops, input).flatMap(a -> MapCodec.<S>call(() -> to.apply(a)));
            }

            @Override
            public String toString() {
                return self.toString();
            }
        };
    }

    /** Checks each value read and written; the check returns the value or an error. */
    default Codec<A> validate(final Function<? super A, ? extends DataResult<A>> check) {
        return flatXmap(check, check);
    }

    /** Reads a bad value as {@code fallback} without an error. */
    default Codec<A> orElse(final A fallback) {
        final Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final A input) {
                return self.encodeStart(ops, input);
            }

            @Override
            public <T> DataResult<A> parse(final DynamicOps<T> ops, final T input) {
                final DataResult<A> read = self.parse(ops, input);
                return read.isSuccess() ? read : DataResult.success(fallback);
            }
        };
    }

    /** Reads with {@code primary}, or with {@code alternative} when that fails; writes with {@code primary}. */
    static <A> Codec<A> withAlternative(final Codec<A> primary, final Codec<? extends A> alternative) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final A input) {
                return primary.encodeStart(ops, input);
            }

            @Override
            public <T> DataResult<A> parse(final DynamicOps<T> ops, final T input) {
                final DataResult<A> first = primary.parse(ops, input);
                if (first.isSuccess()) {
                    return first;
                }
                final DataResult<? extends A> second = alternative.parse(ops, input);
                if (second.isSuccess()) {
                    return DataResult.success(second.getOrThrow());
                }
                // This error has no partial value; DataFixerUpper's withAlternative returns a
                // failed read that has a partial result, the primary's first.
                return DataResult.error(() -> first.error().orElseThrow().message() + "; "
                    + second.error().orElseThrow().message());
            }
        };
    }

    /**
     * Values of several kinds written as a map whose {@code typeKey} entry (this codec's value, e.g. an id) names the
     * kind; the other entries are written by the kind's map codec.
     */
    default <E> Codec<E> dispatch(final String typeKey, final Function<? super E, ? extends A> type,
                                  final Function<? super A, ? extends MapCodec<? extends E>> codec) {
        final Codec<A> self = this;
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final E input) {
                final A kind = type.apply(input);
                final MapCodec<E> kindCodec = (MapCodec<E>) codec.apply(kind);
                return self.encodeStart(ops, kind).mapError(m -> typeKey + ": " + m).flatMap(key -> {
                    final Map<String, T> out = new LinkedHashMap<>();
                    out.put(typeKey, key);
                    return kindCodec.encode(input, ops, out).map(ops::createMap);
                });
            }

            @Override
            public <T> DataResult<E> parse(final DynamicOps<T> ops, final T input) {
                return ops.getMap(input).flatMap(entries -> {
                    final T key = entries.get(typeKey);
                    if (key == null) {
                        return DataResult.error(() -> "No key " + typeKey + " in " + input);
                    }
                    return self.parse(ops, key).mapError(m -> typeKey + ": " + m)
                        .flatMap(kind -> codec.apply(kind).decode(ops, entries).map(e -> (E) e));
                });
            }
        };
    }

    default <E> Codec<E> dispatch(final Function<? super E, ? extends A> type,
                                  final Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    // ---- helpers ----

    private static <N extends Number> Codec<N> number(final String name,
                                                      final BiFunction<DynamicOps<Object>, N, Object> create,
                                                      final Function<Number, N> convert) {
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final N input) {
                return DataResult.success((T) create.apply((DynamicOps<Object>) ops, input));
            }

            @Override
            public <T> DataResult<N> parse(final DynamicOps<T> ops, final T input) {
                return ops.getNumberValue(input).flatMap(n -> {
                    try {
                        return DataResult.success(convert.apply(n));
                    } catch (final NumberFormatException e) {
                        return DataResult.error(() -> "Not a valid " + name + ": " + n);
                    }
                });
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    private static <N extends Comparable<N>> Function<N, DataResult<N>> range(final N min, final N max) {
        return value -> value.compareTo(min) >= 0 && value.compareTo(max) <= 0 ? DataResult.success(value)
            : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]");
    }

    private static Optional<String> sizeError(final int size, final int min, final int max, final String what) {
        if (size < min) {
            return Optional.of(what + " has " + size + " entries, fewer than " + min);
        }
        if (size > max) {
            return Optional.of(what + " has " + size + " entries, more than " + max);
        }
        return Optional.empty();
    }

    private static <R> DataResult<R> finish(final R value, final List<String> errors) {
        if (errors.isEmpty()) {
            return DataResult.success(value);
        }
        final String message = errors.stream().collect(Collectors.joining("; "));
        return DataResult.error(() -> message, value);
    }
}

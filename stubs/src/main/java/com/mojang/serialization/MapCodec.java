// Small working replacement for Mojang's serialization library (not the real one): only the members the project calls.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Encodes a value as some entries of a map (one field, or all the fields of a record) and decodes it from them.
 * {@link #codec()} turns it into a codec of whole maps; {@link #forGetter} makes it a field of a
 * {@link RecordCodecBuilder}. Entries it doesn't know are ignored when decoding.
 */
public abstract class MapCodec<A> {

    /** Reads the value from the entries of a map. */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Adds the value's entries to {@code out} and returns it. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out);

    /** A codec of maps holding these entries. */
    public Codec<A> codec() {
        // Entries come as a plain Map<String, T> here; the library's MapCodec reads a MapLike and
        // writes through a RecordBuilder.
        final MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final A input) {
                return self.encode(input, ops, new LinkedHashMap<>()).map(ops::createMap);
            }

            @Override
            public <T> DataResult<A> parse(final DynamicOps<T> ops, final T input) {
                return ops.getMap(input).flatMap(entries -> self.decode(ops, entries));
            }

            @Override
            public String toString() {
                return self.toString();
            }
        };
    }

    /** This field of an object of type {@code O}, read from it with {@code getter}. */
    public <O> RecordCodecBuilder<O, A> forGetter(final Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(final Function<? super A, ? extends S> to, final Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    /** Both ways may fail; a conversion that throws is an error with the exception's message. */
    public <S> MapCodec<S> flatXmap(final Function<? super A, ? extends DataResult<? extends S>> to,
                                    final Function<? super S, ? extends DataResult<? extends A>> from) {
        final MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(final DynamicOps<T> ops, final Map<String, T> input) {
                return self.decode(ops, input).flatMap(a -> MapCodec.<S>call(() -> to.apply(a)));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(final S input, final DynamicOps<T> ops, final Map<String, T> out) {
                return MapCodec.<A>call(() -> from.apply(input)).flatMap(a -> self.encode(a, ops, out));
            }

            @Override
            public String toString() {
                return self.toString();
            }
        };
    }

    /** Checks each value read and written; the check returns the value or an error. */
    public MapCodec<A> validate(final Function<? super A, ? extends DataResult<A>> check) {
        return flatXmap(check, check);
    }

    /** Always the same value, with no entries. */
    public static <A> MapCodec<A> unit(final A value) {
        return unit(() -> value);
    }

    /** A value made anew each time it is read, with no entries. */
    public static <A> MapCodec<A> unit(final Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(final DynamicOps<T> ops, final Map<String, T> input) {
                return DataResult.success(value.get());
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(final A input, final DynamicOps<T> ops, final Map<String, T> out) {
                return DataResult.success(out);
            }

            @Override
            public String toString() {
                return "Unit[" + value.get() + "]";
            }
        };
    }

    // ---- fields (made through Codec.fieldOf / optionalFieldOf) ----

    static <A> MapCodec<A> field(final String name, final Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(final DynamicOps<T> ops, final Map<String, T> input) {
                final T value = input.get(name);
                if (value == null) {
                    return DataResult.error(() -> "No key " + name + " in " + input.keySet());
                }
                return codec.parse(ops, value).mapError(m -> name + ": " + m);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(final A input, final DynamicOps<T> ops, final Map<String, T> out) {
                return put(name, codec, input, ops, out);
            }

            @Override
            public String toString() {
                return "Field[" + name + ": " + codec + "]";
            }
        };
    }

    static <A> MapCodec<Optional<A>> optionalField(final String name, final Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(final DynamicOps<T> ops, final Map<String, T> input) {
                final T value = input.get(name);
                if (value == null) {
                    return DataResult.success(Optional.empty());
                }
                return codec.parse(ops, value).mapError(m -> name + ": " + m).map(Optional::of);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(final Optional<A> input, final DynamicOps<T> ops,
                                                         final Map<String, T> out) {
                return input.isPresent() ? put(name, codec, input.get(), ops, out) : DataResult.success(out);
            }

            @Override
            public String toString() {
                return "OptionalField[" + name + ": " + codec + "]";
            }
        };
    }

    static <A> MapCodec<A> optionalField(final String name, final Codec<A> codec, final A defaultValue) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(final DynamicOps<T> ops, final Map<String, T> input) {
                final T value = input.get(name);
                if (value == null) {
                    return DataResult.success(defaultValue);
                }
                final DataResult<A> read = codec.parse(ops, value).mapError(m -> name + ": " + m);
                return read.resultOrPartial().isPresent() ? read : read.setPartial(defaultValue);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(final A input, final DynamicOps<T> ops, final Map<String, T> out) {
                return Objects.equals(input, defaultValue) ? DataResult.success(out) : put(name, codec, input, ops, out);
            }

            @Override
            public String toString() {
                return "OptionalField[" + name + ": " + codec + " = " + defaultValue + "]";
            }
        };
    }

    private static <A, T> DataResult<Map<String, T>> put(final String name, final Codec<A> codec, final A value,
                                                         final DynamicOps<T> ops, final Map<String, T> out) {
        return codec.encodeStart(ops, value).mapError(m -> name + ": " + m).map(t -> {
            out.put(name, t);
            return out;
        });
    }

    /** Runs a conversion; one that throws gives an error with the exception's message. */
    @SuppressWarnings("unchecked")
    static <R> DataResult<R> call(final Supplier<? extends DataResult<? extends R>> conversion) {
        // Turning a thrown RuntimeException into an error, with its message or "null", is this
        // stub's own; in the library a throwing xmap or flatXmap function throws out of encode and
        // decode.
        try {
            return (DataResult<R>) conversion.get();
        } catch (final RuntimeException e) {
            return DataResult.error(() -> String.valueOf(e.getMessage()));
        }
    }
}

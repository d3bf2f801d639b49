// Small working replacement for Mojang's serialization library (not the real one): only the members the project calls.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * One field of a record codec (its map codec and the getter that reads it from the object), and the builder of
 * record codecs:
 * <pre>{@code
 * Codec<Point> CODEC = RecordCodecBuilder.create(instance -> instance.group(
 *     Codec.INT.fieldOf("x").forGetter(Point::x),
 *     Codec.INT.optionalFieldOf("y", 0).forGetter(Point::y)
 * ).apply(instance, Point::new));
 * }</pre>
 * Groups take 1 to 16 fields. Decoding reads every field and reports all bad ones at once ("x: ...; y: ..."); when
 * each bad field has a partial value (e.g. an optional field's default) the error's partial value is the object built
 * from them. A constructor that throws (a record checking its values) gives an error with the exception's message.
 */
public final class RecordCodecBuilder<O, F> {

    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(final Function<O, F> getter, final MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    /** A field written by {@code codec} from what {@code getter} reads. */
    public static <O, F> RecordCodecBuilder<O, F> of(final Function<O, F> getter, final MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O, F> RecordCodecBuilder<O, F> of(final Function<O, F> getter, final String name, final Codec<F> codec) {
        return of(getter, codec.fieldOf(name));
    }

    /** A codec of maps holding the record's fields. */
    public static <O> Codec<O> create(final Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    /** The record's fields as entries of a map, to be part of a larger map (e.g. beside a "type" key). */
    public static <O> MapCodec<O> mapCodec(final Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    @SuppressWarnings("unchecked")
    private static <O> RecordCodecBuilder<O, O> build(final List<RecordCodecBuilder<O, ?>> fields,
                                                     final Function<Object[], O> make) {
        final MapCodec<O> record = new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(final DynamicOps<T> ops, final Map<String, T> input) {
                final Object[] values = new Object[fields.size()];
                final List<String> errors = new ArrayList<>();
                boolean whole = true;
                for (int i = 0; i < values.length; i++) {
                    final DataResult<?> read = fields.get(i).codec.decode(ops, input);
                    final Optional<?> value = read.resultOrPartial();
                    values[i] = value.orElse(null);
                    if (read instanceof DataResult.Error<?> error) {
                        errors.add(error.message());
                        whole &= value.isPresent();
                    }
                }
                final O made;
                // Unlike Mojang's library, where an exception thrown by the constructor escapes
                // decode uncaught, a RuntimeException here becomes an error result that carries no
                // partial value, even when every field had one; an exception with a null message
                // adds the text "null".
                try {
                    made = errors.isEmpty() || whole ? make.apply(values) : null;
                } catch (final RuntimeException e) {
                    errors.add(String.valueOf(e.getMessage()));
                    return DataResult.error(() -> String.join("; ", errors));
                }
                if (errors.isEmpty()) {
                    return DataResult.success(made);
                }
                final String message = String.join("; ", errors);
                return made == null ? DataResult.error(() -> message) : DataResult.error(() -> message, made);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(final O input, final DynamicOps<T> ops, final Map<String, T> out) {
                final List<String> errors = new ArrayList<>();
                for (final RecordCodecBuilder<O, ?> field : fields) {
                    final RecordCodecBuilder<O, Object> f = (RecordCodecBuilder<O, Object>) field;
                    f.codec.encode(f.getter.apply(input), ops, out).ifError(e -> errors.add(e.message()));
                }
                return errors.isEmpty() ? DataResult.success(out)
                    : DataResult.error(() -> String.join("; ", errors), out);
            }

            @Override
            public String toString() {
                return "Record" + fields.stream().map(f -> f.codec).toList();
            }
        };
        return new RecordCodecBuilder<>(Function.identity(), record);
    }

    /** What {@code create}'s function gets: groups the fields, then {@code apply} names the constructor. */
    public static final class Instance<O> {

        private Instance() {
        }

        /** A constant field with no entries. */
        public <F> RecordCodecBuilder<O, F> point(final F value) {
            return of(o -> value, MapCodec.unit(value));
        }

        public <F1> Product1<O, F1> group(final RecordCodecBuilder<O, F1> f1) {
            return new Product1<>(List.of(f1));
        }

        public <F1, F2> Product2<O, F1, F2> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2) {
            return new Product2<>(List.of(f1, f2));
        }

        public <F1, F2, F3> Product3<O, F1, F2, F3> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3) {
            return new Product3<>(List.of(f1, f2, f3));
        }

        public <F1, F2, F3, F4> Product4<O, F1, F2, F3, F4> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4) {
            return new Product4<>(List.of(f1, f2, f3, f4));
        }

        public <F1, F2, F3, F4, F5> Product5<O, F1, F2, F3, F4, F5> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5) {
            return new Product5<>(List.of(f1, f2, f3, f4, f5));
        }

        public <F1, F2, F3, F4, F5, F6> Product6<O, F1, F2, F3, F4, F5, F6> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6) {
            return new Product6<>(List.of(f1, f2, f3, f4, f5, f6));
        }

        public <F1, F2, F3, F4, F5, F6, F7> Product7<O, F1, F2, F3, F4, F5, F6, F7> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7) {
            return new Product7<>(List.of(f1, f2, f3, f4, f5, f6, f7));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8> Product8<O, F1, F2, F3, F4, F5, F6, F7, F8> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7, final RecordCodecBuilder<O, F8> f8) {
            return new Product8<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9> Product9<O, F1, F2, F3, F4, F5, F6, F7, F8, F9> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7, final RecordCodecBuilder<O, F8> f8, final RecordCodecBuilder<O, F9> f9) {
            return new Product9<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> Product10<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7, final RecordCodecBuilder<O, F8> f8, final RecordCodecBuilder<O, F9> f9, final RecordCodecBuilder<O, F10> f10) {
            return new Product10<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11> Product11<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7, final RecordCodecBuilder<O, F8> f8, final RecordCodecBuilder<O, F9> f9, final RecordCodecBuilder<O, F10> f10, final RecordCodecBuilder<O, F11> f11) {
            return new Product11<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12> Product12<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7, final RecordCodecBuilder<O, F8> f8, final RecordCodecBuilder<O, F9> f9, final RecordCodecBuilder<O, F10> f10, final RecordCodecBuilder<O, F11> f11, final RecordCodecBuilder<O, F12> f12) {
            return new Product12<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13> Product13<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7, final RecordCodecBuilder<O, F8> f8, final RecordCodecBuilder<O, F9> f9, final RecordCodecBuilder<O, F10> f10, final RecordCodecBuilder<O, F11> f11, final RecordCodecBuilder<O, F12> f12, final RecordCodecBuilder<O, F13> f13) {
            return new Product13<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14> Product14<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7, final RecordCodecBuilder<O, F8> f8, final RecordCodecBuilder<O, F9> f9, final RecordCodecBuilder<O, F10> f10, final RecordCodecBuilder<O, F11> f11, final RecordCodecBuilder<O, F12> f12, final RecordCodecBuilder<O, F13> f13, final RecordCodecBuilder<O, F14> f14) {
            return new Product14<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15> Product15<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7, final RecordCodecBuilder<O, F8> f8, final RecordCodecBuilder<O, F9> f9, final RecordCodecBuilder<O, F10> f10, final RecordCodecBuilder<O, F11> f11, final RecordCodecBuilder<O, F12> f12, final RecordCodecBuilder<O, F13> f13, final RecordCodecBuilder<O, F14> f14, final RecordCodecBuilder<O, F15> f15) {
            return new Product15<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, F16> Product16<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, F16> group(final RecordCodecBuilder<O, F1> f1, final RecordCodecBuilder<O, F2> f2, final RecordCodecBuilder<O, F3> f3, final RecordCodecBuilder<O, F4> f4, final RecordCodecBuilder<O, F5> f5, final RecordCodecBuilder<O, F6> f6, final RecordCodecBuilder<O, F7> f7, final RecordCodecBuilder<O, F8> f8, final RecordCodecBuilder<O, F9> f9, final RecordCodecBuilder<O, F10> f10, final RecordCodecBuilder<O, F11> f11, final RecordCodecBuilder<O, F12> f12, final RecordCodecBuilder<O, F13> f13, final RecordCodecBuilder<O, F14> f14, final RecordCodecBuilder<O, F15> f15, final RecordCodecBuilder<O, F16> f16) {
            return new Product16<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15, f16));
        }
    }

    /**
     * Mojang's library returns Products.P1 to P16 from com.mojang.datafixers rather than these
     * nested classes, so code that names those types will not find them in this stub; code that
     * only chains group(...).apply(...) is unaffected.
     */
    public static final class Product1<O, F1> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Product1(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final Function<F1, O> function) {
            // The instance argument is ignored here, whereas Mojang's library uses it as the
            // applicative that combines the fields.
            return build(fields, v -> function.apply((F1) v[0]));
        }
    }

    public static final class Product2<O, F1, F2> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Product2(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final BiFunction<F1, F2, O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1]));
        }
    }

    public static final class Product3<O, F1, F2, F3> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Product3(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final Function3<F1, F2, F3, O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2]));
        }
    }

    public static final class Product4<O, F1, F2, F3, F4> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Product4(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final Function4<F1, F2, F3, F4, O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3]));
        }
    }

    public static final class Product5<O, F1, F2, F3, F4, F5> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Product5(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final Function5<F1, F2, F3, F4, F5, O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4]));
        }
    }

    public static final class Product6<O, F1, F2, F3, F4, F5, F6> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Product6(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final Function6<F1, F2, F3, F4, F5, F6, O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5]));
        }
    }

    public static final class Product7<O, F1, F2, F3, F4, F5, F6, F7> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Product7(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final Function7<F1, F2, F3, F4, F5, F6, F7, O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6]));
        }
    }

    public static final class Product8<O, F1, F2, F3, F4, F5, F6, F7, F8> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Product8(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final Function8<F1, F2, F3, F4, F5, F6, F7, F8, O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7]));
        }
    }

    public static final class Product9<O, F1, F2, F3, F4, F5, F6, F7, F8, F9> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Product9(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final Function9<F1, F2, F3, F4, F5, F6, F7, F8, F9, O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8]));
        }
    }

    public static final class Product10<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Product10(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final Function10<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8], (F10) v[9]));
        }
    }

    public static final class Product11<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Product11(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final Function11<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8], (F10) v[9], (F11) v[10]));
        }
    }

    public static final class Product12<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Product12(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final Function12<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8], (F10) v[9], (F11) v[10], (F12) v[11]));
        }
    }

    public static final class Product13<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Product13(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final Function13<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8], (F10) v[9], (F11) v[10], (F12) v[11], (F13) v[12]));
        }
    }

    public static final class Product14<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Product14(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final Function14<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8], (F10) v[9], (F11) v[10], (F12) v[11], (F13) v[12], (F14) v[13]));
        }
    }

    public static final class Product15<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Product15(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final Function15<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8], (F10) v[9], (F11) v[10], (F12) v[11], (F13) v[12], (F14) v[13], (F15) v[14]));
        }
    }

    public static final class Product16<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, F16> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Product16(final List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(final Instance<O> instance, final Function16<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12, F13, F14, F15, F16, O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8], (F10) v[9], (F11) v[10], (F12) v[11], (F13) v[12], (F14) v[13], (F15) v[14], (F16) v[15]));
        }
    }

    /**
     * Mojang's library keeps Function3 to Function16 in com.mojang.datafixers.util rather than
     * nested in this class, so imports of that package will not resolve against this stub.
     */
    @FunctionalInterface
    public interface Function3<T1, T2, T3, R> {
        R apply(T1 t1, T2 t2, T3 t3);
    }

    @FunctionalInterface
    public interface Function4<T1, T2, T3, T4, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4);
    }

    @FunctionalInterface
    public interface Function5<T1, T2, T3, T4, T5, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5);
    }

    @FunctionalInterface
    public interface Function6<T1, T2, T3, T4, T5, T6, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6);
    }

    @FunctionalInterface
    public interface Function7<T1, T2, T3, T4, T5, T6, T7, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7);
    }

    @FunctionalInterface
    public interface Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8);
    }

    @FunctionalInterface
    public interface Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9);
    }

    @FunctionalInterface
    public interface Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10);
    }

    @FunctionalInterface
    public interface Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11);
    }

    @FunctionalInterface
    public interface Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11, T12 t12);
    }

    @FunctionalInterface
    public interface Function13<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11, T12 t12, T13 t13);
    }

    @FunctionalInterface
    public interface Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11, T12 t12, T13 t13, T14 t14);
    }

    @FunctionalInterface
    public interface Function15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11, T12 t12, T13 t13, T14 t14, T15 t15);
    }

    @FunctionalInterface
    public interface Function16<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11, T12 t12, T13 t13, T14 t14, T15 t15, T16 t16);
    }
}

// Small working replacement for Mojang's serialization library (not the real one): only the members the project calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * The outcome of an encode or decode: a value, or an error message with possibly a partial value (what could be
 * made of the input in spite of the error, e.g. a default for a refused field).
 */
public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {

    static <R> DataResult<R> success(final R value) {
        return new Success<>(value);
    }

    static <R> DataResult<R> error(final Supplier<String> message) {
        return new Error<>(message, Optional.empty());
    }

    static <R> DataResult<R> error(final Supplier<String> message, final R partial) {
        return new Error<>(message, Optional.ofNullable(partial));
    }

    /** The value when this is a success; empty for an error, even one with a partial value. */
    Optional<R> result();

    /** The error when this is one. */
    Optional<Error<R>> error();

    /** The value, or the partial value of an error. */
    Optional<R> resultOrPartial();

    /** The value, or the partial value of an error after passing its message to {@code onError}. */
    default Optional<R> resultOrPartial(final Consumer<String> onError) {
        error().ifPresent(e -> onError.accept(e.message()));
        return resultOrPartial();
    }

    default boolean isSuccess() {
        return this instanceof Success;
    }

    default boolean isError() {
        return this instanceof Error;
    }

    /** The value; an error throws {@link IllegalStateException} with its message. */
    default R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E;

    /** The value or the partial value; an error without one throws {@link IllegalStateException}. */
    default R getPartialOrThrow() {
        return resultOrPartial().orElseThrow(() -> new IllegalStateException(error().map(Error::message).orElse("")));
    }

    default R orElse(final R other) {
        return result().orElse(other);
    }

    <T> DataResult<T> map(Function<? super R, ? extends T> function);

    /** Chains another step; an error's partial value goes through it too and the messages are joined. */
    <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function);

    DataResult<R> mapError(UnaryOperator<String> function);

    /** An error with this partial value (a success is unchanged). */
    DataResult<R> setPartial(R partial);

    default DataResult<R> ifSuccess(final Consumer<? super R> action) {
        result().ifPresent(action);
        return this;
    }

    default DataResult<R> ifError(final Consumer<? super Error<R>> action) {
        error().ifPresent(action);
        return this;
    }

    /**
     * Success and Error here carry no Lifecycle, unlike the library's results, each of which
     * carries one.
     */
    record Success<R>(R value) implements DataResult<R> {
        @Override
        public Optional<R> result() {
            return Optional.ofNullable(value);
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.empty();
        }

        @Override
        public Optional<R> resultOrPartial() {
            return result();
        }

        @Override
        public <E extends Throwable> R getOrThrow(final Function<String, E> exception) {
            return value;
        }

        @Override
        public <T> DataResult<T> map(final Function<? super R, ? extends T> function) {
            return new Success<>(function.apply(value));
        }

        @Override
        public <T> DataResult<T> flatMap(final Function<? super R, ? extends DataResult<T>> function) {
            return function.apply(value);
        }

        @Override
        public DataResult<R> mapError(final UnaryOperator<String> function) {
            return this;
        }

        @Override
        public DataResult<R> setPartial(final R partial) {
            return this;
        }
    }

    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) implements DataResult<R> {
        public String message() {
            return messageSupplier.get();
        }

        @Override
        public Optional<R> result() {
            return Optional.empty();
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.of(this);
        }

        @Override
        public Optional<R> resultOrPartial() {
            return partialValue;
        }

        @Override
        public <E extends Throwable> R getOrThrow(final Function<String, E> exception) throws E {
            throw exception.apply(message());
        }

        @Override
        public <T> DataResult<T> map(final Function<? super R, ? extends T> function) {
            return new Error<>(messageSupplier, partialValue.map(function));
        }

        @Override
        public <T> DataResult<T> flatMap(final Function<? super R, ? extends DataResult<T>> function) {
            if (partialValue.isEmpty()) {
                return new Error<>(messageSupplier, Optional.empty());
            }
            final DataResult<T> next = function.apply(partialValue.get());
            return switch (next) {
                case Success<T> s -> new Error<>(messageSupplier, s.result());
                case Error<T> e -> new Error<>(() -> message() + "; " + e.message(), e.partialValue());
            };
        }

        @Override
        public DataResult<R> mapError(final UnaryOperator<String> function) {
            return new Error<>(() -> function.apply(message()), partialValue);
        }

        @Override
        public DataResult<R> setPartial(final R partial) {
            return new Error<>(messageSupplier, Optional.ofNullable(partial));
        }

        @Override
        public String toString() {
            return "DataResult.Error[" + message() + "]" + partialValue.map(p -> " partial " + p).orElse("");
        }
    }
}

/*
 * Builds the engine's number converters, which turn a model number into text through
 * Numbers.current() and parse text back into a Conversion holding either a value or a translatable
 * error. The factory methods check their arguments once, so each converter record can rely on a
 * proper range. Parsing, range checks and error messages then run on every call against the
 * current Numbers instance.
 */
package org.renvebex.strata.core.state;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.renvebex.strata.api.state.Conversion;
import org.renvebex.strata.api.state.Converter;
import org.renvebex.strata.api.state.ConverterFactory;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.core.text.Numbers;

/**
 * The engine factory of model-to-view converters.
 */
public final class ConverterFactoryImpl implements ConverterFactory {

  /**
   * The one shared instance, since the constructor is private.
   */
  public static final ConverterFactoryImpl INSTANCE = new ConverterFactoryImpl();

  /**
   * The most fraction digits a decimal converter accepts.
   */
  public static final int MAX_DECIMALS = 15;

  private ConverterFactoryImpl() {
  }

  @Override
  public Converter<Integer, String> integer(final int min, final int max) {
    // Equal bounds are allowed and give a converter that accepts exactly one value.
    if (min > max) {
      throw new IllegalArgumentException("Min " + min + " is greater than max " + max);
    }
    return new IntegerConverter(min, max);
  }

  @Override
  public Converter<Double, String> decimal(final double min, final double max, final int decimals) {
    // NaN fails every comparison, so it must be rejected explicitly; infinite bounds pass and
    // leave that side open.
    if (Double.isNaN(min) || Double.isNaN(max) || min > max) {
      throw new IllegalArgumentException("Not a range: " + min + " to " + max);
    }
    if (decimals < 0 || decimals > MAX_DECIMALS) {
      throw new IllegalArgumentException("Decimals must be from 0 to " + MAX_DECIMALS + ": " + decimals);
    }
    return new DecimalConverter(min, max, decimals);
  }

  private record IntegerConverter(int min, int max) implements Converter<Integer, String> {

    @Override
    public String toView(final Integer model) {
      return model == null ? "" : Numbers.current().format(model.intValue(), 0);
    }

    @Override
    public Conversion<Integer> toModel(final String view) {
      final var numbers = Numbers.current();
      final var parsed = view == null ? null : numbers.parse(view, true);
      // A nonzero value whose stripped scale is positive has a fraction: "12.50" strips to 12.5,
      // scale 1, and is rejected, while "12.00" strips to 12 and passes; zero passes at any scale.
      if (parsed == null
          || parsed.signum() != 0 && parsed.stripTrailingZeros().scale() > 0
          || parsed.compareTo(BigDecimal.valueOf(this.min)) < 0
          || parsed.compareTo(BigDecimal.valueOf(this.max)) > 0) {
        return Conversion.invalid(message(numbers));
      }
      // The range check above keeps the value inside int, so intValueExact cannot throw here.
      return Conversion.valid(parsed.intValueExact());
    }

    private Text message(final Numbers numbers) {
      if (this.min == Integer.MIN_VALUE && this.max == Integer.MAX_VALUE) {
        return Text.translatable("strata.validation.integer");
      }
      return Text.translatable("strata.validation.integer_range", numbers.format(this.min, 0), numbers.format(this.max, 0));
    }

  }

  private record DecimalConverter(double min, double max, int decimals) implements Converter<Double, String> {

    @Override
    public String toView(final Double model) {
      return model == null ? "" : Numbers.current().format(model.doubleValue(), this.decimals);
    }

    @Override
    public Conversion<Double> toModel(final String view) {
      final var numbers = Numbers.current();
      final var parsed = view == null ? null : numbers.parse(view, true);
      if (parsed == null) {
        return Conversion.invalid(message(numbers));
      }
      // Rounding comes before the range check: with two decimals and max 1, "1.004" becomes 1.00
      // and is accepted, while "1.005" becomes 1.01 and is rejected.
      final var value = parsed.setScale(this.decimals, RoundingMode.HALF_UP).doubleValue();
      // A parsed number too large for a double turns into an infinity and is rejected here.
      if (!Double.isFinite(value) || value < this.min || value > this.max) {
        return Conversion.invalid(message(numbers));
      }
      // Normalizes a negative zero to zero.
      return Conversion.valid(value == 0D ? 0D : value);
    }

    private Text message(final Numbers numbers) {
      if (this.min == Double.NEGATIVE_INFINITY && this.max == Double.POSITIVE_INFINITY) {
        return Text.translatable("strata.validation.decimal");
      }
      return Text.translatable("strata.validation.decimal_range",
          numbers.format(this.min, 0, this.decimals), numbers.format(this.max, 0, this.decimals));
    }

  }

}

/*
 * Checks the integer and decimal converters from ConverterFactoryImpl. Texts go in through toModel
 * and values come out through toView, with rejections read as translatable messages. A translator
 * that translates nothing and reports the US locale is installed before any test, which fixes the
 * grouping and decimal separators the expected values use. The last test wraps a text property key
 * in a converter and checks reads, writes and the rejection reason.
 */
package org.renvebex.strata.core.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renvebex.strata.api.state.Conversion;
import org.renvebex.strata.api.state.Converter;
import org.renvebex.strata.api.state.PropertyKey;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.core.text.Translations;
import org.renvebex.strata.spi.Translator;

/** How typed text converts to model values and back, and what a rejection reports. */
class ConversionRulesTest {

    private static final ConverterFactoryImpl CONVERTERS = ConverterFactoryImpl.INSTANCE;

    @BeforeAll
    static void english() {
        // Installed once for the whole class, before any converter parses.
        Translations.setTranslator(new Translator() {
            @Override
            public Optional<String> translate(final String key) {
                return Optional.empty();
            }

            @Override
            public long version() {
                return 1;
            }

            @Override
            public Locale locale() {
                return Locale.US;
            }
        });
    }

    /**
     * Folds both outcomes into one Object, the value or the message, so a single assertEquals
     * checks either. The switch needs no default because it covers both cases of Conversion.
     */
    private static <M> Object model(final Converter<M, String> converter, final String view) {
        return switch (converter.toModel(view)) {
            case Conversion.Valid<M> valid -> valid.value();
            case Conversion.Invalid<M> invalid -> invalid.message();
        };
    }

    @Test
    void integersTakeWholeNumbersInTheirRangeOnly() {
        final Converter<Integer, String> age = CONVERTERS.integer(0, 10_000);
        // Surrounding spaces are ignored.
        assertEquals(42, model(age, " 42 "));
        // A zero fraction still counts as a whole number.
        assertEquals(3, model(age, "3.00"));
        assertEquals(0, model(age, "0.0"));
        assertEquals(1234, model(age, "1,234"));
        // The bounds appear in the message as plain digits, 10000 without grouping.
        final Text range = Text.translatable("strata.validation.integer_range", "0", "10000");
        // Fractions, values over the maximum and malformed text like "4-2" all report the range
        // message, not the plain one.
        assertEquals(range, model(age, "3.5"));
        assertEquals(range, model(age, "10001"));
        assertEquals(range, model(age, "4-2"));
        // With the full int range, unparsable text gets the plain integer message.
        assertEquals(Text.translatable("strata.validation.integer"),
            model(CONVERTERS.integer(Integer.MIN_VALUE, Integer.MAX_VALUE), "x"));
        assertEquals("1234", age.toView(1234));
        assertEquals("", age.toView(null));
    }

    @Test
    void decimalsRoundBeforeTheRangeIsChecked() {
        // Two decimals: 1.004 rounds to 1.00 and stays in range, while 1.005 rounds to 1.01, which
        // passes the maximum of 1.
        final Converter<Double, String> share = CONVERTERS.decimal(0, 1, 2);
        assertEquals(1.0, model(share, "1.004"));
        assertEquals(Text.translatable("strata.validation.decimal_range", "0", "1"), model(share, "1.005"));
        // -0.001 rounds to zero, which the minimum 0 accepts.
        assertEquals(0.0, model(share, "-0.001"));
        assertEquals(0.5, model(share, ".5"));
        // The view is padded to the set number of decimals.
        assertEquals("0.50", share.toView(0.5));
        assertEquals(Text.translatable("strata.validation.decimal"),
            model(CONVERTERS.decimal(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 0), "1e3"));
    }

    @Test
    void convertersRefuseImpossibleSettings() {
        // A minimum above the maximum, a NaN bound and more than MAX_DECIMALS decimals are all
        // refused when the converter is made.
        assertThrows(IllegalArgumentException.class, () -> CONVERTERS.integer(2, 1));
        assertThrows(IllegalArgumentException.class, () -> CONVERTERS.decimal(Double.NaN, 1, 2));
        assertThrows(IllegalArgumentException.class, () -> CONVERTERS.decimal(0, 1, ConverterFactoryImpl.MAX_DECIMALS + 1));
    }

    @Test
    void aConvertedPropertyReadsNullAndReportsWhyWhenItsTextIsRejected() {
        final String[] field = {"7"};
        final PropertyKey<Object, String> text = PropertyKey.of("text", owner -> field[0], (owner, value) -> field[0] = value);
        // The converted key reads and writes through the same text getter and setter.
        final PropertyKey<Object, Integer> number = text.convert(CONVERTERS.integer(0, 10));
        assertEquals(7, number.reader().apply(this));
        field[0] = "11";
        // Out-of-range text reads as null, and check reports the range message for bounds 0 and
        // 10.
        assertNull(number.reader().apply(this));
        assertEquals(Conversion.invalid(Text.translatable("strata.validation.integer_range", "0", "10")),
            number.check().apply(this));
        // Writing 5 stores its view text.
        number.writer().accept(this, 5);
        assertEquals("5", field[0]);
        assertEquals("text", number.name());
    }
}

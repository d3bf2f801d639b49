package org.renvebex.strata.spi;

import java.util.Locale;
import java.util.Optional;

import org.renvebex.strata.api.text.PluralCategory;

/**
 * Translates a message key to the current language.
 */
public interface Translator {

    /**
     * A translator with no catalogs: it translates nothing.
     */
    public static final Translator NONE = new Translator() {

        @Override
        public Optional<String> translate(final String key) {
            return Optional.empty();
        }

        @Override
        public long version() {
            // The version is constant, so anything cached against this translator never becomes
            // stale.
            return 0L;
        }

    };

    /**
     * Translates a key to the current language.
     *
     * @param key The key.
     * @return The translation, or empty when there is none.
     */
    Optional<String> translate(String key);

    /**
     * A counter this translator moves when its catalog changes.
     *
     * @return The version.
     */
    long version();

    /**
     * The language this translates to. The default is the JVM's default format locale.
     *
     * @return The locale.
     */
    public default Locale locale() {
        // This uses the FORMAT category rather than the plain default locale, so plural rules
        // follow the format locale.
        return Locale.getDefault(Locale.Category.FORMAT);
    }

    /**
     * Which plural form a count takes in this translator's locale.
     *
     * @param count The count.
     * @return The plural form.
     */
    public default PluralCategory plural(final long count) {
        // The plural form follows `locale()`, so overriding the locale also changes how counts are
        // classified.
        return PluralCategory.of(this.locale(), count);
    }

}

package org.renvebex.strata.minecraft;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;

import org.renvebex.strata.core.StrataCore;
import org.renvebex.strata.spi.Translator;

/**
 * A {@link Translator} resolving through Minecraft's active {@link Language}; a newly loaded language bumps the
 * version.
 */
final class MinecraftTranslator implements Translator {
    /**
     * Strata's button keys, falling back to vanilla's own labels when no translation for them is loaded.
     */
    private static final Map<String, String> VANILLA = Map.of(
            "strata.button.ok", "gui.ok",
            "strata.button.cancel", "gui.cancel",
            "strata.button.yes", "gui.yes",
            "strata.button.no", "gui.no"
    );

    private static boolean installed;

    private final AtomicLong version = new AtomicLong();
    // Language instances are swapped on reloads, so a changed identity means a new version.
    private volatile Language seen;
    private volatile Locale locale = Locale.US;

    private MinecraftTranslator() {
    }

    /**
     * Installs the translator with Strata once; later calls do nothing.
     */
    static synchronized void install() {
        if (!MinecraftTranslator.installed) {
            MinecraftTranslator.installed = true;
            StrataCore.setTranslator(new MinecraftTranslator());
        }
    }

    @Override
    public Optional<String> translate(final String key) {
        final Language language = Language.getInstance();
        // A translation loaded for Strata's own key wins over the vanilla fallback.
        if (language.has(key)) return Optional.of(language.getOrDefault(key));

        final String vanilla = MinecraftTranslator.VANILLA.get(key);
        // Only the four button keys have a fallback; any other missing key is empty, not the key
        // itself.
        if (vanilla != null && language.has(vanilla)) return Optional.of(language.getOrDefault(vanilla));

        return Optional.empty();
    }

    @Override
    public long version() {
        final Language language = Language.getInstance();
        // Compared by identity, so a reloaded language with the same contents still counts as new,
        // and the first call always bumps from 0 to 1.
        if (language != this.seen) {
            this.seen = language;
            // The locale is refreshed only with the version, so it can lag the selected language
            // until a new Language instance appears.
            this.locale = MinecraftTranslator.selectedLocale();
            this.version.incrementAndGet();
        }
        return this.version.get();
    }

    @Override
    public Locale locale() {
        // Called for its side effect: it refreshes the locale before it is read.
        version();
        return this.locale;
    }

    /**
     * The locale for the language selected in the game, or {@link Locale#US} when there is none.
     */
    private static Locale selectedLocale() {
        final Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null || minecraft.getLanguageManager() == null
                ? Locale.US
                : MinecraftTranslator.localeOf(minecraft.getLanguageManager().getSelected());
    }

    /**
     * A Minecraft language code as a {@link Locale}. An unknown language falls back to English and an unknown region
     * to none.
     */
    static Locale localeOf(final String code) {
        // Splits at the first underscore only. Example: "en_us" gives language "en" and region
        // "US".
        final String[] parts = code.toLowerCase(Locale.ROOT).split("_", 2);

        String language = parts[0];
        // A code with no region and an unknown language keeps its first two letters when those
        // name a known language; longer unknown codes with a region go straight to English.
        if (!Known.LANGUAGES.contains(language) && parts.length == 1 && language.length() > 2
                && Known.LANGUAGES.contains(language.substring(0, 2))) {
            language = language.substring(0, 2);
        }
        if (!Known.LANGUAGES.contains(language)) language = "en";

        final String region = parts.length > 1 ? parts[1].toUpperCase(Locale.ROOT) : "";
        // An unknown region is dropped rather than kept, so the locale is never one the JDK has no
        // country for.
        return Known.COUNTRIES.contains(region) ? Locale.of(language, region) : Locale.of(language);
    }

    /**
     * The languages and countries the JDK knows, computed once on first use.
     */
    private static final class Known {
        /**
         * Held in a nested class so the JDK's locale lists are built only when a code is first
         * converted.
         */
        static final Set<String> LANGUAGES = Arrays.stream(Locale.getAvailableLocales())
                .map(Locale::getLanguage)
                .filter(language -> !language.isEmpty())
                .collect(Collectors.toUnmodifiableSet());
        static final Set<String> COUNTRIES = Set.of(Locale.getISOCountries());
    }
}

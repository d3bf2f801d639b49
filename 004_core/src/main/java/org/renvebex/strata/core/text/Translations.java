package org.renvebex.strata.core.text;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.renvebex.strata.api.text.PluralCategory;
import org.renvebex.strata.spi.Translator;

/**
 * The built-in translations and the installed {@link Translator}. The installed translator is consulted first,
 * then {@link #DEFAULTS}.
 */
public final class Translations
{
    /**
     * The built-in texts, by key.
     */
    public static final Map<String, String> DEFAULTS = Map.ofEntries(
            Map.entry("strata.button.ok", "OK"),
            Map.entry("strata.button.cancel", "Cancel"),
            Map.entry("strata.button.yes", "Yes"),
            Map.entry("strata.button.no", "No"),
            Map.entry("strata.button.close", "Close"),

            Map.entry("strata.password.show", "Show password"),
            Map.entry("strata.password.hide", "Hide password"),

            Map.entry("strata.date.placeholder", "Pick a date"),
            Map.entry("strata.time.placeholder", "Pick a time"),
            Map.entry("strata.datetime.placeholder", "Pick a date and time"),
            Map.entry("strata.calendar.title", "%1$s %2$s"),
            Map.entry("strata.calendar.decade", "%1$s - %2$s"),

            // In the range entries %1$s and %2$s are the endpoints.
            Map.entry("strata.validation.integer", "Enter a whole number"),
            Map.entry("strata.validation.integer_range", "Enter a whole number from %1$s to %2$s"),
            Map.entry("strata.validation.decimal", "Enter a number"),
            Map.entry("strata.validation.decimal_range", "Enter a number from %1$s to %2$s"),

            Map.entry("strata.edit.undo", "Undo"),
            Map.entry("strata.edit.redo", "Redo"),
            Map.entry("strata.edit.cut", "Cut"),
            Map.entry("strata.edit.copy", "Copy"),
            Map.entry("strata.edit.paste", "Paste"),
            Map.entry("strata.edit.delete", "Delete"),
            Map.entry("strata.edit.select_all", "Select all"),

            // Modifier names and the separator between the keys of a chord.
            Map.entry("strata.modifier.control", "Ctrl"),
            Map.entry("strata.modifier.alt", "Alt"),
            Map.entry("strata.modifier.shift", "Shift"),
            Map.entry("strata.modifier.super", "Super"),
            Map.entry("strata.modifier.separator", "+"),

            // Key names.
            Map.entry("strata.key.unknown", "?"),
            Map.entry("strata.key.space", "Space"),
            Map.entry("strata.key.escape", "Esc"),
            Map.entry("strata.key.enter", "Enter"),
            Map.entry("strata.key.tab", "Tab"),
            Map.entry("strata.key.backspace", "Backspace"),
            Map.entry("strata.key.insert", "Ins"),
            Map.entry("strata.key.delete", "Del"),
            Map.entry("strata.key.left", "Left"),
            Map.entry("strata.key.right", "Right"),
            Map.entry("strata.key.up", "Up"),
            Map.entry("strata.key.down", "Down"),
            Map.entry("strata.key.page_up", "PgUp"),
            Map.entry("strata.key.page_down", "PgDn"),
            Map.entry("strata.key.home", "Home"),
            Map.entry("strata.key.end", "End"),
            Map.entry("strata.key.caps_lock", "Caps Lock"),
            Map.entry("strata.key.num_lock", "Num Lock"),
            Map.entry("strata.key.scroll_lock", "Scroll Lock"),
            Map.entry("strata.key.print_screen", "PrtSc"),
            Map.entry("strata.key.pause", "Pause"),
            Map.entry("strata.key.keypad", "Num %1$s"),
            Map.entry("strata.key.left_shift", "Shift"),
            Map.entry("strata.key.right_shift", "Shift"),
            Map.entry("strata.key.left_control", "Ctrl"),
            Map.entry("strata.key.right_control", "Ctrl"),
            Map.entry("strata.key.left_alt", "Alt"),
            Map.entry("strata.key.right_alt", "Alt"),
            Map.entry("strata.key.left_super", "Super"),
            Map.entry("strata.key.right_super", "Super"),
            Map.entry("strata.key.menu", "Menu")
    );

    private static final System.Logger LOGGER = System.getLogger(Translations.class.getName());
    /**
     * Keys already reported as missing, so each logs only once until the translator changes.
     */
    private static final Set<String> MISSING = ConcurrentHashMap.newKeySet();
    /**
     * Counts translator replacements; it forms the high bits of version.
     */
    private static final AtomicLong REPLACED = new AtomicLong();

    /**
     * Volatile so a translator installed on one thread is seen by readers on others without
     * locking.
     */
    private static volatile Translator translator = Translator.NONE;

    private Translations() {}

    /**
     * The installed translator, {@link Translator#NONE} until another is set.
     */
    public static Translator translator()
    {
        return translator;
    }

    /**
     * Installs {@code translator}, forgets which missing keys were already reported and changes {@link #version()}.
     */
    public static void setTranslator(Translator translator)
    {
        Translations.translator = Objects.requireNonNull(translator, "translator");
        // The counter goes up before MISSING is cleared.
        REPLACED.incrementAndGet();
        MISSING.clear();
    }

    /**
     * Reads {@code key} from the installed translator and then the defaults.
     *
     * <p>A key that neither knows is returned as it is; the first miss of each key is logged.</p>
     */
    public static String translate(String key)
    {
        final String found = lookup(key);
        if (found != null) {
            return found;
        }

        // The set's add result decides logging, so two threads missing the same key at once log it
        // only once.
        if (MISSING.add(key)) {
            LOGGER.log(System.Logger.Level.WARNING, "No translation for " + key);
        }
        // Returning the key itself leaves visible text on screen instead of nothing.
        return key;
    }

    /**
     * As {@link #translate}, but a missing key gives {@code null} and nothing is logged.
     */
    public static String lookup(String key)
    {
        // The translator's answer wins over DEFAULTS, so it can override a built-in text; an empty
        // Optional falls through to the defaults.
        final String translated = translator.translate(key).orElse(null);
        return translated != null ? translated : DEFAULTS.get(key);
    }

    /**
     * Reads {@code <key>.<suffix>} for the plural category of {@code count}, falling back to the
     * {@link PluralCategory#OTHER} form.
     */
    public static String translatePlural(String key, long count)
    {
        PluralCategory category;
        try {
            // Only the installed translator picks the category, with no locale given here.
            category = translator.plural(count);
        } catch (RuntimeException e) {
            // A failing translator falls back to the OTHER form.
            LOGGER.log(System.Logger.Level.WARNING, "The translator failed to give the plural of " + count, e);
            category = null;
        }
        // OTHER is skipped here because the final fallback reads it anyway, and a null category
        // goes straight there.
        if (category != null && category != PluralCategory.OTHER) {
            final String found = lookup(key + "." + category.suffix());
            if (found != null) {
                return found;
            }
        }
        // Going through translate, not lookup, means a missing OTHER form is logged and returns
        // the suffixed key.
        return translate(key + "." + PluralCategory.OTHER.suffix());
    }

    /**
     * A number that changes whenever the translator is replaced or reports a new version.
     */
    public static long version()
    {
        // The replacement count is shifted 40 bits and XORed with the translator's version.
        // Example: two replacements and translator version 5 give (2 << 40) ^ 5. Translator
        // versions at or above 2^40 overlap the count bits.
        return (REPLACED.get() << 40) ^ translator.version();
    }
}

// Stand-in for Minecraft's Language (not the real game): only the members the project calls.
package net.minecraft.locale;

import java.util.Map;

/** The loaded translations. {@link #inject} swaps in a new set, as loading a language does. */
public class Language {
    private static volatile Language instance = new Language(Map.of(
            "gui.ok", "OK",
            "gui.cancel", "Cancel",
            "gui.yes", "Yes",
            "gui.no", "No"));

    private final Map<String, String> entries;

    public Language(final Map<String, String> entries) {
        this.entries = Map.copyOf(entries);
    }

    public static Language getInstance() {
        return instance;
    }

    /** Makes {@code language} the loaded one. */
    public static void inject(final Language language) {
        instance = language;
    }

    public boolean has(final String key) {
        return this.entries.containsKey(key);
    }

    /** The translation, or the key itself when there is none. */
    public String getOrDefault(final String key) {
        return this.entries.getOrDefault(key, key);
    }
}

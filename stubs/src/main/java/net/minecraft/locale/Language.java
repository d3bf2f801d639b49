// Stand-in for Minecraft's Language (not the real game): only the members the project calls.
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The loaded translations. {@link #inject} swaps in a new set, as loading a language does. At first they are a few
 * built-in entries with, over them, every {@code assets/<ns>/lang/en_us.json} on the class path for the namespaces
 * {@code minecraft}, {@code strata} and {@code sgcraft} (in that order; a later file wins).
 */
public class Language {
    private static final List<String> NAMESPACES = List.of("minecraft", "strata", "sgcraft");

    private static volatile Language instance = new Language(loadDefault());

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

    /** The built-in entries, then the class path's {@code en_us} files. */
    private static Map<String, String> loadDefault() {
        final Map<String, String> entries = new HashMap<>(Map.of(
                "gui.ok", "OK",
                "gui.cancel", "Cancel",
                "gui.yes", "Yes",
                "gui.no", "No"));
        final ClassLoader context = Thread.currentThread().getContextClassLoader();
        final ClassLoader loader = context != null ? context : Language.class.getClassLoader();
        for (final String namespace : NAMESPACES) {
            final String file = "assets/" + namespace + "/lang/en_us.json";
            try {
                for (final URL url : Collections.list(loader.getResources(file))) {
                    try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        // Values are kept as written, while Minecraft's loader rewrites %d and %f
                        // placeholders to %s.
                        JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                                .forEach(entry -> entries.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
            } catch (final IOException e) {
                throw new UncheckedIOException("Cannot read " + file, e);
            }
        }
        return entries;
    }

    public boolean has(final String key) {
        return this.entries.containsKey(key);
    }

    /** The translation, or the key itself when there is none. */
    public String getOrDefault(final String key) {
        return this.entries.getOrDefault(key, key);
    }
}

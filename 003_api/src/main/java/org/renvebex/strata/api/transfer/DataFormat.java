package org.renvebex.strata.api.transfer;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.visual.PixelBuffer;

/**
 * Identifies a payload kind in a Transfer. The class keeps the default identity equality, so two
 * formats match only when they are the same object. That is why MIME formats are interned and
 * local ones never are.
 */
public final class DataFormat<T> {

    /**
     * Holds only MIME formats, keyed by lower-cased type. The concurrent map makes interning from
     * several threads yield one instance per type.
     */
    private static final Map<String, DataFormat<String>> MIME = new ConcurrentHashMap<>();

    /** {@code text/plain}. */
    public static final DataFormat<String> TEXT = mime("text/plain");

    /** Styled display text. */
    public static final DataFormat<Text> STYLED_TEXT = new DataFormat<>("strata:styled_text", Text.class, null, false);

    /** A non-empty list of file paths. */
    public static final DataFormat<List<Path>> FILES = new DataFormat<>("strata:files", (Class) List.class, null, false);

    /** An image. */
    public static final DataFormat<PixelBuffer> IMAGE = new DataFormat<>("strata:image", PixelBuffer.class, null, false);

    /**
     * For MIME formats this is the lower-cased MIME type itself.
     */
    private final String name;

    private final Class<T> type;

    /**
     * Null unless the format came from mime().
     */
    private final String mimeType;

    private final boolean local;

    private DataFormat(final String name, final Class<T> type, final String mimeType, final boolean local) {
        this.name = name;
        this.type = type;
        this.mimeType = mimeType;
        this.local = local;
    }

    /**
     * Gets the {@link DataFormat} for {@code mimeType} - interning, so the same MIME type,
     * in any letter case, is always the same format.
     */
    public static DataFormat<String> mime(final String mimeType) {
        // The input is lower-cased before checking. For example, "Text/Plain" and "text/plain"
        // both map to the single TEXT instance.
        Objects.requireNonNull(mimeType, "mimeType");
        final String type = mimeType.toLowerCase(Locale.ROOT);
        final int slash = type.indexOf('/');
        // Requires exactly one slash with text on both sides and no whitespace or ';'. Parameters
        // are therefore rejected: "text/plain; charset=utf-8" throws, as do "/x", "x/" and
        // "a/b/c".
        if (slash <= 0 || slash == type.length() - 1 || type.indexOf('/', slash + 1) >= 0
                || type.chars().anyMatch(c -> Character.isWhitespace(c) || c == ';')) {
            throw new IllegalArgumentException("Not a MIME type: " + mimeType);
        }
        // computeIfAbsent is atomic on a ConcurrentHashMap, so racing callers get the same
        // instance, which identity equality depends on.
        return MIME.computeIfAbsent(type, key -> new DataFormat<>(key, String.class, key, false));
    }

    /**
     * Creates a format local to this process. Every call gives a distinct format, whatever
     * its {@code name}.
     *
     * @param name the format's name
     * @param type what carries it
     * @param <T> the payload
     * @return a local format
     */
    public static <T> DataFormat<T> local(final String name, final Class<T> type) {
        // No interning, so two local formats with the same name and type are still different keys.
        return new DataFormat<>(Objects.requireNonNull(name, "name"), Objects.requireNonNull(type, "type"), null, true);
    }

    /**
     * Gets the format's name.
     *
     * @return the name
     */
    public String name() {
        return this.name;
    }

    /**
     * Gets what carries the format.
     *
     * @return the payload type
     */
    public Class<T> type() {
        return this.type;
    }

    /**
     * Gets the MIME type, if the format has one.
     *
     * @return the MIME type, or nothing
     */
    public Optional<String> mimeType() {
        return Optional.ofNullable(this.mimeType);
    }

    /**
     * Gets whether the format is local to its process.
     *
     * @return {@code true} if local
     */
    public boolean isLocal() {
        return this.local;
    }

    @Override
    public String toString() {
        return "DataFormat[" + this.name + "]";
    }
}

package org.renvebex.strata.api.file;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.renvebex.strata.api.text.Text;

/**
 * What a file dialog is asked to show: its title, the folder it opens in, a suggested name and
 * the offered filters.
 *
 * @param title the dialog's title
 * @param start the folder it opens in, or {@code null} for the default
 * @param suggestedName the name a surface may offer to write under ({@code ""} for none)
 * @param filters the offered filters
 */
public record FileDialog(Text title, Path start, String suggestedName, List<FileDialog.Filter> filters) {

    /**
     * The title and suggested name must not be null, while the start may be; filters are copied so
     * later edits to the caller's list cannot reach the record, and a null list or null element
     * throws.
     */
    public FileDialog {
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(suggestedName, "suggestedName");
        filters = List.copyOf(filters);
    }

    /**
     * A dialog titled like this.
     *
     * @param title the title
     * @return the dialog
     */
    public static FileDialog of(final Text title) {
        // Empty filters means every file is shown; the empty suggested name means no name is
        // offered.
        return new FileDialog(title, null, "", List.of());
    }

    /**
     * The folder it opens in.
     *
     * @param start the folder
     * @return the dialog
     */
    public FileDialog withStart(final Path start) {
        // Once set here, the start cannot be reset to null through this method.
        return new FileDialog(this.title, Objects.requireNonNull(start, "start"), this.suggestedName, this.filters);
    }

    /**
     * The name a surface may offer to write under.
     *
     * @param name the suggested name
     * @return the dialog
     */
    public FileDialog withSuggestedName(final String name) {
        return new FileDialog(this.title, this.start, Objects.requireNonNull(name, "name"), this.filters);
    }

    /**
     * Offers another filter, in the order given.
     *
     * @param name the filter's name
     * @param extensions the file extensions it offers, without a dot
     * @return the dialog
     */
    public FileDialog withFilter(final Text name, final String... extensions) {
        // The existing list is immutable, so a mutable copy takes the new filter, and the
        // constructor copies it again to freeze it.
        final List<Filter> all = new ArrayList<>(this.filters);
        all.add(new Filter(name, List.of(extensions)));
        return new FileDialog(this.title, this.start, this.suggestedName, all);
    }

    /**
     * A named set of offered extensions.
     *
     * @param name the filter's name
     * @param extensions the file extensions it offers, without a dot
     */
    public record Filter(Text name, List<String> extensions) {

        /**
         * Each extension is checked and lowered to a canonical form, so "PNG" and "png" become the
         * same entry.
         */
        public Filter {
            Objects.requireNonNull(name, "name");
            final List<String> checked = new ArrayList<>(extensions.size());
            for (final String extension : extensions) {
                Objects.requireNonNull(extension, "extension");
                // an extension is a single non-empty token without dots, slashes or whitespace
                if (extension.isEmpty() || extension.chars().anyMatch(c -> c == '.' || c == '/' || c == '\\' || Character.isWhitespace(c))) {
                    throw new IllegalArgumentException("Not a file extension: \"" + extension + "\"");
                }
                // Locale.ROOT keeps the lowering locale-independent, so that "I" never becomes a
                // dotless i.
                checked.add(extension.toLowerCase(Locale.ROOT));
            }
            // An empty filter would match nothing, so it is refused rather than offered.
            if (checked.isEmpty()) {
                throw new IllegalArgumentException("A filter needs at least one extension");
            }
            extensions = List.copyOf(checked);
        }

        /**
         * Whether a file carries one of the offered extensions, upper case included.
         *
         * @param file the file
         * @return {@code true} if it is offered
         */
        public boolean accepts(final Path file) {
            final Path name = file.getFileName();
            // A root path such as "/" has no file name, and it is never accepted.
            if (name == null) {
                return false;
            }
            final String lower = name.toString().toLowerCase(Locale.ROOT);
            for (final String extension : this.extensions) {
                // The dot is required, so "png" does not match a file named "png";
                // "archive.tar.gz" matches "gz" but not "tar.gz", since dots are barred in
                // extensions.
                if (lower.endsWith("." + extension)) {
                    return true;
                }
            }
            return false;
        }

    }

}

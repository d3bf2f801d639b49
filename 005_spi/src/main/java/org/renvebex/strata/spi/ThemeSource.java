package org.renvebex.strata.spi;

import java.util.List;
import java.util.Optional;

import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.api.theme.ThemeId;
import org.renvebex.strata.api.theme.Themes;

/**
 * Where a host finds its themes: compiled base themes and raw theme documents.
 */
public interface ThemeSource {

    /**
     * The source that ships no themes.
     */
    ThemeSource NONE = new ThemeSource() {

        @Override
        public Optional<Theme> base(final ThemeId id) {
            return Optional.empty();
        }

        @Override
        public List<ThemeDocument> documents(final ThemeId id) {
            return List.of();
        }

        @Override
        public long version() {
            // The version never changes because there are never any documents to change.
            return 0L;
        }

    };

    /**
     * A compiled base theme this source holds itself.
     *
     * @param id The theme's identifier.
     * @return The compiled base theme, when this source has one.
     */
    Optional<Theme> base(ThemeId id);

    /**
     * The base document layers of a theme. The default is an empty list.
     *
     * @param id The theme's identifier.
     * @return The layers.
     */
    default List<ThemeDocument> bases(final ThemeId id) {
        // With no base layers by default, `documents` alone supplies a theme's content.
        return List.of();
    }

    /**
     * Every document of a theme.
     *
     * @param id The theme's identifier.
     * @return The documents.
     */
    List<ThemeDocument> documents(ThemeId id);

    /**
     * The identifier a host of this source selects by default. The default is `Themes.FLAT`.
     *
     * @return The default theme's identifier.
     */
    default ThemeId defaultTheme() {
        // A host with nothing else to choose falls back to `Themes.FLAT`.
        return Themes.FLAT;
    }

    /**
     * A counter this source moves when its documents change.
     *
     * @return The version.
     */
    long version();

}

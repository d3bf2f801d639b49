package org.renvebex.strata.api.theme;

import org.renvebex.strata.api.event.Subscription;

/**
 * Where themes are registered and changed.
 */
public interface ThemeRegistry {

    /**
     * Override keys of the theme registered under {@code id}.
     *
     * <p>The returned subscription removes the override.
     */
    Subscription override(ThemeId id, ThemeOverrides overrides);

    /**
     * Register a theme under {@code id}: the {@code overrides} applied on top of {@code parent}.
     *
     * <p>Keys the overrides leave alone fall through to the parent.
     */
    Subscription define(ThemeId id, ThemeId parent, ThemeOverrides overrides);

}

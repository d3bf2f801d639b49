/*
 * Holds, under one lock, the theme changes made in code that a resolver reads. These are per-theme
 * lists of overrides in registration order, plus at most one definition per theme id that layers
 * overrides on a parent. Each registration returns a Subscription whose first call removes exactly
 * that registration; later calls do nothing. Each successful add or removal bumps a version
 * counter, so a reader can compare two readings to tell whether anything changed.
 */
package org.renvebex.strata.core.theme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.api.theme.ThemeException;
import org.renvebex.strata.api.theme.ThemeId;
import org.renvebex.strata.api.theme.ThemeOverrides;
import org.renvebex.strata.api.theme.ThemeRegistry;
import org.renvebex.strata.api.theme.Themes;

/**
 * The shared theme registry.
 *
 * <p>Overrides are appended rather than replaced.
 */
public final class ThemeRegistryImpl implements ThemeRegistry {

    /** The shared instance. */
    public static final ThemeRegistryImpl INSTANCE = new ThemeRegistryImpl();

    /**
     * Lists keep registration order, which is the order overrides(id) returns. An id's list is
     * dropped once it becomes empty.
     */
    private final Map<ThemeId, List<Entry>> overrides = new HashMap<>();

    private final Map<ThemeId, Definition> definitions = new HashMap<>();

    /**
     * Only ever incremented, and read without taking the lock.
     */
    private final AtomicLong version = new AtomicLong();

    /** A theme defined in code on top of a parent theme. */
    public record Definition(ThemeId parent, ThemeOverrides overrides) {}

    @Override
    public synchronized Subscription override(ThemeId id, ThemeOverrides overrides) {
        Objects.requireNonNull(id, "id");
        // A fresh Entry gives each registration its own identity. Entry does not override equals,
        // so registering the same ThemeOverrides twice yields two entries, and each subscription
        // removes only its own.
        final var entry = new Entry(Objects.requireNonNull(overrides, "overrides"));
        this.overrides.computeIfAbsent(id, key -> new ArrayList<>()).add(entry);
        this.version.incrementAndGet();
        // The flag makes closing the subscription idempotent: only the first call reaches
        // removeOverride.
        final var open = new AtomicBoolean(true);
        return () -> {
            if (open.getAndSet(false)) {
                this.removeOverride(id, entry);
            }
        };
    }

    @Override
    public synchronized Subscription define(ThemeId id, ThemeId parent, ThemeOverrides overrides) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(parent, "parent");
        Objects.requireNonNull(overrides, "overrides");
        // FLAT and PLATFORM are refused. A second definition for an id is refused until the first
        // one is removed through its subscription.
        if (id.equals(Themes.FLAT)) {
            throw new ThemeException("Theme " + id + " is built into Strata and cannot be defined in code");
        }
        if (id.equals(Themes.PLATFORM)) {
            throw new ThemeException(
                "Theme " + id + " stands for the platform's default theme and cannot be defined in code"
            );
        }
        if (this.definitions.containsKey(id)) {
            throw new ThemeException("Theme " + id + " is already defined in code, on " + this.definitions.get(id).parent());
        }

        final var definition = new Definition(parent, overrides);
        this.definitions.put(id, definition);
        this.version.incrementAndGet();
        final var open = new AtomicBoolean(true);
        return () -> {
            if (open.getAndSet(false)) {
                this.removeDefinition(id, definition);
            }
        };
    }

    /** Every override registered for a theme, oldest first. */
    public synchronized List<ThemeOverrides> overrides(ThemeId id) {
        // Copies into a new list under the lock, so later registrations do not change a list
        // already returned.
        final var entries = this.overrides.get(id);
        if (entries == null) {
            return List.of();
        }

        final var all = new ArrayList<ThemeOverrides>(entries.size());
        for (final var entry : entries) {
            all.add(entry.overrides());
        }
        return all;
    }

    /** The definition a theme is built from, if one is registered. */
    public synchronized Optional<Definition> definition(ThemeId id) {
        return Optional.ofNullable(this.definitions.get(id));
    }

    /** A counter that moves on every change. */
    public long version() {
        return this.version.get();
    }

    private synchronized void removeOverride(ThemeId id, Entry entry) {
        final var entries = this.overrides.get(id);
        if (entries != null && entries.remove(entry)) {
            if (entries.isEmpty()) {
                this.overrides.remove(id);
            }
            this.version.incrementAndGet();
        }
    }

    private synchronized void removeDefinition(ThemeId id, Definition definition) {
        // Identity check: if this definition was removed and the id defined again, a stale
        // subscription leaves the newer definition in place.
        if (this.definitions.get(id) == definition) {
            this.definitions.remove(id);
            this.version.incrementAndGet();
        }
    }

    private static final class Entry {
        private final ThemeOverrides overrides;

        private Entry(ThemeOverrides overrides) {
            this.overrides = overrides;
        }

        private ThemeOverrides overrides() {
            return this.overrides;
        }
    }

}

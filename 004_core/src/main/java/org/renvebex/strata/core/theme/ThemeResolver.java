package org.renvebex.strata.core.theme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.renvebex.strata.api.geometry.Insets;
import org.renvebex.strata.api.text.TextStyle;
import org.renvebex.strata.api.text.TextStylePatch;
import org.renvebex.strata.api.theme.Paint;
import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.api.theme.ThemeException;
import org.renvebex.strata.api.theme.ThemeId;
import org.renvebex.strata.api.theme.ThemeOverrides;
import org.renvebex.strata.api.theme.ThemeRef;
import org.renvebex.strata.api.theme.Themes;
import org.renvebex.strata.spi.ThemeDocument;
import org.renvebex.strata.spi.ThemeSource;

/**
 * Resolves a theme id and its overrides into a flat {@link Theme}.
 *
 * <p>A theme's keys come from, in order: its base (a theme built in code,
 * base files, a definition in code on a parent, or the parent its files
 * name) — then each of its files — and then each code override for the
 * theme. Keys overlay each other; a key is never removed.
 */
public final class ThemeResolver {

    /** The layer of keys from a base theme built in code. */
    public static final String BASE_LAYER = "base";

    /** The layer of keys set in code. */
    public static final String CODE_LAYER = "code";

    /** The layer of keys a {@link ThemeRef} sets on top. */
    public static final String REF_LAYER = "ref";

    private static final System.Logger LOGGER = System.getLogger(ThemeResolver.class.getName());

    private final ThemeSource source;

    private final ThemeRegistryImpl registry;

    /** A resolver reading documents from a source and overrides from the shared registry. */
    public ThemeResolver(ThemeSource source) {
        this(source, ThemeRegistryImpl.INSTANCE);
    }

    /** A resolver reading documents from a source and overrides from a registry. */
    public ThemeResolver(ThemeSource source, ThemeRegistryImpl registry) {
        this.source = Objects.requireNonNull(source, "source");
        this.registry = Objects.requireNonNull(registry, "registry");
    }

    /**
     * Resolves {@code ref}.
     *
     * @param ref the theme and the entries replacing its own
     * @return the flat theme
     * @throws ThemeException if the theme is unknown or its parents form a cycle
     */
    public Theme resolve(ThemeRef ref) {
        // Ref entries go on last, above every file and code override, and are recorded under the
        // "ref" layer.
        final var keys = this.resolve(ref.id(), new LinkedHashSet<>());
        keys.set(ref.overrides(), REF_LAYER);

        final var builder = Theme.builder(ref.id().toString());
        keys.paints.forEach(builder::paint);
        keys.text.forEach(builder::textStyle);
        keys.insets.forEach(builder::insets);
        keys.metrics.forEach(builder::metric);
        keys.layers.forEach(builder::layer);
        return builder.build();
    }

    private Keys resolve(ThemeId id, Set<ThemeId> visiting) {
        // visiting holds the ids on the current chain in insertion order, so the message lists the
        // chain in the order it was followed, ending with the repeated id.
        if (!visiting.add(id)) {
            final var chain = new ArrayList<String>();
            visiting.forEach(seen -> chain.add(seen.toString()));
            chain.add(id.toString());
            throw new ThemeException("Theme parents form a cycle: " + String.join(" -> ", chain));
        }
        // This id stands for the platform's default theme
        if (id.equals(Themes.PLATFORM)) {
            return this.resolvePlatform(visiting);
        }

        final Optional<Theme> code = id.equals(Themes.FLAT)
            ? Optional.of(Themes.flat())
            : this.source.base(id);
        final var baseDocuments = this.source.bases(id);

        final var definition = this.registry.definition(id);
        // A theme may have only one base; both the adapter's code theme and base files, or either
        // with a code definition, fail rather than picking one.
        if (code.isPresent() && !baseDocuments.isEmpty()) {
            throw new ThemeException("Theme " + id + " has both a base theme built in code and base files");
        }
        if (definition.isPresent() && (code.isPresent() || !baseDocuments.isEmpty())) {
            throw new ThemeException("Theme " + id + " is defined in code but already has a base from the engine adapter");
        }

        final var files = this.files(id);

        final Keys keys;
        // The base comes from code, base files, a definition in code, or the parent the files name
        if (code.isPresent()) {
            keys = new Keys();
            keys.set(
                new ThemeOverrides(code.get().paints(), code.get().textStyles(), code.get().insets(), code.get().metrics()),
                BASE_LAYER
            );
        } else if (!baseDocuments.isEmpty()) {
            final var bases = new ArrayList<ThemeFile>();
            for (final var document : baseDocuments) {
                bases.add(ThemeFile.parse(document));
            }
            // Base files may name a parent, which is resolved first; the theme's own files then
            // layer on top further down.
            keys = this.parentOf(bases, visiting).orElseGet(Keys::new);
            bases.forEach(keys::apply);
        } else if (definition.isPresent()) {
            keys = this.resolve(definition.get().parent(), visiting);
            keys.set(definition.get().overrides(), CODE_LAYER);
        } else {
            // With no other base, the last file that names a parent decides it; a theme with files
            // but no parent starts empty.
            final var parent = this.parentOf(files, visiting);
            if (parent.isPresent()) {
                keys = parent.get();
            } else if (!files.isEmpty()) {
                keys = new Keys();
            } else {
                throw new ThemeException("No theme is registered or defined as " + id + " and no theme file defines it");
            }
        }

        files.forEach(keys::apply);

        for (final var overrides : this.registry.overrides(id)) {
            keys.set(overrides, CODE_LAYER);
        }

        // Removed on the way out so a theme reached twice through separate branches, not a cycle,
        // resolves again without failing.
        visiting.remove(id);

        return keys;
    }

    /** Resolves the platform's default theme, then applies the code overrides registered for {@link Themes#PLATFORM}. */
    private Keys resolvePlatform(Set<ThemeId> visiting) {
        final var target = this.source.defaultTheme();
        // Would make PLATFORM resolve to itself; the cycle check would catch it, but this gives a
        // clearer message.
        if (target.equals(Themes.PLATFORM)) {
            throw new ThemeException("The platform's default theme cannot be " + Themes.PLATFORM + ", which stands for it");
        }

        final var keys = this.resolve(target, visiting);
        for (final var overrides : this.registry.overrides(Themes.PLATFORM)) {
            keys.set(overrides, CODE_LAYER);
        }

        // resolve added PLATFORM to visiting before delegating here, so it is removed here
        // instead.
        visiting.remove(Themes.PLATFORM);
        return keys;
    }

    private Optional<Keys> parentOf(List<ThemeFile> files, Set<ThemeId> visiting) {
        Optional<ThemeId> parent = Optional.empty();
        // Later files win: the last parent named overrides earlier ones.
        for (final var file : files) {
            if (file.parent().isPresent()) {
                parent = file.parent();
            }
        }
        return parent.map(id -> this.resolve(id, visiting));
    }

    /** Files that fail to parse are logged and skipped. */
    private List<ThemeFile> files(ThemeId id) {
        final var files = new ArrayList<ThemeFile>();
        for (final var document : this.source.documents(id)) {
            try {
                files.add(ThemeFile.parse(document));
            } catch (final ThemeException e) {
                // A bad file is skipped so the rest of the theme still resolves; base documents
                // are parsed elsewhere and still fail the whole theme.
                ThemeResolver.LOGGER.log(System.Logger.Level.WARNING, e.getMessage() + "; skipping it");
            }
        }
        return files;
    }

    /** The keys a theme resolves so far, with the layer that last set each. */
    private static final class Keys {

        private final Map<String, Paint> paints = new HashMap<>();
        private final Map<String, TextStyle> text = new HashMap<>();
        private final Map<String, Insets> insets = new HashMap<>();
        private final Map<String, Float> metrics = new HashMap<>();
        /**
         * Shared across all four maps, so a key used for both a paint and a metric records only
         * whichever layer set it last.
         */
        private final Map<String, String> layers = new HashMap<>();

        private void apply(ThemeFile file) {
            file.paints().forEach((key, paint) -> {
                this.paints.put(key, paint);
                this.layers.put(key, file.layer());
            });
            file.insets().forEach((key, value) -> {
                this.insets.put(key, value);
                this.layers.put(key, file.layer());
            });
            file.metrics().forEach((key, value) -> {
                this.metrics.put(key, value);
                this.layers.put(key, file.layer());
            });
            // A file names only the fields it changes, so the result joins onto what was there
            file.text().forEach((key, patch) -> {
                this.text.put(key, patch.apply(this.text.getOrDefault(key, TextStyle.DEFAULT)));
                this.layers.put(key, file.layer());
            });
        }

        private void set(ThemeOverrides overrides, String layer) {
            overrides.paints().forEach((key, paint) -> {
                this.paints.put(key, paint);
                this.layers.put(key, layer);
            });
            // Full styles replace what was there; patches, applied after them, merge onto the
            // result, so a patch wins over a style for the same key in one set of overrides.
            overrides.textStyles().forEach((key, style) -> {
                this.text.put(key, style);
                this.layers.put(key, layer);
            });
            overrides.insets().forEach((key, value) -> {
                this.insets.put(key, value);
                this.layers.put(key, layer);
            });
            overrides.metrics().forEach((key, value) -> {
                this.metrics.put(key, value);
                this.layers.put(key, layer);
            });
            overrides.textPatches().forEach((key, patch) -> {
                this.text.put(key, patch.apply(this.text.getOrDefault(key, TextStyle.DEFAULT)));
                this.layers.put(key, layer);
            });
        }
    }

}

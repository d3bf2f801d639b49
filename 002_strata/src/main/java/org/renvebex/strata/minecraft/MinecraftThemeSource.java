package org.renvebex.strata.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.renvebex.strata.api.theme.Theme;
import org.renvebex.strata.api.theme.ThemeId;
import org.renvebex.strata.spi.ThemeDocument;
import org.renvebex.strata.spi.ThemeSource;

/**
 * The Minecraft integration: the vanilla theme Strata ships for it, and the theme files found in the resources under
 * {@code strata/themes/<path>.json} in a theme's namespace.
 */
public final class MinecraftThemeSource implements ThemeSource, ResourceManagerReloadListener {
    /**
     * The theme backed by the bundled vanilla file.
     */
    public static final ThemeId VANILLA = ThemeId.of("minecraft", "vanilla");

    /**
     * The pack name given to the bundled vanilla document.
     */
    public static final String VANILLA_LAYER = "vanilla";

    /**
     * The class path location of the bundled vanilla theme.
     */
    static final String VANILLA_FILE = "/strata/minecraft/themes/vanilla.json";

    private static MinecraftThemeSource instance;

    private final Minecraft minecraft;
    private final List<ThemeDocument> vanilla;
    private final Map<ThemeId, Theme> bases;
    private final Map<ThemeId, List<ThemeDocument>> cache;
    private final AtomicLong version;

    MinecraftThemeSource(final Minecraft minecraft) {
        this.minecraft = minecraft;
        this.vanilla = List.of(vanillaFile());
        this.bases = new HashMap<>();
        this.cache = new HashMap<>();
        this.version = new AtomicLong();
    }

    /**
     * The one source, built on first use and registered with the game's resource manager so its cache is dropped on
     * every reload.
     */
    public static synchronized MinecraftThemeSource get(final Minecraft minecraft) {
        if (MinecraftThemeSource.instance == null) {
            MinecraftThemeSource.instance = new MinecraftThemeSource(
                    Objects.requireNonNull(minecraft, "minecraft"));

            // Only a reloadable manager can take the listener; with any other manager the cache is
            // never dropped and the version moves only on register.
            if (minecraft.getResourceManager() instanceof ReloadableResourceManager manager) {
                manager.registerReloadListener(MinecraftThemeSource.instance);
            }
        }
        return MinecraftThemeSource.instance;
    }

    /**
     * Registers a theme built in code under {@code id}, replacing one already registered there. The vanilla theme has
     * its bundled file and cannot be registered.
     */
    public synchronized void register(final ThemeId id, final Theme theme) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(theme, "theme");
        if (id.equals(MinecraftThemeSource.VANILLA)) {
            throw new IllegalArgumentException(MinecraftThemeSource.VANILLA + " has a base file; override its keys"
                    + " with Strata.themes().override instead");
        }

        // Bumping the version makes callers that compare it rebuild the theme, including when an
        // existing entry is replaced.
        this.bases.put(id, theme);
        this.version.incrementAndGet();
    }

    /**
     * The theme registered in code under {@code id}, if any.
     */
    public synchronized Optional<Theme> base(final ThemeId id) {
        return Optional.ofNullable(this.bases.get(id));
    }

    /**
     * The bundled documents for {@code id}: the vanilla file for {@link #VANILLA}, none otherwise.
     */
    public List<ThemeDocument> bases(final ThemeId id) {
        // The list is built once in the constructor, so the bundled file is read once per source
        // and a missing file fails there, not here.
        return MinecraftThemeSource.VANILLA.equals(id) ? this.vanilla : List.of();
    }

    /**
     * Every resource file for {@code id}: those from non-mod packs first, then those from mods. Cached until the
     * resources reload.
     */
    @Override
    public synchronized List<ThemeDocument> documents(final ThemeId id) {
        // A miss reads from the resource manager under this lock; an empty result is cached too,
        // so a theme with no files is not looked up again until a reload.
        return this.cache.computeIfAbsent(id, this::read);
    }

    @Override
    public ThemeId defaultTheme() {
        return MinecraftThemeSource.VANILLA;
    }

    @Override
    public long version() {
        return this.version.get();
    }

    /**
     * Drops the cached documents and bumps the version so themes are read again.
     */
    @Override
    public synchronized void onResourceManagerReload(final ResourceManager resourceManager) {
        // The cache is cleared before the version moves, so a reader that sees the new version
        // reads the new packs.
        this.cache.clear();
        this.version.incrementAndGet();
    }

    @Override
    public String getName() {
        return "Strata themes";
    }

    /**
     * Whether {@code resource} comes from a known pack that is not vanilla's.
     */
    static boolean fromMod(final Resource resource) {
        // Packs with no known-pack info count as non-mod, so they sort with the player's packs.
        return resource.knownPackInfo().filter(pack -> !pack.isVanilla()).isPresent();
    }

    private List<ThemeDocument> read(final ThemeId id) {
        final Identifier location = Identifier.tryBuild(id.namespace(), "strata/themes/"
                + id.path() + ".json");
        // An id that cannot form a valid resource location yields no documents instead of
        // throwing.
        if (location == null) return List.of();

        // Files from non-mod packs come first, then the mods' files; unreadable files are skipped.
        final List<ThemeDocument> players = new ArrayList<>();
        final List<ThemeDocument> mods = new ArrayList<>();
        for (final Resource resource : this.minecraft.getResourceManager().getResourceStack(location)) {
            try {
                final String pack = resource.sourcePackId();
                // The name joins the pack id and location, so the same file from two packs stays
                // distinct.
                final ThemeDocument document = new ThemeDocument(pack + "/" + location, resource.readAllAsString(), pack);
                (MinecraftThemeSource.fromMod(resource) ? mods : players).add(document);
            } catch (final IOException ignored) {
            }
        }
        // Keeping the two groups apart preserves each pack's order within its group while putting
        // every non-mod file ahead of every mod file.
        final List<ThemeDocument> documents = new ArrayList<>(players);
        documents.addAll(mods);
        return List.copyOf(documents);
    }

    /**
     * The bundled vanilla theme, read from the class path.
     */
    private static ThemeDocument vanillaFile() {
        try (final InputStream in = MinecraftThemeSource.class.getResourceAsStream(MinecraftThemeSource.VANILLA_FILE)) {
            if (in == null) {
                throw new IllegalStateException("Strata-Minecraft's vanilla theme is missing from the class path: "
                        + MinecraftThemeSource.VANILLA_FILE);
            }
            // The leading slash is dropped so the name reads like a resource path.
            return new ThemeDocument(MinecraftThemeSource.VANILLA_FILE.substring(1),
                    new String(in.readAllBytes(), StandardCharsets.UTF_8), MinecraftThemeSource.VANILLA_LAYER);

        } catch (final IOException e) {
            throw new UncheckedIOException("Cannot read Strata-Minecraft's vanilla theme", e);
        }
    }
}

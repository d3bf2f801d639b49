// Stand-in for Minecraft's ReloadableResourceManager (not the real game): only the members the project calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.KnownPack;

/**
 * Resources in the resource-pack layout: {@code <ns>:<path>} is the file {@code assets/<ns>/<path>}.
 *
 * <p>The lowest packs are the class path entries (every jar or folder that has the file; they stand for the mods'
 * packs, so they carry a non-vanilla {@link KnownPack}), then the folders added with {@link #addPack} in the order
 * added (the player's packs, with no known-pack info). {@link #reload} tells every registered listener.
 */
public class ReloadableResourceManager implements ResourceManager {
    private final ClassLoader classLoader;
    private final List<Path> packs = new ArrayList<>();
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    /**
     * Takes a class loader; the real manager takes a PackType, which chooses between assets and
     * data folders.
     */
    public ReloadableResourceManager(final ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public void registerReloadListener(final ResourceManagerReloadListener listener) {
        this.listeners.add(listener);
    }

    /** Adds a resource pack folder (holding {@code assets/...}) above the packs already there. */
    public void addPack(final Path folder) {
        this.packs.add(folder);
    }

    /** Tells every listener, in registration order, that the packs have been reloaded. */
    public void reload() {
        for (final ResourceManagerReloadListener listener : List.copyOf(this.listeners)) {
            listener.onResourceManagerReload(this);
        }
    }

    @Override
    public Optional<Resource> getResource(final Identifier id) {
        final List<Resource> stack = this.getResourceStack(id);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    @Override
    public List<Resource> getResourceStack(final Identifier id) {
        final String file = "assets/" + id.getNamespace() + "/" + id.getPath();
        final List<Resource> stack = new ArrayList<>();
        try {
            for (final URL url : Collections.list(this.classLoader.getResources(file))) {
                final String base = url.toString().substring(0, url.toString().length() - file.length());
                final String name = packName(base);
                stack.add(new Resource("mod/" + name, Optional.of(new KnownPack("mod", name, "1")), url::openStream));
            }
        } catch (final IOException e) {
            throw new UncheckedIOException("Cannot search the class path for " + file, e);
        }
        for (final Path pack : this.packs) {
            final Path found = pack.resolve(file);
            if (Files.isRegularFile(found)) {
                stack.add(new Resource("file/" + pack.getFileName(), Optional.empty(), () -> Files.newInputStream(found)));
            }
        }
        return stack;
    }

    /** The last name in a class path entry's location: a jar's file name or a folder's name. */
    private static String packName(final String base) {
        String trimmed = base.endsWith("!/") ? base.substring(0, base.length() - 2) : base;
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }
}

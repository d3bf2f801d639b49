package org.renvebex.strata.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.renvebex.strata.api.text.FontId;

/// Resolves a [FontId] to the host's [FontDescription] form so the [MinecraftTextMetrics] can draw with it. Resolution consults the
/// client's resource manager for a `<namespace>:font/<path>.json` definition. When the client is unavailable (not yet initialized, or a
/// headless test) or no definition exists under the id, the result is an empty optional and the text metrics draw with the host's
/// default font, so an unknown [FontId] degrades rather than fails.
final class MinecraftFonts implements ResourceManagerReloadListener {

    /**
     * Created lazily by get and kept for the process; guarded by the class lock through get's
     * synchronized access.
     */
    private static MinecraftFonts instance;

    /**
     * Misses are cached as empty optionals too, so an unknown id is looked up against resources
     * only once per reload.
     */
    private final Map<FontId, Optional<FontDescription>> known = new HashMap<>();
    private final AtomicLong version = new AtomicLong();

    private MinecraftFonts() {
    }

    /// Returns the host font declared under `id`, or empty when the client is unavailable or `id` has no font definition. Each id is
    /// resolved once and cached until the next resource reload, which is reported through [#version()].
    ///
    /// @param id the font id to resolve
    /// @return the host font form, or empty if the id is not registered
    static Optional<FontDescription> description(FontId id) {
        var fonts = MinecraftFonts.get();
        return fonts == null ? Optional.empty() : fonts.find(id);
    }

    /// Returns a generation counter that increments on every resource reload, so callers can invalidate anything derived from an
    /// earlier generation.
    ///
    /// @return the current resource generation
    static long version() {
        var fonts = MinecraftFonts.get();
        // Before the client exists the version reads 0; it moves to the live counter once an
        // instance is created.
        return fonts == null ? 0L : fonts.version.get();
    }

    private static synchronized MinecraftFonts get() {
        if (MinecraftFonts.instance == null) {
            var minecraft = Minecraft.getInstance();
            // No client yet means no instance is cached, so a later call retries creation instead
            // of staying null forever.
            if (minecraft == null) {
                return null;
            }
            MinecraftFonts.instance = new MinecraftFonts();
            // The instance is cached even when the manager cannot take listeners, in which case
            // its cache is never cleared.
            if (minecraft.getResourceManager() instanceof ReloadableResourceManager manager) {
                manager.registerReloadListener(MinecraftFonts.instance);
            }
        }
        return MinecraftFonts.instance;
    }

    private synchronized Optional<FontDescription> find(FontId id) {
        return this.known.computeIfAbsent(id, key -> {
            // The lookup probes the JSON definition under font/, but the description keeps the
            // bare namespace and path the host resolves itself.
            var definition = Identifier.fromNamespaceAndPath(key.namespace(), "font/" + key.path() + ".json");
            return Minecraft.getInstance().getResourceManager().getResource(definition).isPresent()
                    ? Optional.of(new FontDescription.Resource(Identifier.fromNamespaceAndPath(key.namespace(), key.path())))
                    : Optional.empty();
        });
    }

    @Override
    public synchronized void onResourceManagerReload(ResourceManager resourceManager) {
        // Clearing and bumping the version together under the lock ensures no lookup sees a new
        // version with entries from the old resources.
        this.known.clear();
        this.version.incrementAndGet();
    }

    @Override
    public String getName() {
        return "Strata fonts";
    }
}

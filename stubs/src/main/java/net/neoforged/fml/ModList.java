// Stand-in for NeoForge FML's ModList (not the real loader): only the members the project calls.
package net.neoforged.fml;

import java.util.Collection;
import java.util.Set;

/** The ids of the loaded mods, set by whoever plays the loader ({@link #setLoaded}); none at first. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private volatile Set<String> loaded = Set.of();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Records which mods the loader found. */
    public void setLoaded(final Collection<String> modIds) {
        this.loaded = Set.copyOf(modIds);
    }

    public boolean isLoaded(final String modId) {
        return this.loaded.contains(modId);
    }
}

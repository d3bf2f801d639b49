// Stand-in for NeoForge FML's ModContainer (not the real loader): only the members the project calls.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** A loaded mod: its id and the extension points it registered. */
public class ModContainer {
    private final String modId;
    private final Map<Class<?>, Object> extensionPoints = new HashMap<>();

    public ModContainer(final String modId) {
        this.modId = modId;
    }

    public <T> void registerExtensionPoint(final Class<T> point, final T extension) {
        this.extensionPoints.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(final Class<T> point) {
        return Optional.ofNullable(point.cast(this.extensionPoints.get(point)));
    }
}

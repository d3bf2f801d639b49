// Stand-in for Minecraft's DimensionDataStorage (not the real game): only the members the project calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Keeps one saved data of each type for the run; nothing is written to disk here. */
public class DimensionDataStorage {

    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();

    /** The data of that type, made new the first time it is asked for. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(final SavedDataType<T> type) {
        // The data is always made new here, while the game first reads what the world saved for
        // the type.
        return (T) this.cache.computeIfAbsent(type, key -> type.constructor().get());
    }
}

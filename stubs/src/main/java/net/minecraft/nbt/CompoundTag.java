// Stand-in for Minecraft's CompoundTag (not the real game): only the members the project calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named values, as the game saves things; here only text and whole numbers. */
public class CompoundTag {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(final String key, final String value) {
        this.values.put(key, value);
    }

    public void putInt(final String key, final int value) {
        this.values.put(key, value);
    }

    /** The text under the key, or {@code fallback} when there is no text there. */
    public String getStringOr(final String key, final String fallback) {
        return this.values.get(key) instanceof String value ? value : fallback;
    }

    /** The number under the key, or {@code fallback} when there is no number there. */
    public int getIntOr(final String key, final int fallback) {
        return this.values.get(key) instanceof Integer value ? value : fallback;
    }

    public boolean isEmpty() {
        return this.values.isEmpty();
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof CompoundTag tag && tag.values.equals(this.values);
    }

    @Override
    public int hashCode() {
        return this.values.hashCode();
    }
}

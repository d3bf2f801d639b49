package com.valsalor.sgcraft.mod.address;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/// Edits to the `addresses` section of the settings file, as the settings screen makes them. The edits only write
/// the JSON: reading it back checks names and symbols. Sections and entries an edit leaves empty are removed.
public final class AddressChanges {

    private static final String GROUPS = "groups";
    private static final String WORLDS = "worlds";
    private static final String GROUP = "group";
    private static final String SYMBOL = "symbol";
    private static final String ORIGIN = "point_of_origin";

    private AddressChanges() {
    }

    /// Applies the change to the file's JSON.
    /// @throws IllegalArgumentException when a change about a world names none, or one about a group names none
    public static void edit(final JsonObject file, final Change change) {
        // Makes the "addresses" section if it is missing or is not an object. tidy leaves it in
        // place even when empty.
        final JsonObject addresses = object(file, "addresses");
        switch (change.kind()) {
            case CREATE_GROUP -> {
                // Creating a group that already exists keeps its other keys and only sets or
                // removes the symbol.
                final JsonObject group = object(object(addresses, GROUPS), group(change));
                if (change.value().isEmpty()) {
                    // The group stays as {} because tidy drops only empty world entries, so the
                    // group still exists without a symbol.
                    group.remove(SYMBOL);
                } else {
                    group.addProperty(SYMBOL, change.value());
                }
            }
            case REMOVE_GROUP -> {
                final String group = group(change);
                object(addresses, GROUPS).remove(group);
                // This may make an empty worlds section, which tidy removes again.
                for (final Map.Entry<String, JsonElement> world : object(addresses, WORLDS).entrySet()) {
                    if (world.getValue() instanceof JsonObject entry && entry.has(GROUP)
                        && entry.get(GROUP).getAsString().equals(group)) {
                        entry.remove(GROUP);
                    }
                }
            }
            case WORLD_GROUP -> {
                final JsonObject world = world(addresses, change);
                // An empty group and the default group both remove the key, so absence means the
                // default group.
                if (change.group().isEmpty() || change.group().equals(AddressSettings.DEFAULT_GROUP)) {
                    world.remove(GROUP);
                } else {
                    world.addProperty(GROUP, change.group());
                }
            }
            // Without a world, the top-level key applies to every world.
            case POINT_OF_ORIGIN -> (change.world().isPresent() ? world(addresses, change) : addresses)
                    .addProperty(ORIGIN, change.value());
            case CLEAR_ORIGIN -> (change.world().isPresent() ? world(addresses, change) : addresses).remove(ORIGIN);
        }
        tidy(addresses);
    }

    /// Drops world entries, and the group and world sections, that are left empty.
    private static void tidy(final JsonObject addresses) {
        if (addresses.get(WORLDS) instanceof JsonObject worlds) {
            // Only world entries that are empty objects go. Other values stay as they are.
            worlds.entrySet().removeIf(entry -> entry.getValue() instanceof JsonObject world && world.isEmpty());
        }
        // Runs after the world entries are dropped, so a worlds section emptied by that goes too.
        for (final String section : new String[] {GROUPS, WORLDS}) {
            if (addresses.get(section) instanceof JsonObject object && object.isEmpty()) {
                addresses.remove(section);
            }
        }
    }

    private static JsonObject world(final JsonObject addresses, final Change change) {
        final Identifier world = change.world()
                .orElseThrow(() -> new IllegalArgumentException(change.kind() + " needs a world"));
        // Keyed by the identifier's text, e.g. "minecraft:overworld".
        return object(object(addresses, WORLDS), world.toString());
    }

    private static String group(final Change change) {
        if (change.group().isEmpty()) {
            throw new IllegalArgumentException(change.kind() + " needs a group");
        }
        return change.group();
    }

    /// The object under `key`, put in place of a missing or other value.
    private static JsonObject object(final JsonObject parent, final String key) {
        // Any other value under the key is overwritten.
        if (parent.get(key) instanceof JsonObject object) {
            return object;
        }
        final JsonObject object = new JsonObject();
        parent.add(key, object);
        return object;
    }

    public enum Kind {
        /// Adds the group, asking for the symbol given as the value ("" asks for none).
        CREATE_GROUP,
        /// Removes the group; its worlds go back to the default group, keeping their layouts.
        REMOVE_GROUP,
        /// Puts the world in the group.
        WORLD_GROUP,
        /// Sets the point of origin to the value, for the world or, without one, for every world.
        POINT_OF_ORIGIN,
        /// Removes the point of origin set for the world or, without one, for every world.
        CLEAR_ORIGIN
    }

    /// One edit: its kind, the world and group it is about, and the value it sets.
    public record Change(Kind kind, Optional<Identifier> world, String group, String value) {
    }
}

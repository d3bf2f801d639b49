/*
 * Reads Strata's client settings from a JSON file and uses them to decide how slots are drawn.
 * load reads the file, or writes the default file when it is absent, and hands the text to parse.
 * parse builds the record field by field, warning on bad values instead of throwing. apply then
 * lets those settings turn a requested SlotRendering into VANILLA. Any failure to read or parse
 * the whole file gives DEFAULTS.
 */
package org.renvebex.strata.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;

/**
 * {@code config/strata-client.json}: whether slots are forced to vanilla rendering, for every menu or for the menu
 * types listed.
 */
record StrataClientConfig(boolean forceVanillaSlots, Set<Identifier> forceVanillaSlotsFor) {
    static final StrataClientConfig DEFAULTS = new StrataClientConfig(false, Set.of());

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Written out when the file is missing; parsing it yields the same values as DEFAULTS.
     */
    private static final String DEFAULT_FILE = """
            {
                "forceVanillaSlots": false,
                "forceVanillaSlotsFor": []
            }
            """;

    StrataClientConfig {
        // Stores an unmodifiable copy, so later changes to the caller's set do not reach the
        // record; a null set or null element throws here.
        forceVanillaSlotsFor = Set.copyOf(forceVanillaSlotsFor);
    }

    static Path file(final Path gameDirectory) {
        return gameDirectory.resolve("config").resolve("strata-client.json");
    }

    /**
     * Loads the file, writing the default file when it is missing. An unreadable or unparsable file warns and yields
     * the defaults.
     */
    static StrataClientConfig load(final Path file) {
        final String text;
        try {
            text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (final NoSuchFileException missing) {
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, DEFAULT_FILE, StandardCharsets.UTF_8);
            } catch (final IOException e) {
                LOGGER.warn("Could not write Strata's default client settings to {}", file, e);
            }
            return DEFAULTS;
        } catch (final IOException e) {
            LOGGER.warn("Could not read Strata's client settings from {}", file, e);
            return DEFAULTS;
        }

        return parse(text, file.toString());
    }

    /**
     * Reads the settings from {@code text}; {@code source} names it in warnings. Invalid values warn and are skipped.
     */
    static StrataClientConfig parse(final String text, final String source) {
        final JsonObject root;
        try {
            final JsonElement element = JsonParser.parseString(text);
            // Valid JSON that is not an object, such as "[]" or "true", is rejected whole.
            if (!element.isJsonObject()) {
                LOGGER.warn("Strata's client settings in {} are not a JSON object", source);
                return DEFAULTS;
            }
            root = element.getAsJsonObject();
        } catch (final JsonParseException e) {
            LOGGER.warn("Could not parse Strata's client settings in {}", source, e);
            return DEFAULTS;
        }

        // Each key is checked on its own, so a bad forceVanillaSlots stays false while
        // forceVanillaSlotsFor is still read.
        boolean forceAll = false;
        final JsonElement all = root.get("forceVanillaSlots");
        if (all != null) {
            if (all.isJsonPrimitive() && all.getAsJsonPrimitive().isBoolean()) {
                forceAll = all.getAsBoolean();
            } else {
                LOGGER.warn("forceVanillaSlots in {} is not true or false", source);
            }
        }

        final Set<Identifier> types = new HashSet<>();
        final JsonElement some = root.get("forceVanillaSlotsFor");
        if (some != null) {
            if (some.isJsonArray()) {
                for (final JsonElement entry : (JsonArray) some) {
                    // Non-strings, such as 42, and strings tryParse rejects both become null. For
                    // ["minecraft:furnace", 42] only the furnace id is kept.
                    final Identifier id = entry.isJsonPrimitive() && entry.getAsJsonPrimitive().isString()
                            ? Identifier.tryParse(entry.getAsString()) : null;

                    if (id == null) {
                        LOGGER.warn("Skipping {} in forceVanillaSlotsFor in {}: not a menu type id", entry, source);
                    } else {
                        types.add(id);
                    }
                }
            } else {
                LOGGER.warn("forceVanillaSlotsFor in {} is not a list", source);
            }
        }

        return new StrataClientConfig(forceAll, types);
    }

    /**
     * {@link SlotRendering#VANILLA} when slots are forced to vanilla for every menu or for {@code menuType}, else
     * {@code requested}.
     */
    SlotRendering apply(final SlotRendering requested, final Identifier menuType) {
        // A null menuType only matches the global flag. For example, with forceVanillaSlots false
        // and the set holding minecraft:furnace, the menu type minecraft:furnace returns VANILLA,
        // while any other type or null returns requested.
        if (!this.forceVanillaSlots && (menuType == null || !this.forceVanillaSlotsFor.contains(menuType))) return requested;

        return SlotRendering.VANILLA;
    }
}

package com.valsalor.sgcraft.mod.client;

import com.valsalor.sgcraft.mod.Platform;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Whether the mod's menus open in their Strata views ([com.valsalor.sgcraft.mod.client.strata.StrataViews]) or in
/// the plain screens: the Strata views while the `strata` mod is loaded, unless the player turned them off on the
/// settings screen. The choice is kept in the client's settings file and read each time a menu opens.
public final class StrataScreens {

    /// The client's own settings, beside the server's.
    public static final String FILE_NAME = "sgcraft-client.json";
    private static final String KEY = "strata_screens";
    private static final Logger LOGGER = LoggerFactory.getLogger(StrataScreens.class);

    private StrataScreens() {
    }

    public static boolean enabled() {
        return available() && preferred();
    }

    /// Whether the toolkit is there to show them.
    public static boolean available() {
        return ModList.get().isLoaded("strata");
    }

    /// Whether the player wants them; yes when they never said, or the file can't be read.
    public static boolean preferred() {
        final Path file = file();
        if (!Files.isRegularFile(file)) {
            return true;
        }
        try {
            final JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            return !json.has(KEY) || json.get(KEY).getAsBoolean();
        } catch (final IOException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            LOGGER.warn("The client settings in {} can't be read: {}", file, e.getMessage());
            return true;
        }
    }

    /// Keeps the player's choice for the menus opened next.
    /// @throws IOException when the file can't be written
    public static void setPreferred(final boolean preferred) throws IOException {
        final JsonObject json = new JsonObject();
        json.addProperty(KEY, preferred);
        Files.createDirectories(file().getParent());
        Files.writeString(file(), json.toString());
    }

    private static Path file() {
        return Platform.get().configDir().resolve(FILE_NAME);
    }
}

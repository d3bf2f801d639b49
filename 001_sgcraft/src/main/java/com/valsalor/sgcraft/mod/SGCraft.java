package com.valsalor.sgcraft.mod;

import com.valsalor.sgcraft.api.event.EventBus;
import com.valsalor.sgcraft.mod.tool.ExplorerData;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// The mod's common start-up and its names.
public final class SGCraft {

    public static final String MOD_ID = "sgcraft";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static final SGEventBus EVENTS = new SGEventBus();
    private static volatile boolean initialized;

    private SGCraft() {
    }

    /// An identifier in the mod's namespace.
    public static Identifier id(final String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    /// Common set-up, run once when the loader builds the mod, before any registry or server event: finds the
    /// platform, so a missing one fails at start-up rather than at the first permission check, and installs the API.
    public static synchronized void init() {
        // Later calls return at once, so the API is installed and ExplorerData listens only once.
        if (initialized) {
            return;
        }
        final Platform platform = Platform.get();
        SGApi.install();
        ExplorerData.listen(EVENTS);
        // Set last, so a start-up that throws partway leaves the flag clear and a later call runs
        // every step again.
        initialized = true;
        LOGGER.info("SGCraft starting; settings live in {}", platform.configDir().resolve(SGConfig.FILE_NAME));
    }

    /// The bus SGCraft's own events go through.
    public static EventBus events() {
        return EVENTS;
    }
}

package com.valsalor.sgcraft.mod.client;

import org.jspecify.annotations.Nullable;

/// Holds the [ClientPlatform] in use; an interface can't keep it itself.
final class ClientPlatforms {

    static @Nullable ClientPlatform installed;

    private ClientPlatforms() {
    }
}

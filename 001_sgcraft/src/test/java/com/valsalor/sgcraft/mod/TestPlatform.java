package com.valsalor.sgcraft.mod;

import com.valsalor.sgcraft.mod.access.SGPermissions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/// A platform for tests: settings in a folder of the test's, permissions by their fallbacks, packets kept.
public final class TestPlatform implements Platform {

    /**
     * Every payload sent to any player, in order; nothing goes further, so tests read what was
     * sent from here.
     */
    public final List<CustomPacketPayload> sent = new ArrayList<>();
    private final Path configDir;

    private TestPlatform(final Path configDir) {
        this.configDir = configDir;
    }

    /// Installs SGCraft's own API, in place of any a test installed.
    public static void installApi() {
        SGApi.install();
    }

    /**
     * Each call makes a new platform over the test's folder and hands it to Platform.install; the
     * one returned keeps the packets.
     */
    public static TestPlatform install(final Path configDir) {
        final TestPlatform platform = new TestPlatform(configDir);
        Platform.install(platform);
        return platform;
    }

    @Override
    public Path configDir() {
        return this.configDir;
    }

    @Override
    public boolean has(final ServerPlayer player, final SGPermissions.Node node) {
        // Answers by the fallback alone, so a permission here depends only on the player and the
        // node.
        return SGPermissions.fallback(player, node);
    }

    @Override
    public void sendToPlayer(final ServerPlayer player, final CustomPacketPayload payload) {
        this.sent.add(payload);
    }
}

package com.valsalor.sgcraft.mod;

import com.valsalor.sgcraft.mod.access.SGPermissions;

import java.nio.file.Path;
import java.util.ServiceLoader;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/// What the mod needs from its loader. The loader's implementation is found as a service
/// (`META-INF/services/com.valsalor.sgcraft.mod.Platform`) unless one was installed first.
public interface Platform {

    /// @throws IllegalStateException when no implementation is installed or found
    static Platform get() {
        // Locks on Platforms so that a lookup and an install can't interleave; the service is
        // looked up once, then kept.
        synchronized (Platforms.class) {
            if (Platforms.installed == null) {
                // Uses this interface's class loader, not the thread's context loader, which may
                // differ; only the first service found is used.
                Platforms.installed = ServiceLoader.load(Platform.class, Platform.class.getClassLoader()).findFirst()
                        .orElseThrow(() -> new IllegalStateException("No SGCraft platform is installed"));
            }
            return Platforms.installed;
        }
    }

    /// Puts `platform` in place of any found or installed before.
    static void install(final Platform platform) {
        synchronized (Platforms.class) {
            // Null is not refused: installing null makes the next get() search the services again.
            Platforms.installed = platform;
        }
    }

    /// Where the settings files live.
    Path configDir();

    /// Whether the player holds the permission, as the loader's permission system answers.
    boolean has(ServerPlayer player, SGPermissions.Node node);

    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

    /// Gives up to `fe` FE to the block at `pos` through its `side` with the loader's energy system, as an energy
    /// converter does; how much it took. `simulate` only asks. None where the loader has no energy system.
    default long insertFe(final ServerLevel level, final BlockPos pos, final Direction side, final long fe, final boolean simulate) {
        return 0L;
    }

    /// Takes up to `fe` FE from the block at `pos` through its `side` with the loader's energy system, as gates draw
    /// on other mods' batteries; how much it gave. `simulate` only asks. None where the loader has no energy system.
    default long extractFe(final ServerLevel level, final BlockPos pos, final Direction side, final long fe, final boolean simulate) {
        return 0L;
    }
}

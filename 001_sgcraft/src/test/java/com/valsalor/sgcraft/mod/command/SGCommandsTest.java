/*
 * Runs the sgcraft setting command on a fresh server whose settings live in a temporary folder.
 * The server's own command source changes a setting, and the change shows both in the running
 * config and in a fresh load from disk. Setting the chunk loading range to 9 returns 0. A player
 * who is not an operator can read the setting, but writing it throws a syntax error and leaves the
 * value unchanged.
 */
package com.valsalor.sgcraft.mod.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.TestPlatform;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

class SGCommandsTest {

    @Test
    void settingCommandChangesTheSettingForThoseAllowed(@TempDir final Path config) throws CommandSyntaxException {
        // Points the settings at the temporary folder, so the write below stays out of
        // target/run/config.
        TestPlatform.install(config);
        final MinecraftServer minecraft = new MinecraftServer();
        // starting must come before require(); the finally block calls stopped even when an
        // assertion fails.
        SGServer.starting(minecraft);
        try {
            final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
            SGCommands.register(dispatcher);

            // Run from the server's own source, the write returns 1.
            assertEquals(1, dispatcher.execute("sgcraft setting gates.wormholes_jump false", minecraft.createCommandSourceStack()));
            assertFalse(SGServer.require().config().wormholesJump());
            // SGConfig.load reads the file again, which shows the change was saved and not only
            // kept in memory.
            assertFalse(SGConfig.load().wormholesJump());
            assertEquals(0, dispatcher.execute("sgcraft setting gates.chunk_loading_range 9", minecraft.createCommandSourceStack()));

            // A player who isn't an operator may read a setting, not change it.
            final ServerPlayer player = new ServerPlayer(minecraft, minecraft.overworld(), new GameProfile(UUID.randomUUID(), "Jonas"));
            // The player joins the player list before a command source is built from its
            // permissions.
            minecraft.getPlayerList().placeNewPlayer(player);
            final CommandSourceStack source = new CommandSourceStack(minecraft, minecraft.overworld(), player, player.permissions());
            assertEquals(1, dispatcher.execute("sgcraft setting gates.wormholes_jump", source));
            // The write is refused with a CommandSyntaxException, and the check below confirms the
            // value is still false.
            assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("sgcraft setting gates.wormholes_jump true", source));
            assertFalse(SGServer.require().config().wormholesJump());
        } finally {
            SGServer.stopped(minecraft);
        }
    }
}

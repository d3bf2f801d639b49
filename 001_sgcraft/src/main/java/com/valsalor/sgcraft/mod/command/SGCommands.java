/*
 * Builds one Brigadier tree under `sgcraft`, with each branch gated by `allowed`. The two setting
 * handlers work against the running server's config through `SettingsCatalog`. Each reports back
 * to the command source and returns 1 when it succeeds and 0 when it fails, which is the result
 * count Brigadier passes on.
 */
package com.valsalor.sgcraft.mod.command;

import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.access.SGPermissions;
import com.valsalor.sgcraft.mod.gate.GateCommands;
import com.valsalor.sgcraft.mod.malp.MalpCommands;
import com.valsalor.sgcraft.mod.settings.SettingsCatalog;
import com.valsalor.sgcraft.mod.worldgen.NaquadahOre;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/// The `/sgcraft` command: `/sgcraft setting <key>` shows a setting's value in force and its default,
/// `/sgcraft setting <key> <value>` changes it as the settings screen does; `/sgcraft ore chunk <x> <z> unmark|generate`
/// takes a chunk's naquadah ore mark away or gives it ore now (see [NaquadahOre#command()]); `/sgcraft gate <x> <y> <z>
/// orientation <name>` turns a gate (see [GateCommands]).
public final class SGCommands {

    private SGCommands() {
    }

    public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        // Reading a setting needs READ_SETTINGS, and the `value` child also needs SETTINGS, so a
        // source with only the first can show a key but never gets the argument that changes it.
        // The ore branch needs SETTINGS and the gate branch needs ADMIN.
        dispatcher.register(Commands.literal("sgcraft")
                .then(Commands.literal("setting")
                        .requires(source -> allowed(source, SGPermissions.READ_SETTINGS))
                        .then(Commands.argument("key", StringArgumentType.word())
                                .executes(SGCommands::show)
                                .then(Commands.argument("value", StringArgumentType.greedyString())
                                        .requires(source -> allowed(source, SGPermissions.SETTINGS))
                                        .executes(SGCommands::set))))
                .then(NaquadahOre.command().requires(source -> allowed(source, SGPermissions.SETTINGS)))
                .then(MalpCommands.node())
                .then(GateCommands.node().requires(source -> allowed(source, SGPermissions.ADMIN))));
    }

    /// Players as their permissions say; the server and command blocks at the gamemaster level.
    private static boolean allowed(final CommandSourceStack source, final SGPermissions.Node node) {
        final ServerPlayer player = source.getPlayer();
        // `getPlayer()` is null for the console and command blocks, so those fall back to the
        // vanilla gamemaster permission level instead of this mod's nodes.
        return player != null ? SGPermissions.has(player, node) : source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    private static int show(final CommandContext<CommandSourceStack> context) {
        final String key = StringArgumentType.getString(context, "key");
        final Optional<SettingsCatalog.Setting> setting = SettingsCatalog.find(key);
        // An unknown key is reported as a failure and counts as 0, not as an exception.
        if (setting.isEmpty()) {
            context.getSource().sendFailure(Component.literal("There is no setting " + key));
            return 0;
        }
        // The value is read from the config the server is running with now, which can differ from
        // the default shown beside it.
        final String value = setting.get().valueIn(SGServer.require().config());
        context.getSource().sendSuccess(() -> Component.literal(key + " is " + value + " (by default "
                + setting.get().defaultValue() + ")"), false);
        return 1;
    }

    private static int set(final CommandContext<CommandSourceStack> context) {
        final String key = StringArgumentType.getString(context, "key");
        final String value = StringArgumentType.getString(context, "value");
        final SettingsCatalog.Result result = SettingsCatalog.set(SGServer.require(), key, value);
        // A refusal means nothing was changed; its message goes back to the sender as it is.
        if (result.refusal().isPresent()) {
            context.getSource().sendFailure(result.refusal().get());
            return 0;
        }
        // Settings marked `restart` get a note that the new value only takes hold from the next
        // start.
        final boolean restart = SettingsCatalog.find(key).orElseThrow().restart();
        // The `true` flag also shows the change to other operators, unlike `show`, which passes
        // `false`.
        context.getSource().sendSuccess(() -> Component.literal(key + " is now " + value
                + (restart ? " from the next start" : "")), true);
        return 1;
    }
}

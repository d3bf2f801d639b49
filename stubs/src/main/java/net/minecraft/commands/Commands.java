// Stand-in for Minecraft's Commands (not the real game): only the members the project calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Builders for the nodes of the server's commands. */
public final class Commands {

    private Commands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(final String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(final String name, final ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    private CommandDispatcher<CommandSourceStack> dispatcher;

    /** The server's commands: those mods add when {@link RegisterCommandsEvent} is posted on the game's bus, here. */
    public Commands(final CommandDispatcher<CommandSourceStack> dispatcher) {
        this.dispatcher = dispatcher;
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return this.dispatcher;
    }

    /** Runs the command line (a leading slash is dropped); a line that doesn't parse or fails tells the source why. */
    public void performPrefixedCommand(final CommandSourceStack source, final String command) {
        final String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            this.dispatcher.execute(line, source);
        } catch (final CommandSyntaxException e) {
            // Only syntax errors are caught; the game's also reports any other exception to the
            // source instead of throwing.
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }
}

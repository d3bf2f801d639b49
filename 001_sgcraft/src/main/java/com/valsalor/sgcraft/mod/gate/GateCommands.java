/*
 * Builds the `gate` command node and runs its only action. That action reads absolute integer
 * coordinates and an orientation word, and finds the gate part at that spot in the source's own
 * dimension. It asks that gate to take the new front and top, then reports failure or success back
 * to the source. It returns 1 when the gate ends up in that orientation and 0 otherwise.
 */
package com.valsalor.sgcraft.mod.gate;

import com.valsalor.sgcraft.api.ActionResult;
import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.mod.SGServer;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;

/// `/sgcraft gate <x> <y> <z> orientation <standing|face_up|face_down>`: turns the gate with a block there in the
/// source's world, as the configurator does; a flat gate flips between face up and face down.
public final class GateCommands {

    private GateCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Only the full path, from the three coordinates through the orientation word, has an
        // executor.
        return Commands.literal("gate")
                .then(Commands.argument("x", IntegerArgumentType.integer())
                        .then(Commands.argument("y", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                        .then(Commands.literal("orientation")
                                                .then(Commands.argument("orientation", StringArgumentType.word())
                                                        .executes(GateCommands::orientation))))));
    }

    private static int orientation(final CommandContext<CommandSourceStack> context) {
        final CommandSourceStack source = context.getSource();
        final BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "y"),
                                          IntegerArgumentType.getInteger(context, "z"));
        final String name = StringArgumentType.getString(context, "orientation");
        final Optional<SGStargate> gate = SGServer.require().stargates().partAt(GlobalPos.of(source.getLevel().dimension(), pos));
        final Optional<GateOrientation> orientation = GateOrientation.byName(name);
        if (gate.isEmpty() || orientation.isEmpty()) {
            // If both the gate and the name are missing, only the missing gate is reported.
            source.sendFailure(Component.literal(gate.isEmpty() ? "There is no gate at " + pos.toShortString() : "No gate lies " + name));
            return 0;
        }
        // A player running the command is the cause; any other source, such as the console, counts
        // as the server.
        final Cause cause = source.getPlayer() != null ? Cause.of(source.getPlayer()) : Cause.of(source.getServer());
        // The new front and top come from the named orientation and the gate's current horizontal
        // facing, so the gate keeps its heading.
        final ActionResult result = gate.get().setOrientation(orientation.get().frontAndTop(gate.get().frame().facing()), cause);
        // NO_CHANGE counts as success, so asking for the orientation the gate already has still
        // returns 1.
        if (result != ActionResult.DONE && result != ActionResult.NO_CHANGE) {
            source.sendFailure(Component.literal("The gate can't be turned " + name + ": " + result));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("The gate lies " + name), true);
        return 1;
    }
}

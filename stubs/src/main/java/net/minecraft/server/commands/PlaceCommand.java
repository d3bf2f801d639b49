// Stand-in for Minecraft's PlaceCommand (not the real game): only the members the project calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;

/** {@code /place}: puts features, structures and templates in the world. */
public final class PlaceCommand {

    private static final SimpleCommandExceptionType STRUCTURE_FAILED =
            new SimpleCommandExceptionType(new LiteralMessage("Failed to place structure"));

    private PlaceCommand() {
    }

    /** {@code /place structure}: generates the structure at the position; the stand-in generates no world, so it fails. */
    public static int placeStructure(final CommandSourceStack source, final Holder.Reference<Structure> structure,
                                     final BlockPos pos) throws CommandSyntaxException {
        throw STRUCTURE_FAILED.create();
    }
}

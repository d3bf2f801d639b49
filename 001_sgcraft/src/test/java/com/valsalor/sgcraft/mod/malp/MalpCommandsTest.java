package com.valsalor.sgcraft.mod.malp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.mod.command.SGCommands;
import com.valsalor.sgcraft.mod.entity.MalpEntity;
import com.valsalor.sgcraft.mod.item.MalpTabletItem;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MalpCommandsTest {

    @Test
    void malpCommandsActOnTheMalpTheyNameAndChangeTheMalpSettings(@TempDir final Path config) throws CommandSyntaxException {
        try (MalpTestWorld world = new MalpTestWorld(config)) {
            final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
            SGCommands.register(dispatcher);
            final CommandSourceStack server = world.server.createCommandSourceStack();
            final MalpEntity malp = world.malp(new Vec3(0.5, 1.0, 0.5), 100.0, null);
            final String name = malp.getUUID().toString().substring(0, 8);

            malp.turnMast(20.0F, 10.0F);
            assertEquals(1, dispatcher.execute("sgcraft malp center " + name, server));
            assertEquals(0.0F, malp.mastYaw());
            assertEquals(1, dispatcher.execute("sgcraft malp power_required " + name + " false", server));
            assertFalse(malp.options().powerRequired());
            assertEquals(0, dispatcher.execute("sgcraft malp center ffffffff", server));

            assertEquals(1, dispatcher.execute("sgcraft malp console_spectators 2", server));
            assertEquals(2, MalpSettings.current().consoleSpectators());
            assertEquals(0, dispatcher.execute("sgcraft malp console_spectators 99", server));

            // Pairing acts on the tablet in the hand of the player it runs as, at the server's level.
            final ServerPlayer player = world.player(Vec3.ZERO);
            final ItemStack tablet = new ItemStack(SGItems.MALP_TABLET);
            player.setItemInHand(InteractionHand.MAIN_HAND, tablet);
            final CommandSourceStack asPlayer = new CommandSourceStack(world.server, world.level, player, LevelBasedPermissionSet.OWNER);
            assertEquals(1, dispatcher.execute("sgcraft malp pair_tablet " + name, asPlayer));
            assertEquals(List.of(malp.getUUID()), MalpTabletItem.paired(world.server, tablet));
            assertEquals(1, dispatcher.execute("sgcraft malp unpair_tablet " + name, asPlayer));
            assertTrue(MalpTabletItem.paired(world.server, tablet).isEmpty());
        }
    }
}

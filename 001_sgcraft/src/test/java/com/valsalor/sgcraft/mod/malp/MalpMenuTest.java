package com.valsalor.sgcraft.mod.malp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.mod.item.MalpTabletItem;
import com.valsalor.sgcraft.mod.item.SGItems;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MalpMenuTest {

    @Test
    void aTabletsBatteryMenuChargesItAtOnceAndKeepsTheTabletInHand(@TempDir final Path config) {
        try (MalpTestWorld world = new MalpTestWorld(config)) {
            final ServerPlayer player = world.player(Vec3.ZERO);
            final ItemStack tablet = new ItemStack(SGItems.MALP_TABLET);
            player.setItemInHand(InteractionHand.MAIN_HAND, tablet);
            player.setShiftKeyDown(true);
            tablet.use(world.level, player, InteractionHand.MAIN_HAND);
            final MalpMenu menu = assertInstanceOf(MalpMenu.class, player.containerMenu);
            assertEquals(1, menu.data().get(MalpMenu.TABLET));

            final double half = MalpSettings.current().batteryCapacity() / 2.0;
            menu.getSlot(0).set(MalpTestWorld.battery(half));
            assertEquals(half, MalpTabletItem.energy(tablet));
            assertEquals(50, menu.data().get(MalpMenu.PERCENT));

            menu.clicked(menu.slots.size() - 9, 0, ContainerInput.PICKUP, player);
            menu.clicked(0, 0, ContainerInput.SWAP, player);
            assertSame(tablet, player.getMainHandItem());
            assertTrue(menu.getCarried().isEmpty());

            menu.clicked(0, 0, ContainerInput.QUICK_MOVE, player);
            assertTrue(MalpTabletItem.battery(tablet).isEmpty());
            assertTrue(player.getInventory().hasAnyMatching(stack -> stack.is(SGItems.BATTERY)));
        }
    }
}

/*
 * Builds a new MalpTestWorld for each test, holding one MALP that belongs to one player, with a
 * second player standing beside it. The tests cover several ways of reaching the MALP: sneaking
 * uses with items in hand, a console block, MalpConfigurator payloads, commands, and a tablet's
 * battery menu. Each test checks that only the owner or an operator can change the MALP, except
 * when the MALP has no owner. Pairing is checked against the server's records through
 * MalpTabletItem.paired and MalpRegistry, not only against what the item stores.
 */
package com.valsalor.sgcraft.mod.malp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.mod.command.SGCommands;
import com.valsalor.sgcraft.mod.entity.MalpEntity;
import com.valsalor.sgcraft.mod.item.MalpItem;
import com.valsalor.sgcraft.mod.item.MalpTabletItem;
import com.valsalor.sgcraft.mod.item.SGDataComponents;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// Who pairs, handles and configures a MALP, and its tablets.
class MalpPairingTest {

    private MalpTestWorld world;
    private MalpEntity malp;
    private ServerPlayer owner;
    private ServerPlayer other;

    @BeforeEach
    void start(@TempDir final Path config) {
        this.world = new MalpTestWorld(config);
        // The 100.0 is the energy that the console test later expects a packed and replaced MALP
        // to still hold.
        this.malp = this.world.malp(new Vec3(0.5, 1.0, 0.5), 100.0, null);
        this.owner = this.world.player(new Vec3(1.5, 1.0, 0.5));
        // Both players stand one block from the MALP, well within reach, so any refusal comes from
        // ownership and not from distance.
        this.other = this.world.player(new Vec3(1.5, 1.0, 0.5));
        this.malp.setOwner(this.owner.getUUID());
    }

    @AfterEach
    void stop() {
        this.world.close();
    }

    /**
     * The sneak flag is reset after the interaction so it does not leak into later steps that
     * expect a plain use.
     */
    private void use(final ServerPlayer player, final ItemStack held, final boolean sneaking) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.setShiftKeyDown(sneaking);
        this.malp.interact(player, InteractionHand.MAIN_HAND, this.malp.position());
        player.setShiftKeyDown(false);
    }

    @Test
    void aTabletReachesOnlyTheMalpsTheServerPairedItWith() {
        final ItemStack tablet = new ItemStack(SGItems.MALP_TABLET);
        this.use(this.owner, tablet, true);
        // After two sneaking uses the tablet lists the MALP exactly once, so repeating the use
        // does not add a duplicate.
        this.use(this.owner, tablet, true);
        assertEquals(List.of(this.malp.getUUID()), MalpTabletItem.malps(tablet));
        // malps only reads the item's own list, while paired also asks the server. Both agree for
        // a tablet the server actually paired.
        assertEquals(List.of(this.malp.getUUID()), MalpTabletItem.paired(this.world.server, tablet));

        final ItemStack forged = new ItemStack(SGItems.MALP_TABLET);
        forged.set(SGDataComponents.TABLET_MALPS, List.of(this.malp.getUUID()));
        forged.set(SGDataComponents.TABLET_ID, UUID.randomUUID());
        // The forged tablet carries the MALP in its list, but its random id has no pairing on the
        // server, so paired returns nothing.
        assertEquals(List.of(), MalpTabletItem.paired(this.world.server, forged));

        // Once unpaired, writing the list back doesn't help.
        MalpTabletItem.unpair(this.world.server, tablet, this.malp.getUUID());
        tablet.set(SGDataComponents.TABLET_MALPS, List.of(this.malp.getUUID()));
        assertEquals(List.of(), MalpTabletItem.paired(this.world.server, tablet));
    }

    @Test
    void onlyTheOwnerOrAnAdminHandlesAMalpAndAnyoneOneWithoutAnOwner() {
        final ItemStack others = new ItemStack(SGItems.MALP_TABLET);
        this.use(this.other, others, true);
        // A sneaking use with a tablet by someone who is not the owner leaves the tablet unpaired.
        assertEquals(List.of(), MalpTabletItem.malps(others));
        final ItemStack tag = new ItemStack(Items.NAME_TAG);
        tag.set(DataComponents.CUSTOM_NAME, Component.literal("Mine now"));
        this.use(this.other, tag, false);
        assertNull(this.malp.getCustomName());
        // An empty-handed sneaking use by a player who is not the owner must not pick the MALP up.
        this.use(this.other, ItemStack.EMPTY, true);
        assertFalse(this.malp.isRemoved());

        // Operator status at the gamemaster level lets the same player pair the tablet. The deop
        // right after makes that player an ordinary player again for the owner checks that follow.
        this.world.server.getPlayerList().op(this.other.nameAndId(), Optional.of(LevelBasedPermissionSet.GAMEMASTER), Optional.empty());
        this.use(this.other, others, true);
        assertEquals(List.of(this.malp.getUUID()), MalpTabletItem.malps(others));
        this.world.server.getPlayerList().deop(this.other.nameAndId());

        this.use(this.owner, tag, false);
        assertEquals("Mine now", this.malp.displayName());
        // Once the owner is cleared, anyone can pick the MALP up. It then leaves the world and
        // arrives in that player's inventory as a MALP item.
        this.malp.setOwner(null);
        this.use(this.other, ItemStack.EMPTY, true);
        assertTrue(this.malp.isRemoved() && this.other.getInventory().hasAnyMatching(stack -> stack.is(SGItems.MALP)));
    }

    @Test
    void aConsolePairsItsOwnersMalpItemAndTheMalpPutDownKeepsAllItWasPackedWith() {
        final GlobalPos console = this.world.console(new BlockPos(10, 1, 0), Direction.NORTH);
        // The options, name and energy are set before packing so that the copy put down later can
        // show it kept all three.
        this.malp.setOptions(new MalpOptions(false));
        this.malp.rename(Component.literal("Rover"));
        final ItemStack packed = MalpItem.of(this.malp);
        final BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(console.pos()), Direction.NORTH, console.pos(), false);
        // The other player tries first and the owner second, using the same stack. In the reverse
        // order, the other player's check would find the console already set by the owner.
        for (final ServerPlayer player : List.of(this.other, this.owner)) {
            player.setItemInHand(InteractionHand.MAIN_HAND, packed);
            this.world.level.getBlockState(console.pos()).useItemOn(packed, this.world.level, player, InteractionHand.MAIN_HAND, hit);
            assertEquals(player == this.owner ? console : null, packed.get(SGDataComponents.MALP_CONSOLE));
        }

        // The player who is not the owner puts the MALP down, yet the placed MALP keeps the owner
        // it was packed with.
        this.other.setItemInHand(InteractionHand.MAIN_HAND, packed);
        final BlockPos ground = new BlockPos(20, 0, 0);
        packed.useOn(new UseOnContext(this.other, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false)));
        // The placed MALP is looked for in the one-block box just above the ground block it was
        // used on.
        final MalpEntity placed = this.world.level.getEntitiesOfClass(MalpEntity.class, new AABB(ground.above())).getFirst();
        assertEquals(this.owner.getUUID(), placed.owner());
        assertEquals(List.of(placed.getUUID()), MalpRegistry.get(this.world.server).pairedWith(console).stream()
                .map(MalpRegistry.Entry::id).toList());
        assertFalse(placed.options().powerRequired());
        assertEquals(100.0, placed.energy());
        assertEquals("Rover", placed.displayName());
    }

    @Test
    void theConfiguratorChangesAMalpOnlyForThoseWhoMayHandleIt() {
        final GlobalPos console = this.world.console(new BlockPos(4, 1, 0), Direction.NORTH);
        this.malp.setConsole(console);
        final MalpOptions off = new MalpOptions(false);
        // Both the change and the unpair come from a player who is not the owner, so the options,
        // the name and the console are all left as they were.
        MalpConfigurator.apply(this.other, new MalpPayloads.ConfigApply(this.malp.getUUID(), false, off, Optional.of("Mine")));
        MalpConfigurator.unpair(this.other, new MalpPayloads.ConfigUnpair(this.malp.getUUID()));
        assertTrue(this.malp.options().powerRequired());
        assertEquals(MalpEntity.defaultName(this.malp.getUUID()), this.malp.displayName());
        assertEquals(console, this.malp.console());

        // The name is stored trimmed, so "  Rover  " becomes "Rover" in the registry.
        MalpConfigurator.apply(this.owner, new MalpPayloads.ConfigApply(this.malp.getUUID(), false, off, Optional.of("  Rover  ")));
        assertFalse(this.malp.options().powerRequired());
        assertEquals("Rover", MalpRegistry.get(this.world.server).get(this.malp.getUUID()).orElseThrow().name());
        // A blank name brings back the default name instead of setting an empty one.
        MalpConfigurator.apply(this.owner, new MalpPayloads.ConfigApply(this.malp.getUUID(), false, off, Optional.of(" ")));
        assertEquals(MalpEntity.defaultName(this.malp.getUUID()), this.malp.displayName());
        MalpConfigurator.unpair(this.owner, new MalpPayloads.ConfigUnpair(this.malp.getUUID()));
        assertNull(this.malp.console());
        assertEquals(List.of(), MalpRegistry.get(this.world.server).pairedWith(console));
    }

    @Test
    void operatorsCommandsActOnTheMalpTheyName() throws CommandSyntaxException {
        final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        SGCommands.register(dispatcher);
        // Commands are given the first eight characters of the MALP's UUID, and the command that
        // follows succeeds with it.
        final String name = this.malp.getUUID().toString().substring(0, 8);
        this.malp.turnMast(20.0F, 10.0F);
        final CommandSourceStack server = this.world.server.createCommandSourceStack();
        assertEquals(1, dispatcher.execute("sgcraft malp center " + name, server));
        assertEquals(0.0F, this.malp.mastYaw());
        assertEquals(1, dispatcher.execute("sgcraft malp power_required " + name + " false", server));
        assertFalse(this.malp.options().powerRequired());
        // A prefix that matches no MALP makes the command return 0.
        assertEquals(0, dispatcher.execute("sgcraft malp center ffffffff", server));

        // The tablet paired is the one in the hand of the player the command runs as, at the server's level.
        final ItemStack tablet = new ItemStack(SGItems.MALP_TABLET);
        this.other.setItemInHand(InteractionHand.MAIN_HAND, tablet);
        // The source is built around the other player, at owner permission level, so the pairing
        // commands act on the tablet in that player's hand.
        final CommandSourceStack asOther = new CommandSourceStack(this.world.server, this.world.level, this.other, LevelBasedPermissionSet.OWNER);
        assertEquals(1, dispatcher.execute("sgcraft malp pair_tablet " + name, asOther));
        assertEquals(List.of(this.malp.getUUID()), MalpTabletItem.paired(this.world.server, tablet));
        assertEquals(1, dispatcher.execute("sgcraft malp unpair_tablet " + name, asOther));
        assertEquals(List.of(), MalpTabletItem.paired(this.world.server, tablet));
    }

    @Test
    void aTabletsBatteryMenuChargesItAtOnceAndKeepsTheTabletInHand() {
        final ItemStack tablet = new ItemStack(SGItems.MALP_TABLET);
        this.other.setItemInHand(InteractionHand.MAIN_HAND, tablet);
        this.other.setShiftKeyDown(true);
        // A sneaking use of a tablet opens its battery menu, not the MALP menu.
        tablet.use(this.world.level, this.other, InteractionHand.MAIN_HAND);
        final MalpMenu menu = assertInstanceOf(MalpMenu.class, this.other.containerMenu);
        assertEquals(1, menu.data().get(MalpMenu.TABLET));
        // Half a battery's capacity gives round(0.5 × capacity × 100 / capacity) = 50 percent.
        final double half = MalpSettings.current().batteryCapacity() / 2.0;
        menu.getSlot(0).set(MalpTestWorld.battery(half));
        assertEquals(half, MalpTabletItem.energy(tablet));
        assertEquals(50, menu.data().get(MalpMenu.PERCENT));

        // The hotbar slots are added to the menu last, so size − 9 is hotbar slot 0, the slot
        // holding the tablet. Trying to pick it up must fail.
        menu.clicked(menu.slots.size() - 9, 0, ContainerInput.PICKUP, this.other);
        // A swap into the battery slot using the held slot's number as the button is refused, so
        // the tablet stays in the hand.
        menu.clicked(0, 0, ContainerInput.SWAP, this.other);
        assertSame(tablet, this.other.getMainHandItem());
        assertTrue(menu.getCarried().isEmpty());
        // A shift-click on the battery slot sends the battery into the player's inventory and
        // leaves the tablet without one.
        menu.clicked(0, 0, ContainerInput.QUICK_MOVE, this.other);
        assertTrue(MalpTabletItem.battery(tablet).isEmpty());
        assertTrue(this.other.getInventory().hasAnyMatching(stack -> stack.is(SGItems.BATTERY)));

        // A click with nothing held takes the battery out.
        menu.getSlot(0).set(MalpTestWorld.battery(half));
        // With nothing carried, a plain click takes the battery onto the cursor through
        // BatterySlot.removeItem.
        menu.clicked(0, 0, ContainerInput.PICKUP, this.other);
        assertTrue(menu.getCarried().is(SGItems.BATTERY));
        assertTrue(MalpTabletItem.battery(tablet).isEmpty());
    }
}

/*
 * Each tool action is tested on a GateTestWorld holding one gate at (0, 64, 0) facing north, with
 * a player standing at z −3. The static ToolActions, ExplorerData and ExplorerDialer entry points
 * are called with the payload records the client would send. Results are read back from gate
 * properties, item data components, and the last packet in the world platform's sent list. A new
 * world is built for each test and closed after it.
 */
package com.valsalor.sgcraft.mod.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.SGCraftRegistries;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.addressbook.AddressBookEntry;
import com.valsalor.sgcraft.api.addressbook.AddressBookProvider;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateState;
import com.valsalor.sgcraft.api.gate.GateTypes;
import com.valsalor.sgcraft.api.gate.IrisState;
import com.valsalor.sgcraft.api.gate.IrisTypes;
import com.valsalor.sgcraft.mod.SGBuiltIns;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.addressbook.DefaultAddresses;
import com.valsalor.sgcraft.mod.addressbook.ItemAddressBook;
import com.valsalor.sgcraft.mod.gate.GateTestWorld;
import com.valsalor.sgcraft.mod.gate.SGStargate;
import com.valsalor.sgcraft.mod.item.SGDataComponents;
import com.valsalor.sgcraft.mod.item.SGItems;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.MappedRegistry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/// What the tools do on the server: the PDD's book and defaults, the configurator's changes, the GDO, the tablet,
/// the gate states tools show, and the explorer's visits.
class ToolActionsTest {

    @TempDir
    Path config;
    private GateTestWorld world;
    private SGStargate gate;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        this.world = new GateTestWorld(this.config);
        this.gate = this.world.place(new BlockPos(0, 64, 0), FrontAndTop.NORTH_UP);
        this.player = this.world.player(Vec3.atCenterOf(new BlockPos(0, 64, -3)));
    }

    @AfterEach
    void stop() {
        this.world.close();
    }

    /**
     * The same stack is returned so its components can be read after actions that change the item
     * in hand.
     */
    private ItemStack hold(final ItemStack stack) {
        this.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    private void pdd(final ToolPayloads.PddAction.Kind kind, final String address, final String name) {
        ToolActions.pdd(this.player, new ToolPayloads.PddAction(kind, address, name, 0));
    }

    /**
     * The address book provider registry is cast to MappedRegistry so that tests can register
     * providers into it.
     */
    @SuppressWarnings("unchecked")
    private MappedRegistry<AddressBookProvider> books() {
        return (MappedRegistry<AddressBookProvider>) this.world.server.registryAccess().lookupOrThrow(SGCraftRegistries.ADDRESS_BOOK_PROVIDER);
    }

    @Test
    void thePddHeldTakesTheDefaultsOnceKeepsLockedOnesAndNamesUnnamedAddressesByThemselves() {
        // Registering the built-in books lets the held PDD be read as an address book; the single
        // default, Home, is locked.
        SGBuiltIns.registerAddressBooks(this.books()::register);
        final AddressBookEntry home = new AddressBookEntry(Address.parse("ABCD-EFG").orElseThrow(), Component.literal("Home"));
        SGServer.require().setDefaultAddresses(List.of(new DefaultAddresses.Entry(home, true)));
        // Not holding a PDD, the player gets no response and nothing changes.
        this.pdd(ToolPayloads.PddAction.Kind.ADD, "HIJK-LMN", "");
        assertTrue(this.world.platform.sent.isEmpty(), "A PDD acted without being held");
        final ItemStack pdd = this.hold(new ItemStack(SGItems.PDD));
        ToolActions.openPdd(this.player);
        // A name made of spaces counts as no name, so the address becomes its own name; the
        // three-part address is refused, and removing the locked Home does nothing.
        this.pdd(ToolPayloads.PddAction.Kind.ADD, "HIJK-LMN", "  ");
        this.pdd(ToolPayloads.PddAction.Kind.ADD, "ABCD-EFG-HIJK", "Too far");
        this.pdd(ToolPayloads.PddAction.Kind.REMOVE, "ABCD-EFG", "");
        assertEquals(new ToolPayloads.PddScreen(List.of(new ToolPayloads.Line("ABCD-EFG", "Home", "no_gate", true),
                                                        new ToolPayloads.Line("HIJK-LMN", "HIJK-LMN", "no_gate", false))),
                     this.world.platform.sent.getLast());
        // Opening a PDD emptied by hand doesn't refill it, because the defaults are given only
        // once.
        pdd.set(SGDataComponents.ADDRESSES, List.of());
        ToolActions.openPdd(this.player);
        assertEquals(List.of(), pdd.get(SGDataComponents.ADDRESSES), "An emptied PDD was filled again");
    }

    @Test
    void thePddWorksTheBookTheRegistrysProvidersFindInIt() {
        final ItemStack kept = new ItemStack(SGItems.PDD);
        // The only registered provider maps every stack to the kept PDD, so the action writes into
        // that one and the held PDD stays empty.
        this.books().register(Identifier.fromNamespaceAndPath("test", "kept"), stack -> Optional.of(ItemAddressBook.of(kept)));
        final ItemStack pdd = this.hold(new ItemStack(SGItems.PDD));
        this.pdd(ToolPayloads.PddAction.Kind.ADD, "HIJK-LMN", "Kept");
        assertEquals(1, ItemAddressBook.of(kept).size());
        assertTrue(ItemAddressBook.of(pdd).isEmpty(), "The PDD was read as a book without the providers");
    }

    private void configure(final SGStargate gate, final String type, final int chevrons, final ToolPayloads.Change... changes) {
        // The gate is named by the level's dimension identifier and the gate's block position, and
        // each apply carries a type, a chevron count and a list of property changes.
        ToolActions.configurator(this.player, new ToolPayloads.ConfiguratorApply(this.world.level.dimension().identifier().toString(),
                gate.position().pos(), type, chevrons, List.of(changes), "", false, ""));
    }

    @Test
    void theConfiguratorAppliesWhatTheRightsAllowAndRefusesTooManyChevrons() {
        final ToolPayloads.Change ticks = new ToolPayloads.Change("sgcraft:open_ticks", Optional.of("1234"));
        final ToolPayloads.Change oneWay = new ToolPayloads.Change("sgcraft:one_way_travel", Optional.of("false"));
        // The player doesn't own the gate yet, so open ticks keep their default of 6000.
        this.configure(this.gate, "", 0, ticks);
        assertEquals(Optional.of(6000), this.gate.get(GateProperties.OPEN_TICKS), "A stranger changed the gate");
        this.gate.setOwner(Optional.of(this.player.getUUID()), Cause.of(this.world.server));
        // Once the player owns it, type, chevron count and both properties change in a single
        // apply.
        this.configure(this.gate, "sgcraft:pegasus", 8, ticks, oneWay);
        assertTrue(this.gate.type().unwrapKey().orElseThrow().equals(GateTypes.PEGASUS) && this.gate.chevrons() == 8);
        assertEquals(Optional.of(1234), this.gate.get(GateProperties.OPEN_TICKS));
        assertEquals(Optional.of(false), this.gate.get(GateProperties.ONE_WAY_TRAVEL));
        // Twelve chevrons are refused without being clamped, while the empty change in the same
        // apply still clears open ticks back to 6000.
        this.configure(this.gate, "", 12, new ToolPayloads.Change("sgcraft:open_ticks", Optional.empty()));
        assertEquals(8, this.gate.chevrons(), "Twelve chevrons were taken, or clamped");
        assertEquals(Optional.of(6000), this.gate.get(GateProperties.OPEN_TICKS), "Clearing didn't bring the default back");
        // At z −40 the player is out of reach, so even a valid count of 9 is refused.
        this.player.teleportTo(0.5, 64.0, -40.0);
        this.configure(this.gate, "", 9);
        assertEquals(8, this.gate.chevrons(), "The configurator reached a gate out of reach");
    }

    @Test
    void anOwnerFitsAnIrisFromAnUpgradeTheyCarryOrFreelyInCreativeMode() {
        // The iris value is JSON text, so the identifier carries its own quotes.
        final ToolPayloads.Change metal = new ToolPayloads.Change("sgcraft:iris", Optional.of("\"sgcraft:metal\""));
        final SGStargate other = this.world.place(new BlockPos(8, 64, 0), FrontAndTop.NORTH_UP);
        this.gate.setOwner(Optional.of(this.player.getUUID()), Cause.of(this.world.server));
        other.setOwner(Optional.of(this.player.getUUID()), Cause.of(this.world.server));
        // With no upgrade item in survival mode, no iris is fitted.
        this.configure(this.gate, "", 0, metal);
        assertTrue(this.gate.iris().isEmpty(), "An iris came from nowhere");
        final ItemStack upgrade = new ItemStack(SGItems.IRIS_UPGRADE, 2);
        this.player.getInventory().setItem(5, upgrade);
        // Fitting an iris uses up one of the two upgrades carried in slot 5.
        this.configure(this.gate, "", 0, metal);
        assertTrue(this.gate.iris().isPresent() && upgrade.getCount() == 1, "The upgrade wasn't fitted");
        this.player.setGameMode(GameType.CREATIVE);
        // In creative mode the second gate gets its iris while the count stays at 1.
        this.configure(other, "", 0, metal);
        assertTrue(other.iris().isPresent() && upgrade.getCount() == 1, "Creative mode didn't fit the iris freely");
    }

    @Test
    void theGdoAndTabletWorkGatesAndToolsTellWhatAnAddressReaches() {
        this.gate.set(GateProperties.IRIS, IrisTypes.METAL, Cause.of(this.world.server));
        // With a metal iris fitted, the GDO's local close sets it to CLOSING.
        ToolActions.gdo(this.player, new ToolPayloads.GdoAction(this.gate.position().pos(), ToolPayloads.GdoAction.Kind.CLOSE_LOCAL));
        assertEquals(IrisState.CLOSING, this.gate.iris().orElseThrow().state());
        // The far gate at x 256 gets its own address, and status reports it as idle.
        final SGStargate far = this.world.place(new BlockPos(256, 64, 0), FrontAndTop.NORTH_UP);
        final Address address = SGServer.require().addressing().addressOf(far.position(), this.world.level.dimension()).orElseThrow();
        assertEquals("idle", ToolActions.status(address, this.world.level.dimension()));
        // Turning off the power requirement lets the tablet dial without energy.
        this.gate.set(GateProperties.REQUIRES_POWER, false, Cause.of(this.world.server));
        final ItemStack tablet = this.hold(new ItemStack(SGItems.GATE_CONTROL_TABLET));
        ToolActions.addToTablet(this.player, tablet, this.gate);
        // Adding the same gate twice leaves a single entry with an empty name.
        ToolActions.addToTablet(this.player, tablet, this.gate);
        assertEquals(List.of(new TabletGate(this.gate.position(), "")), tablet.get(SGDataComponents.TABLET_GATES));
        // Dialling entry 0 starts this gate dialling, so status of the target address becomes
        // "dialing"; after the far gate's block is removed, it reads "no_gate".
        ToolActions.tablet(this.player, new ToolPayloads.TabletAction(ToolPayloads.TabletAction.Kind.DIAL, 0, address.toString(), "", 0));
        assertEquals(GateState.DIALING, this.gate.state());
        assertEquals("dialing", ToolActions.status(address, this.world.level.dimension()));
        this.world.level.removeBlock(far.position().pos(), false);
        assertEquals("no_gate", ToolActions.status(address, this.world.level.dimension()));
    }

    @Test
    void theExplorerCountsVisitsToGeneratedGatesAndListsThemWithTheNamesGiven() {
        final SGStargate generated = this.world.place(new BlockPos(64, 64, 0), FrontAndTop.NORTH_UP);
        // Only the gate marked as generated can appear in the explorer's listing.
        generated.set(GateProperties.GENERATED, true, Cause.of(this.world.server));
        ExplorerData.visit(this.player, this.gate.position());
        ExplorerData.visit(this.player, generated.position());
        // The given name is trimmed before it is shown.
        ExplorerData.rename(this.world.server, this.player.getUUID(), generated.position(), "  Abydos  ");
        ExplorerDialer.open(this.player);
        // One entry is listed, for the generated gate, holding its position text, its name, its
        // address, its dimension, true and its status.
        assertEquals(List.of(new ExplorerPayloads.Listed("minecraft:overworld 64 64 0", "Abydos", SGServer.require().addressing()
                        .addressOf(generated.position(), this.world.level.dimension()).orElseThrow().toString(), "minecraft:overworld",
                        true, "idle")), ((ExplorerPayloads.Listing) this.world.platform.sent.getLast()).gates());
        // forget removes all of the player's recorded visits.
        ExplorerData.forget(this.world.server, this.player.getUUID());
        assertTrue(ExplorerData.visited(this.world.server, this.player.getUUID()).isEmpty());
    }
}

/*
 * Runs a fresh server-side gate world for each test next to the shared client. use puts a tool in
 * the player's hand, uses it, and passes the server's last sent packet to the client, which must
 * open a ToolScreen. act clicks a row and a button on that screen and returns the payload that
 * ClientGame's platform kept. served runs the server handler registered for that payload and
 * passes the reply back, checking that the same screen object now shows the new text. Each test
 * sets up the gate state its tool needs, checks the action field by field, then checks the text
 * after serving.
 */
package com.valsalor.sgcraft.mod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.SGCraftRegistries;
import com.valsalor.sgcraft.api.addressbook.AddressBookProvider;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.IrisTypes;
import com.valsalor.sgcraft.mod.SGBuiltIns;
import com.valsalor.sgcraft.mod.client.tool.ToolScreen;
import com.valsalor.sgcraft.mod.gate.GateTestWorld;
import com.valsalor.sgcraft.mod.gate.SGStargate;
import com.valsalor.sgcraft.mod.item.SGDataComponents;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.network.SGNetwork;
import com.valsalor.sgcraft.mod.tool.ExplorerPayloads;
import com.valsalor.sgcraft.mod.tool.TabletGate;
import com.valsalor.sgcraft.mod.tool.ToolPayloads;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.MappedRegistry;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/// The tools' screens, opened on the client by what a tool's use on the server sends: a click on a row and a button
/// sends the tool's action, whose handler on the server sends the screen again, shown on the same screen.
class ToolScreenTest {

    private static final Minecraft MC = ClientGame.MC;

    /**
     * A new world, gate and player are made before each test, and the world is closed after it.
     */
    private GateTestWorld world;
    private SGStargate gate;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        // Uses the same settings folder that ClientGame installs.
        this.world = new GateTestWorld(Path.of("target/run/config"));
        this.gate = this.world.place(new BlockPos(0, 64, 0), FrontAndTop.NORTH_UP);
        // The player stands three blocks toward negative z from the gate, at the centre of that
        // block.
        this.player = this.world.player(Vec3.atCenterOf(new BlockPos(0, 64, -3)));
    }

    @AfterEach
    void stop() {
        // Clears the screen before the world closes.
        MC.gui.setScreen(null);
        this.world.close();
    }

    /// Uses the tool as a player does, in the air or on the gate, and hands the client what the server sent.
    private void use(final ItemStack stack, final boolean onGate) {
        final Item tool = stack.getItem();
        this.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // On the gate, the tool gets a block hit at the gate's position; in the air, it gets a
        // plain use.
        if (onGate) {
            tool.useOn(new UseOnContext(this.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.ZERO, Direction.NORTH,
                                                                                                   this.gate.position().pos(), false)));
        } else {
            tool.use(this.world.level, this.player, InteractionHand.MAIN_HAND);
        }
        // Only the server's last sent packet is passed on, so the use must send the screen's
        // packet last.
        SGNetwork.handleOnClient(this.world.platform.sent.getLast());
        assertInstanceOf(ToolScreen.class, MC.gui.screen());
    }

    /// Chooses row `row` (-1 for none), types the text, presses button `button`; returns the action sent.
    private static CustomPacketPayload act(final int row, final String text, final int button) {
        final int left = (MC.gui.screen().width - 300) / 2;
        final int top = (MC.gui.screen().height - 200) / 2;
        // A negative row skips the row click.
        if (row >= 0) {
            // Rows start 42 below the panel's top, one font line each, and the added 4 lands
            // inside the row. With a 9-pixel line, row 1 is clicked at top + 55.
            ClientGame.click(left + 20, top + 42 + row * MC.font.lineHeight + 4);
        }
        text.chars().forEach(c -> MC.keyboardHandler.charTyped(new CharacterEvent(c)));
        // Buttons stand in a column 222 from the panel's left, one every 22 pixels, and 35 and 10
        // reach inside them. Button 2 is clicked at top + 76.
        ClientGame.click(left + 222 + 35, top + 22 + button * 22 + 10);
        // Returns whatever payload was kept last, so a click that sent nothing would return an
        // earlier one.
        return ClientGame.PLATFORM.payloads.getLast();
    }

    /// Runs the server's handler of the action, hands the client the screen it sends, and tells whether the same
    /// screen now shows the text.
    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> boolean served(final T action, final String shown) {
        final Screen open = MC.gui.screen();
        // Takes the first serverbound registration whose type matches the action's, casts it to
        // T's handler and runs it as this player; orElseThrow fails the test if there is none.
        SGNetwork.serverbound().stream().filter(packet -> packet.type().equals(action.type())).findFirst()
                .map(packet -> (SGNetwork.Serverbound<T>) packet).orElseThrow().handler().accept(this.player, action);
        SGNetwork.handleOnClient(this.world.platform.sent.getLast());
        // assertSame requires the reply to update the screen object already shown rather than open
        // a new one.
        assertSame(open, MC.gui.screen(), "the screen shown again, not opened anew");
        // Matches any drawn text that contains shown, so other text on the same line does not
        // matter.
        return ClientGame.draw(0, 0).texts().stream().anyMatch(text -> text.contains(shown));
    }

    @Test
    @SuppressWarnings("unchecked")
    void thePddAddsTheAddressTyped() {
        // Adds the built-in address book providers to the server's registry; the cast to
        // MappedRegistry gives access to register.
        SGBuiltIns.registerAddressBooks(((MappedRegistry<AddressBookProvider>) this.world.server.registryAccess()
                .lookupOrThrow(SGCraftRegistries.ADDRESS_BOOK_PROVIDER))::register);
        this.use(new ItemStack(SGItems.PDD), false);
        // Button 0 adds the address typed in lower case; the expected payload carries it in upper
        // case.
        final CustomPacketPayload add = act(-1, "abcd-efg", 0);
        assertEquals(new ToolPayloads.PddAction(ToolPayloads.PddAction.Kind.ADD, "ABCD-EFG", "", 0), add);
        assertTrue(this.served(add, "ABCD-EFG  ABCD-EFG  no gate"));
    }

    @Test
    void theGdoClosesTheIris() {
        // A metal iris is fitted first, and the screen shows it open.
        this.gate.set(GateProperties.IRIS, IrisTypes.METAL, Cause.of(this.world.server));
        this.use(new ItemStack(SGItems.GDO), false);
        assertTrue(ClientGame.draw(0, 0).texts().contains("  Iris: open"));
        // With no row chosen and no text typed, button 1 asks to close the iris of this gate.
        final CustomPacketPayload close = act(-1, "", 1);
        assertEquals(new ToolPayloads.GdoAction(this.gate.position().pos(), ToolPayloads.GdoAction.Kind.CLOSE_LOCAL), close);
        assertTrue(this.served(close, "Iris: closing"));
    }

    @Test
    void theTabletRenamesTheGateChosen() {
        final ItemStack tablet = new ItemStack(SGItems.GATE_CONTROL_TABLET);
        // The tablet holds one saved gate with an empty name, so row 0 is that gate.
        tablet.set(SGDataComponents.TABLET_GATES, List.of(new TabletGate(this.gate.position(), "")));
        this.use(tablet, false);
        final CustomPacketPayload rename = act(0, "Home", 2);
        assertEquals(new ToolPayloads.TabletAction(ToolPayloads.TabletAction.Kind.RENAME, 0, "", "Home", 0), rename);
        assertTrue(this.served(rename, "> Home"));
    }

    @Test
    void theConfiguratorSetsTheChevronsOfTheGateItWasUsedOn() {
        // The player is made the gate's owner before using the configurator on it.
        this.gate.setOwner(Optional.of(this.player.getUUID()), Cause.of(this.world.server));
        this.use(new ItemStack(SGItems.CONFIGURATOR), true);
        assertTrue(ClientGame.draw(0, 0).texts().contains("  Chevrons: 9"));
        // Row 1 chooses the chevrons line, 8 is typed in, and button 0 applies it.
        final CustomPacketPayload apply = act(1, "8", 0);
        assertEquals(new ToolPayloads.ConfiguratorApply("minecraft:overworld", this.gate.position().pos(), "", 8, List.of(), "",
                                                        false, ""), apply);
        assertTrue(this.served(apply, "Chevrons: 8"));
    }

    @Test
    void theExplorerNamesTheGateChosen() {
        // The gate is marked as generated before the explorer is used.
        this.gate.set(GateProperties.GENERATED, true, Cause.of(this.world.server));
        this.use(new ItemStack(SGItems.EXPLORER), false);
        final CustomPacketPayload rename = act(0, "Abydos", 0);
        // The payload names the gate by its dimension and block coordinates.
        assertEquals(new ExplorerPayloads.Action(ExplorerPayloads.Action.Kind.RENAME, "minecraft:overworld 0 64 0", "Abydos"), rename);
        assertTrue(this.served(rename, "> Abydos"));
    }
}

/*
 * Each tool has an open method, which builds its screen from live server state, and a handler for
 * presses on that screen. A handler first finds what the press concerns (the held PDD or tablet,
 * or a gate in reach) and returns silently when it is missing or the shared throttle refuses the
 * press. It then applies the change, tells the player about any failure on the action bar, and
 * sends a freshly built screen through the matching show method. Tablet gates and locked PDD
 * addresses live in the item stack's data components, so edits replace the stored list as a whole.
 */
package com.valsalor.sgcraft.mod.tool;

import com.valsalor.sgcraft.api.ActionResult;
import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.SGCraftRegistries;
import com.valsalor.sgcraft.api.access.GateRight;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.addressbook.AddressBook;
import com.valsalor.sgcraft.api.gate.Connection;
import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateProperty;
import com.valsalor.sgcraft.api.gate.GateType;
import com.valsalor.sgcraft.api.gate.Iris;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.Platform;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.access.SGPermissions;
import com.valsalor.sgcraft.mod.addressbook.DefaultAddresses;
import com.valsalor.sgcraft.mod.gate.GateOrientation;
import com.valsalor.sgcraft.mod.gate.GateUpgrade;
import com.valsalor.sgcraft.mod.gate.SGStargate;
import com.valsalor.sgcraft.mod.item.SGDataComponents;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/// What the tools do, on the server, for the presses on their screens. The PDD and the tablet act on what the item
/// held keeps; the GDO and the configurator act on a gate within a tool's reach, with the player's own rights on it.
/// Every action but a refresh needs the player's rights, which the gate checks; each answer resends the screen.
public final class ToolActions {

    /// Screens refresh a few times a second, and players press a handful of buttons a second.
    static final ActionThrottle THROTTLE = new ActionThrottle(4, 8);
    /// A tablet works at most this many gates.
    private static final int MAX_TABLET_GATES = 16;
    /**
     * Shown as an iris state when a gate has no iris, or when there is no far gate to look at.
     */
    private static final String NONE = "none";

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private ToolActions() {
    }

    // --- Gates --------------------------------------------------------------------------------------------------

    /// The state of the gate the address reaches from the world `from`, as a screen shows it: `no_gate` when none
    /// does, else its state (`idle`, `dialing`, `connected`, `closing`).
    public static String status(final Address address, final ResourceKey<Level> from) {
        // A gate in state CONNECTED shows as "connected"; an address that reaches no gate from
        // `from` gives "no_gate".
        return SGServer.require().stargates().find(address, from)
                .map(gate -> gate.state().name().toLowerCase(Locale.ROOT)).orElse("no_gate");
    }

    /// The gate nearest the player within a tool's reach.
    static Optional<Stargate> nearestGate(final ServerPlayer player) {
        // Gates are ranked by squared distance from the block centre of their base to the player's
        // position; with no gate in reach the result is empty.
        return SGServer.require().stargates().in(player.level().dimension()).stream()
                .filter(gate -> inReach(player, gate))
                .min(Comparator.comparingDouble(gate -> Vec3.atCenterOf(gate.position().pos()).distanceToSqr(player.position())));
    }

    static boolean inReach(final ServerPlayer player, final Stargate gate) {
        // With a configured range of 16, the test is against 256, so no square root is needed.
        final double reach = SGServer.require().config().toolRange();
        // A gate in another world is never in reach, however close its coordinates are.
        return gate.position().dimension().equals(player.level().dimension())
               && Vec3.atCenterOf(gate.position().pos()).distanceToSqr(player.position()) <= reach * reach;
    }

    /// The stack of the item in the player's hands, the main hand first.
    static Optional<ItemStack> held(final ServerPlayer player, final Item item) {
        // The hands come in declaration order, main hand then off hand, so a PDD held in both
        // hands resolves to the main hand's stack.
        for (final InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).is(item)) {
                // This is the live stack, not a copy, so callers that set components on it change
                // the item the player holds.
                return Optional.of(player.getItemInHand(hand));
            }
        }
        return Optional.empty();
    }

    /// Dials the address from the gate nearest the player, telling the player how the dial ended if it failed.
    static void dialNearest(final ServerPlayer player, final Address address) {
        // Without a gate in reach the player is told so and no dial is tried.
        final Optional<Stargate> gate = nearestGate(player);
        if (gate.isEmpty()) {
            tell(player, "sgcraft.tool.no_gate");
            return;
        }
        dial(player, gate.get(), address);
    }

    private static void dial(final ServerPlayer player, final Stargate gate, final Address address) {
        // The dial finishes later, so the player hears of a failure only when its future
        // completes.
        gate.dial(address, DialMode.STANDARD, Cause.of(player)).thenAccept(result -> {
            // A successful connection says nothing; any other result becomes a message key named
            // after the result in lower case.
            if (result != DialResult.CONNECTED) {
                tell(player, "sgcraft.tool.dial." + result.name().toLowerCase(Locale.ROOT));
            }
        });
    }

    private static void tell(final ServerPlayer player, final String key) {
        // Passing true puts the message on the action bar instead of in chat.
        player.displayClientMessage(Component.translatable(key), true);
    }

    /// Tells the player why an action didn't go through.
    private static void report(final ServerPlayer player, final ActionResult result) {
        // DONE and NO_CHANGE say nothing; DENIED, for example, becomes
        // "sgcraft.tool.result.denied".
        if (result != ActionResult.DONE && result != ActionResult.NO_CHANGE) {
            tell(player, "sgcraft.tool.result." + result.name().toLowerCase(Locale.ROOT));
        }
    }

    private static String trimmed(final String name) {
        // For "  Abydos  " this gives "Abydos"; text still longer than MAX_NAME after stripping is
        // cut to that length.
        final String stripped = name.strip();
        return stripped.length() > ToolPayloads.MAX_NAME ? stripped.substring(0, ToolPayloads.MAX_NAME) : stripped;
    }

    // --- PDD ----------------------------------------------------------------------------------------------------

    /// Opens the PDD held: a PDD never opened before takes the server's default addresses first.
    public static void openPdd(final ServerPlayer player) {
        // With no PDD in either hand nothing is sent.
        held(player, SGItems.PDD).ifPresent(pdd -> {
            // The screen is sent only after the defaults are filled, so it already lists them.
            DefaultAddresses.fill(pdd, SGServer.require().defaultAddresses());
            showPdd(player, pdd);
        });
    }

    public static void pdd(final ServerPlayer player, final ToolPayloads.PddAction action) {
        final Optional<ItemStack> held = held(player, SGItems.PDD);
        final Optional<AddressBook> found = held.flatMap(pdd -> book(player, pdd));
        final ToolPayloads.PddAction.Kind kind = action.kind();
        // Short-circuiting means a press without a PDD or book returns before it reaches the
        // throttle.
        if (found.isEmpty() || !THROTTLE.allows(player, kind == ToolPayloads.PddAction.Kind.REFRESH)) {
            return;
        }
        // The address must parse and have no more symbols than a gate's maximum chevron count, or
        // it is treated as missing.
        final Optional<Address> address = Address.parse(action.address())
                .filter(parsed -> parsed.size() <= SGServer.require().stargates().maxChevrons());
        // A refresh needs no address, so only other kinds report a missing or oversized one.
        if (kind != ToolPayloads.PddAction.Kind.REFRESH && address.isEmpty()) {
            tell(player, "sgcraft.tool.not_an_address");
        } else if (kind != ToolPayloads.PddAction.Kind.REFRESH) {
            final AddressBook book = found.get();
            final Cause cause = Cause.of(player);
            // A blank or all-space name falls back to the address text as the entry's name.
            final String name = trimmed(action.name()).isEmpty() ? address.get().toString() : trimmed(action.name());
            switch (kind) {
                case ADD -> report(player, book.add(address.get(), Component.literal(name), cause));
                case REMOVE -> report(player, book.remove(address.get(), cause));
                case RENAME -> report(player, book.rename(address.get(), Component.literal(name), cause));
                case MOVE -> report(player, book.move(address.get(), action.index(), cause));
                case DIAL -> dialNearest(player, address.get());
                // Refresh never reaches this switch, because the branch above excludes it.
                case REFRESH -> throw new AssertionError(kind);
            }
        }
        // The screen is resent after any outcome that passes the early return, including a
        // rejected address.
        showPdd(player, held.get());
    }

    private static void showPdd(final ServerPlayer player, final ItemStack pdd) {
        // Stacks without the locked component are treated as having no locked addresses.
        final List<Address> locked = pdd.getOrDefault(SGDataComponents.LOCKED_ADDRESSES, List.of());
        // Every entry's status is worked out from the player's current world, so the same address
        // can show differently in another world.
        Platform.get().sendToPlayer(player, new ToolPayloads.PddScreen(book(player, pdd).stream().flatMap(AddressBook::stream)
                .map(entry -> new ToolPayloads.Line(entry.address().toString(), entry.name().getString(),
                                                    status(entry.address(), player.level().dimension()),
                                                    locked.contains(entry.address())))
                .toList()));
    }

    /// The address book the stack holds, found by the first of the registry's providers that finds one.
    private static Optional<AddressBook> book(final ServerPlayer player, final ItemStack stack) {
        // Providers are tried in registry order; a stack that none recognises yields an empty book
        // and an empty screen.
        return player.level().registryAccess().lookupOrThrow(SGCraftRegistries.ADDRESS_BOOK_PROVIDER).stream()
                .flatMap(provider -> provider.of(stack).stream()).findFirst();
    }

    // --- GDO ----------------------------------------------------------------------------------------------------

    /// Opens the GDO's screen for the gate nearest the player.
    static void openGdo(final ServerPlayer player) {
        // With no gate in reach the player is told so and no screen opens.
        nearestGate(player).ifPresentOrElse(gate -> showGdo(player, gate), () -> tell(player, "sgcraft.tool.no_gate"));
    }

    public static void gdo(final ServerPlayer player, final ToolPayloads.GdoAction action) {
        final Optional<Stargate> found = SGServer.require().stargates()
                .at(GlobalPos.of(player.level().dimension(), action.gate())).filter(gate -> inReach(player, gate));
        if (found.isEmpty() || !THROTTLE.allows(player, action.kind() == ToolPayloads.GdoAction.Kind.REFRESH)) {
            return;
        }
        final Stargate gate = found.get();
        final Cause cause = Cause.of(player);
        // The far iris is found only while the gate is connected and the far gate has an iris;
        // otherwise remote actions report NOT_POSSIBLE.
        final Optional<Iris> far = gate.connection().flatMap(connection -> far(connection, gate).iris());
        switch (action.kind()) {
            // A gate without an iris cannot open or close one, so these report NOT_POSSIBLE.
            case OPEN_LOCAL -> report(player, gate.iris().map(iris -> iris.open(cause)).orElse(ActionResult.NOT_POSSIBLE));
            case CLOSE_LOCAL -> report(player, gate.iris().map(iris -> iris.close(cause)).orElse(ActionResult.NOT_POSSIBLE));
            case OPEN_REMOTE -> report(player, far.map(iris -> iris.open(cause)).orElse(ActionResult.NOT_POSSIBLE));
            case CLOSE_REMOTE -> report(player, far.map(iris -> iris.close(cause)).orElse(ActionResult.NOT_POSSIBLE));
            case REFRESH -> {
            }
        }
        showGdo(player, gate);
    }

    private static Stargate far(final Connection connection, final Stargate gate) {
        // Whichever end is this gate, the other end is returned, so the GDO works from either side
        // of a connection.
        return connection.dialer().equals(gate) ? connection.target() : connection.dialer();
    }

    private static void showGdo(final ServerPlayer player, final Stargate gate) {
        // An iris state such as OPEN shows as "open"; a gate without an iris shows "none".
        final Function<Stargate, String> iris = each -> each.iris().map(fitted -> fitted.state().name().toLowerCase(Locale.ROOT))
                .orElse(NONE);
        // The far iris reads "none" both when the gate is unconnected and when the far gate has no
        // iris.
        Platform.get().sendToPlayer(player, new ToolPayloads.GdoScreen(gate.position().pos(), iris.apply(gate),
                gate.connection().map(connection -> iris.apply(far(connection, gate))).orElse(NONE)));
    }

    // --- Gate control tablet ----------------------------------------------------------------------------------------

    /// The gates the tablet works.
    static List<TabletGate> tabletGates(final ItemStack tablet) {
        // A tablet that never stored a gate reads as an empty list.
        return tablet.getOrDefault(SGDataComponents.TABLET_GATES, List.of());
    }

    /// Adds the gate to the tablet, if the player may use it and the tablet has room.
    static void addToTablet(final ServerPlayer player, final ItemStack tablet, final Stargate gate) {
        // The stored list is copied, since the component value is not edited in place.
        final List<TabletGate> gates = new ArrayList<>(tabletGates(tablet));
        // Checks run in order: rights first, then a duplicate position, then the limit, so a
        // denied player never learns whether the gate is already listed.
        if (!gate.access().allows(Cause.of(player), GateRight.USE)) {
            report(player, ActionResult.DENIED);
        } else if (gates.stream().anyMatch(known -> known.gate().equals(gate.position()))) {
            report(player, ActionResult.NO_CHANGE);
        } else if (gates.size() >= MAX_TABLET_GATES) {
            report(player, ActionResult.NOT_POSSIBLE);
        } else {
            // A new entry starts without a name.
            gates.add(new TabletGate(gate.position(), ""));
            tablet.set(SGDataComponents.TABLET_GATES, List.copyOf(gates));
            tell(player, "sgcraft.tool.tablet.added");
        }
    }

    /// Opens the tablet held.
    static void openTablet(final ServerPlayer player) {
        // With no tablet held nothing is sent.
        held(player, SGItems.GATE_CONTROL_TABLET).ifPresent(tablet -> showTablet(player, tablet));
    }

    public static void tablet(final ServerPlayer player, final ToolPayloads.TabletAction action) {
        final Optional<ItemStack> held = held(player, SGItems.GATE_CONTROL_TABLET);
        final ToolPayloads.TabletAction.Kind kind = action.kind();
        if (held.isEmpty() || !THROTTLE.allows(player, kind == ToolPayloads.TabletAction.Kind.REFRESH)) {
            return;
        }
        final List<TabletGate> gates = new ArrayList<>(tabletGates(held.get()));
        // Any kind but refresh needs an index inside the stored list; for three gates only 0 to 2
        // pass.
        if (kind != ToolPayloads.TabletAction.Kind.REFRESH && (action.gate() < 0 || action.gate() >= gates.size())) {
            report(player, ActionResult.NOT_POSSIBLE);
        } else if (kind != ToolPayloads.TabletAction.Kind.REFRESH) {
            final TabletGate entry = gates.get(action.gate());
            // The entry's gate is looked up wherever it stands, in any world, with no reach check.
            final Optional<Stargate> gate = SGServer.require().stargates().at(entry.gate());
            switch (kind) {
                // A bad address and a missing gate give different messages; a dial result arrives
                // later through dial.
                case DIAL -> Address.parse(action.address()).ifPresentOrElse(
                        address -> gate.ifPresentOrElse(found -> dial(player, found, address), () -> tell(player, "sgcraft.tool.no_gate")),
                        () -> tell(player, "sgcraft.tool.not_an_address"));
                case DISCONNECT -> report(player, gate.map(found -> found.disconnect(Cause.of(player))).orElse(ActionResult.NOT_POSSIBLE));
                // A blank name after trimming clears the entry's name.
                case RENAME -> gates.set(action.gate(), new TabletGate(entry.gate(), trimmed(action.name())));
                case REMOVE -> gates.remove(action.gate());
                case MOVE -> {
                    if (action.to() >= 0 && action.to() < gates.size()) {
                        // With gates [A, B, C], moving 0 to 2 removes A to give [B, C] and inserts
                        // it at 2, giving [B, C, A]; a target out of range leaves the order as it
                        // was.
                        gates.add(action.to(), gates.remove(action.gate()));
                    }
                }
                case REFRESH -> throw new AssertionError(kind);
            }
            // The list is written back for every kind but refresh, even when dialing or
            // disconnecting left it unchanged.
            held.get().set(SGDataComponents.TABLET_GATES, List.copyOf(gates));
        }
        showTablet(player, held.get());
    }

    private static void showTablet(final ServerPlayer player, final ItemStack tablet) {
        // Addresses are worked out from the world the player stands in when the screen is built.
        final ResourceKey<Level> here = player.level().dimension();
        Platform.get().sendToPlayer(player, new ToolPayloads.TabletScreen(tabletGates(tablet).stream().map(entry -> {
            final Optional<Stargate> gate = SGServer.require().stargates().at(entry.gate());
            // The address is blank when no gate stands at the entry or the gate hides its address;
            // tablet lines are never marked locked.
            return new ToolPayloads.Line(
                    gate.filter(found -> found.get(GateProperties.ADDRESS_VISIBLE).orElse(true))
                            .flatMap(found -> SGServer.require().addressing().addressOf(found.position(), here))
                            .map(Address::toString).orElse(""),
                    entry.name(), gate.map(found -> found.state().name().toLowerCase(Locale.ROOT)).orElse("no_gate"), false);
        }).toList()));
    }

    // --- Configurator -------------------------------------------------------------------------------------------

    /// Opens the configurator's screen for the gate.
    static void openConfigurator(final ServerPlayer player, final Stargate gate) {
        final List<ToolPayloads.Change> values = new ArrayList<>();
        final Registry<GateProperty<?>> properties = player.level().registryAccess().lookupOrThrow(SGCraftRegistries.GATE_PROPERTY);
        // Every registered property is listed, also those the gate has no value for, in which case
        // the value is empty.
        properties.stream().forEach(property -> values.add(new ToolPayloads.Change(property.id().toString(), written(gate, property))));
        // An unregistered gate type shows as blank, and an orientation that matches no named one
        // shows as standing.
        Platform.get().sendToPlayer(player, new ToolPayloads.ConfiguratorScreen(
                gate.position().dimension().identifier().toString(), gate.position().pos(),
                gate.type().unwrapKey().map(key -> key.identifier().toString()).orElse(""), gate.chevrons(), values,
                gate.owner().map(UUID::toString).orElse(""),
                GateOrientation.of(gate.orientation()).orElse(GateOrientation.STANDING).serializedName(),
                gate.access().allows(Cause.of(player), GateRight.CONFIGURE)));
    }

    private static <T> Optional<String> written(final Stargate gate, final GateProperty<T> property) {
        // The value is encoded to JSON text through the property's codec; a value that fails to
        // encode shows as empty.
        return gate.get(property).flatMap(value -> property.codec().encodeStart(JsonOps.INSTANCE, value).result())
                .map(Object::toString);
    }

    /// Applies the configurator's changes to the gate, one after the other, each as the player's rights allow;
    /// the owner changes last, as handing the gate over ends the player's rights. Chevrons out of range are refused,
    /// not clamped. Fitting an iris, an operators' setting, is for others fitting an iris upgrade from their
    /// inventory (free in creative mode); only operators take an iris out this way.
    public static void configurator(final ServerPlayer player, final ToolPayloads.ConfiguratorApply apply) {
        // The world is matched by its id text, so a request naming another world finds no gate.
        final Optional<Stargate> found = player.level().dimension().identifier().toString().equals(apply.world())
                ? SGServer.require().stargates().at(GlobalPos.of(player.level().dimension(), apply.pos())) : Optional.empty();
        // A press for a missing or distant gate returns before it reaches the throttle, and
        // configurator presses always count as non-refresh.
        if (found.isEmpty() || !inReach(player, found.get()) || !THROTTLE.allows(player, false)) {
            return;
        }
        final Stargate gate = found.get();
        final Cause cause = Cause.of(player);
        final Registry<GateType> types = player.level().registryAccess().lookupOrThrow(SGCraftRegistries.GATE_TYPE);
        // A blank type leaves the type alone; an unparsable id or unknown type reports
        // NOT_POSSIBLE.
        if (!apply.gateType().isBlank()) {
            report(player, Optional.ofNullable(Identifier.tryParse(apply.gateType()))
                    .flatMap(id -> types.get(ResourceKey.create(SGCraftRegistries.GATE_TYPE, id)))
                    .map(type -> gate.setType(type, cause)).orElse(ActionResult.NOT_POSSIBLE));
        }
        // Zero chevrons means no change was asked for.
        if (apply.chevrons() != 0) {
            report(player, gate.setChevrons(apply.chevrons(), cause));
        }
        final Registry<GateProperty<?>> properties = player.level().registryAccess().lookupOrThrow(SGCraftRegistries.GATE_PROPERTY);
        for (final ToolPayloads.Change change : apply.changes()) {
            // Each change is reported on its own, so one refused property does not stop the rest.
            report(player, Optional.ofNullable(Identifier.tryParse(change.property()))
                    .map(id -> properties.getValue(ResourceKey.create(SGCraftRegistries.GATE_PROPERTY, id)))
                    .map(property -> change(player, gate, property, change.value())).orElse(ActionResult.NOT_POSSIBLE));
        }
        if (!apply.orientation().isBlank()) {
            // The named orientation is combined with the gate's current facing.
            report(player, GateOrientation.byName(apply.orientation())
                    .map(orientation -> gate.setOrientation(orientation.frontAndTop(GateOrientation.facing(gate.orientation())), cause))
                    .orElse(ActionResult.NOT_POSSIBLE));
        }
        // A named owner takes precedence over disowning when both are sent.
        if (!apply.owner().isBlank()) {
            report(player, owner(player, apply.owner()).map(owner -> gate.setOwner(Optional.of(owner), cause))
                    .orElse(ActionResult.NOT_POSSIBLE));
        } else if (apply.disown()) {
            report(player, gate.setOwner(Optional.empty(), cause));
        }
        // The screen is rebuilt after all changes, so it shows what actually took effect.
        openConfigurator(player, gate);
    }

    /// Sets the property to the value the JSON text reads as, or takes the gate's own value away.
    private static <T> ActionResult change(final ServerPlayer player, final Stargate gate, final GateProperty<T> property,
                                           final Optional<String> json) {
        final Optional<T> value;
        try {
            // Text that parses as JSON but not as the property's value makes the lambda return
            // null, which Optional.map turns into empty.
            value = json.map(text -> property.codec().parse(JsonOps.INSTANCE, JsonParser.parseString(text)).result()
                    .orElse(null));
        } catch (final JsonParseException e) {
            return ActionResult.NOT_POSSIBLE;
        }
        // A value was sent but could not be read, which differs from no value being sent, which
        // removes the gate's own value.
        if (json.isPresent() && value.isEmpty()) {
            return ActionResult.NOT_POSSIBLE;
        }
        if (property == GateProperties.IRIS && !SGPermissions.isAdmin(player)) {
            // For non-operators, clearing the iris is denied, and setting it goes through fitIris
            // with the iris key.
            return value.map(iris -> fitIris(player, gate, (ResourceKey<?>) iris)).orElse(ActionResult.DENIED);
        }
        // An empty value removes the gate's own setting for the property.
        return value.isPresent() ? gate.set(property, value.get(), Cause.of(player)) : gate.remove(property, Cause.of(player));
    }

    /// Fits the iris as its upgrade would be fitted by hand, taking the upgrade from the player's inventory.
    private static ActionResult fitIris(final ServerPlayer player, final Stargate gate, final ResourceKey<?> iris) {
        final Optional<GateUpgrade> upgrade = Arrays.stream(GateUpgrade.values())
                .filter(each -> each.iris().<ResourceKey<?>>map(key -> key).equals(Optional.of(iris))).findFirst();
        // Only gates of this concrete class can have an upgrade fitted; any other gate reports
        // NOT_POSSIBLE.
        if (upgrade.isEmpty() || !(gate instanceof SGStargate fitted)) {
            return ActionResult.NOT_POSSIBLE;
        }
        // Asking for the iris already fitted takes no upgrade and reports NO_CHANGE.
        if (gate.get(GateProperties.IRIS).<ResourceKey<?>>map(key -> key).equals(Optional.of(iris))) {
            return ActionResult.NO_CHANGE;
        }
        final Inventory inventory = player.getInventory();
        int slot = -1;
        // The loop stops at the first slot holding the upgrade, because the condition ends once
        // slot is set.
        for (int each = 0; each < inventory.getContainerSize() && slot < 0; each++) {
            slot = inventory.getItem(each).is(upgrade.get().item()) ? each : -1;
        }
        // Outside creative mode the upgrade must be in the inventory, or the player is told and
        // nothing is fitted.
        if (slot < 0 && !player.isCreative()) {
            tell(player, "sgcraft.tool.configurator.needs_upgrade");
            return ActionResult.NOT_POSSIBLE;
        }
        // In creative mode with no upgrade in the inventory, a new stack is made and fitted.
        final ItemStack item = slot < 0 ? new ItemStack(upgrade.get().item()) : inventory.getItem(slot);
        final ActionResult result = fitted.fit(upgrade.get(), item, Cause.of(player));
        // One item is used up only when fitting succeeded, and never in creative mode.
        if (result == ActionResult.DONE && !player.isCreative()) {
            item.shrink(1);
        }
        return result;
    }

    /// The player named, by id or, online, by name.
    private static Optional<UUID> owner(final ServerPlayer player, final String named) {
        try {
            // Text in UUID form is taken as an id even when no such player has joined.
            return Optional.of(UUID.fromString(named));
        } catch (final IllegalArgumentException notAnId) {
            // Otherwise only a player online now whose name matches exactly, case included, is
            // found; offline names give empty.
            return player.level().getServer().getPlayerList().getPlayers().stream()
                    .filter(online -> online.getGameProfile().name().equals(named)).map(ServerPlayer::getUUID).findFirst();
        }
    }
}

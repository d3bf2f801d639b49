package com.valsalor.sgcraft.mod.address;

import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.address.AddressPartition;
import com.valsalor.sgcraft.api.address.Addressing;
import com.valsalor.sgcraft.api.address.Symbol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/// The running server's addresses. An address is the six position symbols of the target's cell, then the target
/// world's symbol when it is another world (8 symbols), then its group's symbol when that is another group (9), and
/// last the point of origin of the dialing world, when it has one.
public final class SGAddressing implements Addressing {

    private final AddressSettings settings;
    private final AddressPlan plan;
    /**
     * One order, built from one key, serves every world laid out in secret.
     */
    private final SecretOrder order;

    private SGAddressing(final AddressSettings settings, final AddressPlan plan, final SecretOrder order) {
        this.settings = settings;
        this.plan = plan;
        this.order = order;
    }

    /// The addressing of a server with these worlds, keeping what `recorded` dealt before; `key` orders the cells
    /// of worlds laid out in secret.
    public static SGAddressing of(final AddressSettings settings, final AddressPlan.Recorded recorded,
                                  final Collection<ResourceKey<Level>> worlds, final byte[] key) {
        return new SGAddressing(settings, AddressPlan.of(settings, recorded, worlds), new SecretOrder(key));
    }

    public AddressPlan plan() {
        return this.plan;
    }

    /// What the world's addresses are made of now.
    public WorldAddress worldAddress(final ResourceKey<Level> world) {
        final String group = this.plan.groupOf(world);
        // The world symbol is empty for a world the plan couldn't deal a symbol to.
        return new WorldAddress(this.settings.layoutOf(world), group, this.plan.group(group).map(AddressPlan.Group::symbol),
                                this.plan.symbolOf(world));
    }

    @Override
    public AddressPartition partition(final ResourceKey<Level> world) {
        final AddressLayout layout = this.settings.layoutOf(world);
        return new LaidOutPartition(layout.cellChunks(), layout.origin(),
                                    layout.secret() ? Optional.of(this.order) : Optional.empty());
    }

    @Override
    public Optional<Address> addressOf(final GlobalPos position, final ResourceKey<Level> from) {
        return this.address(position.dimension(), ChunkPos.containing(position.pos()), from);
    }

    /// Where the address leads when dialed from a gate in `from`: a world and the corner chunk of a cell.
    public Optional<Target> resolve(final Address address, final ResourceKey<Level> from) {
        final List<Symbol> symbols = new ArrayList<>(address.symbols());
        // The point of origin is the dialing world's, not the target's.
        final Optional<Symbol> origin = this.partition(from).pointOfOrigin();
        if (origin.isPresent()) {
            if (!symbols.getLast().equals(origin.get())) {
                return Optional.empty();
            }
            symbols.removeLast();
        }
        final int position = GridReach.POSITION_SYMBOLS;
        // Symbols past the six position symbols: none means `from` itself, one means a world of
        // `from`'s group, and two mean a world symbol then its group's symbol.
        final Optional<ResourceKey<Level>> world = switch (symbols.size() - position) {
            case 0 -> Optional.of(from);
            case 1 -> this.plan.world(this.plan.groupOf(from), symbols.get(position));
            case 2 -> this.plan.groupWith(symbols.get(position + 1))
                    .flatMap(group -> this.plan.world(group.name(), symbols.get(position)));
            default -> Optional.empty();
        };
        // The cell is decoded with the target's partition, since cell size and order belong to the
        // target.
        return world.flatMap(target -> GridReach.decode(symbols.subList(0, position), this.partition(target))
                .map(cell -> new Target(target, cell)));
    }

    /// The form of the address that names its world and group, so it leads to the same place from every world;
    /// an address that leads nowhere from `here`, or to a world without symbols, is given back as it is.
    public Address lasting(final Address address, final ResourceKey<Level> here) {
        return this.resolve(address, here).flatMap(target -> {
            final WorldAddress world = this.worldAddress(target.world());
            if (world.worldSymbol().isEmpty() || world.groupSymbol().isEmpty()) {
                return Optional.empty();
            }
            // Only the six position symbols are reused. Any old world, group or origin symbols are
            // replaced.
            final List<Symbol> symbols = new ArrayList<>(address.symbols().subList(0, GridReach.POSITION_SYMBOLS));
            symbols.add(world.worldSymbol().get());
            symbols.add(world.groupSymbol().get());
            // The origin of `here`, where the address will be dialed.
            this.partition(here).pointOfOrigin().ifPresent(symbols::add);
            return Address.of(symbols);
        }).orElse(address);
    }

    /// The shortest address that leads where this one does from `here`; one that leads nowhere is given back.
    public Address shortest(final Address address, final ResourceKey<Level> here) {
        // Re-encoding the target's corner chunk drops the world symbol for the same world and the
        // group symbol for the same group.
        return this.resolve(address, here).flatMap(target -> this.address(target.world(), target.cell(), here)).orElse(address);
    }

    private Optional<Address> address(final ResourceKey<Level> world, final ChunkPos chunk, final ResourceKey<Level> from) {
        return GridReach.encode(chunk, this.partition(world), GridReach.POSITION_SYMBOLS).flatMap(position -> {
            final List<Symbol> symbols = new ArrayList<>(position);
            // A world symbol is added only for another world, and a group symbol only when that
            // world is in another group. A needed symbol that is missing gives no address.
            if (!world.equals(from)) {
                final WorldAddress target = this.worldAddress(world);
                if (target.worldSymbol().isEmpty()) {
                    return Optional.empty();
                }
                symbols.add(target.worldSymbol().get());
                if (!target.group().equals(this.plan.groupOf(from))) {
                    if (target.groupSymbol().isEmpty()) {
                        return Optional.empty();
                    }
                    symbols.add(target.groupSymbol().get());
                }
            }
            this.partition(from).pointOfOrigin().ifPresent(symbols::add);
            return Address.of(symbols);
        });
    }

    /// A warning for the server's log when a world with gates has a new address layout, group or point of origin
    /// since the last run; none for a world with no gates, no record, or no change.
    public static Optional<Component> describeChange(final Identifier world, final Optional<WorldAddress> before,
                                                     final WorldAddress after, final long gates) {
        // A world with no gates has no addresses in use, so its change is not worth a warning.
        if (gates <= 0L || before.isEmpty() || before.get().equals(after)) {
            return Optional.empty();
        }
        final WorldAddress was = before.get();
        final String change;
        // Only the first kind that applies is reported, the widest change first.
        if (was.changesEveryAddress(after)) {
            change = "every address of its " + gates + " gates changed: cells are now " + after.layout().cellChunks()
                     + " chunks across" + (after.layout().secret() ? ", numbered in secret" : ", along the grid");
        } else if (was.changesLongAddresses(after)) {
            change = "the 8 and 9 symbol addresses of its " + gates + " gates changed: it is now world "
                     + after.worldSymbol().map(Symbol::toString).orElse("(none)") + " of group " + after.group() + " ("
                     + after.groupSymbol().map(Symbol::toString).orElse("none") + ")";
        } else {
            change = "addresses dialed from its " + gates + " gates now end with \"" + after.layout().pointOfOrigin()
                     + "\", not \"" + was.layout().pointOfOrigin() + "\"";
        }
        return Optional.of(Component.literal("Addresses of " + world + ": " + change + "."));
    }

    /// A place an address leads to: a world and the corner chunk of one of its cells.
    public record Target(ResourceKey<Level> world, ChunkPos cell) {
    }
}

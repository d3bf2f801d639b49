/*
 * A test SGCraftApi that serves only a stargate registry backed by a list. use installs the
 * instance through SGCraftApi.install, and add registers gates. stargates() returns a new view
 * over the same list on each call, so gates added later are still found. Addressing, address
 * books, the event bus and gate placement all throw.
 */
package com.valsalor.sgcraft.mod.energy;

import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.SGCraftApi;
import com.valsalor.sgcraft.api.address.Addressing;
import com.valsalor.sgcraft.api.addressbook.AddressBooks;
import com.valsalor.sgcraft.api.event.EventBus;
import com.valsalor.sgcraft.api.gate.GatePlacement;
import com.valsalor.sgcraft.api.gate.PlacementResult;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.api.gate.Stargates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/// An API for tests of the gates they add: [#stargates()] finds them by place; nothing else of the API is there.
public class TestGatesApi extends SGCraftApi {

    /**
     * Kept in the order added. Because at returns the first match, a second gate at the same
     * position is never found by place.
     */
    private final List<Stargate> gates = new ArrayList<>();

    /// Installs this as the API, and returns it.
    public TestGatesApi use() {
        // Installs on every call; the DHD tests call it before each test.
        install(this);
        return this;
    }

    /// Adds a gate for [#stargates()] to find, and returns it.
    public <G extends Stargate> G add(final G gate) {
        this.gates.add(gate);
        return gate;
    }

    @Override
    public Stargates stargates() {
        return new Stargates() {
            @Override
            public Optional<Stargate> at(final GlobalPos position) {
                // GlobalPos equality compares both the dimension and the block position.
                return TestGatesApi.this.gates.stream().filter(gate -> gate.position().equals(position)).findFirst();
            }

            @Override
            public Collection<Stargate> in(final ResourceKey<Level> world) {
                // Gives a list built when called, so later adds do not appear in it.
                return TestGatesApi.this.gates.stream().filter(gate -> gate.position().dimension().equals(world)).toList();
            }

            @Override
            public int maxChevrons() {
                // Nine, the same count TestGate reports for its chevrons.
                return 9;
            }

            @Override
            public PlacementResult place(final GatePlacement placement, final Cause cause) {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public Addressing addressing() {
        throw new UnsupportedOperationException();
    }

    @Override
    public AddressBooks addressBooks() {
        throw new UnsupportedOperationException();
    }

    @Override
    public EventBus eventBus() {
        throw new UnsupportedOperationException();
    }
}

package com.valsalor.sgcraft.mod.gate;

import com.valsalor.sgcraft.api.access.AddressRule;
import com.valsalor.sgcraft.api.access.GateRight;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.GateProperty;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/// The rules that decide what a player may do with a gate and whether a dial may start, apart from the world.
public final class GateRules {

    private GateRules() {
    }

    /// Whether a player holds `right` on a gate: its owner holds every right, a player the gate lists the rights
    /// it gives them, and everyone else the gate's default rights.
    public static boolean holds(final UUID player, final Optional<UUID> owner, final Map<UUID, Set<GateRight>> listed,
                                final Set<GateRight> defaults, final GateRight right) {
        // The owner is checked first, so listing the owner with fewer rights takes none away.
        if (owner.filter(player::equals).isPresent()) {
            return true;
        }
        // A listed player's set replaces the defaults rather than adding to them. A player listed
        // with no rights holds none, even rights the defaults give.
        final Set<GateRight> given = listed.get(player);
        return (given != null ? given : defaults).contains(right);
    }

    /// Whether someone may change a property with this guard: operators (the server among them) any, the owner
    /// all but the operators' own, and a player with the configure right the ordinary ones.
    public static boolean mayChange(final GateProperty.Guard guard, final boolean operator, final boolean owner,
                                    final boolean configure) {
        // An operator passes whatever the guard.
        return operator || switch (guard) {
            case CONFIGURE -> owner || configure;
            case OWNER -> owner;
            case OPERATOR -> false;
        };
    }

    /// Whether a gate takes a call from a gate known by these forms of its address: a rule for any of them
    /// decides, else whether the gate allows incoming calls.
    public static boolean takesCall(final boolean allowIncoming, final Map<Address, AddressRule> rules,
                                    final Collection<Address> caller) {
        // A rule decides either way, overriding allowIncoming in both directions.
        return rule(rules, caller).map(AddressRule::incoming).orElse(allowIncoming);
    }

    /// Whether a gate may call one known by these forms of its address: only a rule can forbid it.
    public static boolean mayCall(final Map<Address, AddressRule> rules, final Collection<Address> target) {
        return rule(rules, target).map(AddressRule::outgoing).orElse(true);
    }

    /// Why the dialing gate can't dial, checked in this order: the cause may not use it, it is busy, the address
    /// is longer than it has chevrons, or a rule forbids the address.
    public static Optional<DialResult> callerRefusal(final boolean mayUse, final boolean idle, final int chevrons,
                                                     final Address address, final boolean mayCall) {
        // A cause that may not use the gate and a busy gate both give DENIED, so the two can't be
        // told apart.
        if (!mayUse || !idle) {
            return Optional.of(DialResult.DENIED);
        }
        // An address as long as the chevrons passes: seven symbols on seven chevrons dial, eight
        // do not.
        if (address.size() > chevrons) {
            return Optional.of(DialResult.NOT_ENOUGH_CHEVRONS);
        }
        return mayCall ? Optional.empty() : Optional.of(DialResult.DENIED);
    }

    /// Why the dialed gate can't be reached, checked in this order: there is none at the address, it can't connect
    /// to the dialing gate, it refuses the call, or it is busy.
    public static Optional<DialResult> targetRefusal(final boolean found, final boolean compatible,
                                                     final boolean takesCall, final boolean idle) {
        // A missing gate reports the same result as one that can't connect.
        if (!found || !compatible) {
            return Optional.of(DialResult.INCOMPATIBLE);
        }
        // A refused call and a busy gate both give DENIED.
        return takesCall && idle ? Optional.empty() : Optional.of(DialResult.DENIED);
    }

    /// Whether what the gate has at hand pays for what the dial needs up front.
    public static Optional<DialResult> energyRefusal(final long available, final long upFront) {
        // Exactly enough energy is enough.
        return available >= upFront ? Optional.empty() : Optional.of(DialResult.NOT_ENOUGH_ENERGY);
    }

    private static Optional<AddressRule> rule(final Map<Address, AddressRule> rules, final Collection<Address> forms) {
        // The first form in the collection's order that has a rule wins, and forms with no rule
        // are skipped.
        return forms.stream().map(rules::get).filter(rule -> rule != null).findFirst();
    }
}

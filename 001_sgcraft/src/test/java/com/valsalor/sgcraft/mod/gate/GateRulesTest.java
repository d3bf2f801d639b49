/*
 * Tests the decisions GateRules makes from plain values, so no world is needed: who holds a
 * GateRight, which Guard lets a property change through, whether address rules let a call in or
 * out, and the order in which the dialing and the dialed gate give their refusals. It also checks
 * which built-in gate types connect to which. A type from elsewhere counts as a Milky Way gate.
 */
package com.valsalor.sgcraft.mod.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.access.AddressRule;
import com.valsalor.sgcraft.api.access.GateRight;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.GateProperty.Guard;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class GateRulesTest {

    /**
     * Three distinct fixed ids, so that results never depend on random UUIDs.
     */
    private static final UUID OWNER = new UUID(0L, 1L);
    private static final UUID LISTED = new UUID(0L, 2L);
    private static final UUID STRANGER = new UUID(0L, 3L);
    /**
     * Two parsed addresses, used as different forms of one caller's address. If either fails to
     * parse, orElseThrow makes the class fail to load.
     */
    private static final Address HOME = Address.parse("ABCD-EF@").orElseThrow();
    private static final Address KEPT = Address.parse("ABCD-EFG-H@").orElseThrow();

    @Nested
    class Rights {

        /**
         * The listed player holds CONFIGURE and nothing else.
         */
        private final Map<UUID, Set<GateRight>> listed = Map.of(LISTED, Set.of(GateRight.CONFIGURE));

        @Test
        void ownerHoldsEveryRightListedPlayersTheirsOthersTheDefaults() {
            // The owner holds every GateRight value, even with an empty default set.
            for (final GateRight right : GateRight.values()) {
                assertTrue(GateRules.holds(OWNER, Optional.of(OWNER), this.listed, Set.of(), right));
            }
            // A listed player's own rights take the place of the defaults, not add to them.
            assertTrue(GateRules.holds(LISTED, Optional.of(OWNER), this.listed, Set.of(GateRight.USE), GateRight.CONFIGURE));
            assertFalse(GateRules.holds(LISTED, Optional.of(OWNER), this.listed, Set.of(GateRight.USE), GateRight.USE));
            // An unlisted player falls back to the defaults. With no owner, a default set of USE
            // still leaves that player without IRIS.
            assertTrue(GateRules.holds(STRANGER, Optional.of(OWNER), this.listed, Set.of(GateRight.USE), GateRight.USE));
            assertFalse(GateRules.holds(STRANGER, Optional.empty(), this.listed, Set.of(GateRight.USE), GateRight.IRIS));
        }

        @Test
        void eachGuardLetsItsOwnChangeAProperty() {
            // operator, owner, configure right
            assertTrue(GateRules.mayChange(Guard.OPERATOR, true, false, false));
            // A true owner flag and a true configure flag do not stand in for the operator flag.
            // Likewise OWNER ignores the configure flag, and CONFIGURE needs that flag alone.
            assertFalse(GateRules.mayChange(Guard.OPERATOR, false, true, true));
            assertTrue(GateRules.mayChange(Guard.OWNER, false, true, false));
            assertFalse(GateRules.mayChange(Guard.OWNER, false, false, true));
            assertTrue(GateRules.mayChange(Guard.CONFIGURE, false, false, true));
            assertFalse(GateRules.mayChange(Guard.CONFIGURE, false, false, false));
        }
    }

    @Nested
    class AddressRules {

        @Test
        void aRuleForAnyFormOfTheCallersAddressOverridesIncomingCalls() {
            // With no rule, the first argument decides. A rule on KEPT lets the call in even when
            // that argument is false, because KEPT is among the caller's forms. A rule on HOME
            // shuts the call out even when that argument is true. A rule on an address outside the
            // caller's forms changes nothing.
            assertFalse(GateRules.takesCall(false, Map.of(), List.of(HOME)));
            assertTrue(GateRules.takesCall(false, Map.of(KEPT, new AddressRule(true, false)), List.of(HOME, KEPT)));
            assertFalse(GateRules.takesCall(true, Map.of(HOME, new AddressRule(false, true)), List.of(HOME)));
            assertTrue(GateRules.takesCall(true, Map.of(KEPT, new AddressRule(false, true)), List.of(HOME)));
        }

        @Test
        void onlyARuleForbidsCallingAnAddress() {
            // With no rules every address may be called. A rule that matches any entry in the
            // list, here the second, forbids the call.
            assertTrue(GateRules.mayCall(Map.of(), List.of(HOME)));
            assertFalse(GateRules.mayCall(Map.of(HOME, new AddressRule(true, false)), List.of(KEPT, HOME)));
        }
    }

    @Nested
    class Refusals {

        @Test
        void theDialingGateRefusesInOrder() {
            // Either of the first two flags being false gives DENIED before the chevron count is
            // looked at. With only the last flag false, 7 chevrons for KEPT gives
            // NOT_ENOUGH_CHEVRONS, while 9 chevrons gives DENIED. When every check passes, the
            // result is empty.
            assertEquals(Optional.of(DialResult.DENIED), GateRules.callerRefusal(false, true, 7, KEPT, true));
            assertEquals(Optional.of(DialResult.DENIED), GateRules.callerRefusal(true, false, 9, HOME, true));
            assertEquals(Optional.of(DialResult.NOT_ENOUGH_CHEVRONS), GateRules.callerRefusal(true, true, 7, KEPT, false));
            assertEquals(Optional.of(DialResult.DENIED), GateRules.callerRefusal(true, true, 9, KEPT, false));
            assertEquals(Optional.empty(), GateRules.callerRefusal(true, true, 9, KEPT, true));
        }

        @Test
        void theDialedGateRefusesInOrder() {
            // A false first or second flag gives INCOMPATIBLE, even when the later flags are false
            // as well. Only after those, a false third or fourth flag gives DENIED.
            assertEquals(Optional.of(DialResult.INCOMPATIBLE), GateRules.targetRefusal(false, true, true, true));
            assertEquals(Optional.of(DialResult.INCOMPATIBLE), GateRules.targetRefusal(true, false, false, false));
            assertEquals(Optional.of(DialResult.DENIED), GateRules.targetRefusal(true, true, false, true));
            assertEquals(Optional.of(DialResult.DENIED), GateRules.targetRefusal(true, true, true, false));
            assertEquals(Optional.empty(), GateRules.targetRefusal(true, true, true, true));
        }

        @Test
        void aDialNeedsItsChevronsAndOpeningAtHand() {
            // A dial is refused when the first amount is below the second. Equal amounts pass, so
            // the bound is inclusive.
            assertEquals(Optional.of(DialResult.NOT_ENOUGH_ENERGY), GateRules.energyRefusal(4_100L, 4_870L));
            assertEquals(Optional.empty(), GateRules.energyRefusal(4_870L, 4_870L));
        }
    }

    @Test
    void oriGatesReachOriGatesAlone() {
        // ORI connects only to ORI, in both directions. The other built-in types connect among
        // themselves.
        assertTrue(SGGateTypes.ORI.connectsTo(SGGateTypes.ORI));
        assertFalse(SGGateTypes.ORI.connectsTo(SGGateTypes.MILKY_WAY));
        assertFalse(SGGateTypes.PEGASUS.connectsTo(SGGateTypes.ORI));
        assertTrue(SGGateTypes.UNIVERSE.connectsTo(SGGateTypes.MILKY_WAY));
        // Another mod's type dials as a Milky Way gate does.
        assertFalse(SGGateTypes.ORI.connectsTo(other -> true));
        assertTrue(SGGateTypes.kind(other -> true).connectsTo(SGGateTypes.PEGASUS));
    }
}

/*
 * Uses upgrade items on a gate's ring the way a player would, through the game's useItemOn, and
 * checks the gate type, the iris property, the stack counts and the inventory afterwards. Before
 * each test, start builds a fresh GateTestWorld with one north-facing gate at the origin that
 * needs no power. After each test, stop closes that world.
 */
package com.valsalor.sgcraft.mod.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateTypes;
import com.valsalor.sgcraft.api.gate.IrisState;
import com.valsalor.sgcraft.api.gate.IrisTypes;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/// Upgrade items used on a gate's ring.
class GateUpgradeTest {

    @TempDir
    Path config;
    /**
     * Both fields are replaced before every test, so no state carries over from one test to the
     * next.
     */
    private GateTestWorld world;
    private SGStargate gate;

    @BeforeEach
    void start() {
        this.world = new GateTestWorld(this.config);
        this.gate = this.world.place(new BlockPos(0, 64, 0), FrontAndTop.NORTH_UP);
        this.gate.set(GateProperties.REQUIRES_POWER, false, Cause.of(this.world.server));
    }

    @AfterEach
    void stop() {
        this.world.close();
    }

    /// The player, owning the gate, uses the stack on the ring block beside the base.
    private void use(final ServerPlayer player, final ItemStack stack) {
        // The owner is set again on every call, so the player passed in owns the gate for this
        // use, whatever earlier calls set.
        this.gate.setOwner(Optional.of(player.getUUID()), Cause.of(this.world.server));
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The ring block just east of the base is hit at its centre, on its north face.
        final BlockPos ring = this.gate.position().pos().east();
        player.gameMode.useItemOn(player, this.world.level, stack, InteractionHand.MAIN_HAND,
                                  new BlockHitResult(Vec3.atCenterOf(ring), Direction.NORTH, ring, false));
    }

    @Test
    void anUpgradeIsUsedUpUnlessThePlayerHasInfiniteMaterials() {
        // As the game's test player does, it answers creative in survival mode.
        final ServerPlayer player = new ServerPlayer(this.world.server, this.world.level, new GameProfile(UUID.randomUUID(), "Mock")) {
            @Override
            public boolean isCreative() {
                return true;
            }
        };
        // Two upgrades go in and one must be left. A player that only answers creative still uses
        // an upgrade up.
        final ItemStack stack = new ItemStack(SGItems.PEGASUS_UPGRADE, 2);
        this.use(player, stack);
        assertTrue(this.gate.type().is(GateTypes.PEGASUS));
        assertEquals(1, stack.getCount());
    }

    @Test
    void aShieldDoesNotReplaceAShutIrisAndTheIrisItReplacesComesBackToThePlayer() {
        // This player, unlike the one in the first test, joins the server's player list, three
        // blocks out in front of the gate.
        final ServerPlayer player = this.world.player(this.gate.frame().toWorld(new Vec3(0, 0, 3)));
        this.use(player, new ItemStack(SGItems.IRIS_UPGRADE));
        // The iris is shut before the shield is tried, so the iris stays METAL.
        this.gate.iris().orElseThrow().close(Cause.of(this.world.server));
        this.use(player, new ItemStack(SGItems.SHIELD_UPGRADE));
        assertEquals(Optional.of(IrisTypes.METAL), this.gate.get(GateProperties.IRIS), "A shield replaced a shut iris");

        this.gate.iris().orElseThrow().open(Cause.of(this.world.server));
        // The iris does not open at once, so ticks run until it is OPEN, up to 200. Only then may
        // a shield replace it, and the iris upgrade it replaces turns up in the player's
        // inventory.
        for (int tick = 0; tick < 200 && this.gate.iris().orElseThrow().state() != IrisState.OPEN; tick++) {
            this.world.tick(1);
        }
        this.use(player, new ItemStack(SGItems.SHIELD_UPGRADE));
        assertEquals(Optional.of(IrisTypes.SHIELD), this.gate.get(GateProperties.IRIS));
        assertTrue(player.getInventory().hasAnyMatching(stack -> stack.is(SGItems.IRIS_UPGRADE)), "The iris didn't come back");
    }
}

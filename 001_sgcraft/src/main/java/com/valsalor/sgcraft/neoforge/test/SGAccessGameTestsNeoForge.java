/*
 * Game tests for who may own, configure, break and use a stargate, and for the limits and server
 * defaults that apply to gates. Each test places or builds gates at positions derived from its
 * origin and acts on them with a Cause for the server, a mock player or an operator. It then
 * checks either the ActionResult or the rule a read reports. Tests that touch server-wide state
 * (gate defaults, breaking settings, operator status, event listeners) save the old value first
 * and put it back in a finally block, so a failed assertion can't leak into later tests. Small
 * private helpers handle operator status, gate lookup, ring counting and result checks.
 */
package com.valsalor.sgcraft.neoforge.test;

import com.valsalor.sgcraft.api.ActionResult;
import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.SGCraftApi;
import com.valsalor.sgcraft.api.access.GateRight;
import com.valsalor.sgcraft.api.event.EventBus;
import com.valsalor.sgcraft.api.event.gate.ChangeGateOwnerEvent;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateTypes;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.addressbook.ItemAddressBook;
import com.valsalor.sgcraft.mod.block.GateSpawnerBlock;
import com.valsalor.sgcraft.mod.block.RingBlock;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.block.StargateBaseBlock;
import com.valsalor.sgcraft.mod.gate.GateFormation;
import com.valsalor.sgcraft.mod.gate.GateFrame;
import com.valsalor.sgcraft.mod.gate.GateProtection;
import com.valsalor.sgcraft.mod.gate.GateShape;
import com.valsalor.sgcraft.mod.gate.SGStargates;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.network.SGPacket;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Game tests for rights, limits, and the server's gate defaults. */
final class SGAccessGameTestsNeoForge {

    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private SGAccessGameTestsNeoForge() {
    }

    /**
     * Offset of 128 blocks along x from a test's origin, giving a second gate its own site apart
     * from the one at the origin.
     */
    private static final BlockPos B = new BlockPos(128, 0, 0);
    /**
     * Offset of 48 blocks along z, used as a third site in builderOwns alongside the origin and B.
     */
    private static final BlockPos C = new BlockPos(0, 0, 48);

    /**
     * Checks the order in which a gate property is resolved: the gate's own value, else the
     * server's default, else the property's own default. Two 9-chevron gates are placed, and only
     * one gets its own OPEN_TICKS. The server defaults are then swapped for open_ticks 1234 and
     * default_rights [sgcraft:use]. The last assertion expects 6000, so it holds only if the saved
     * defaults carry no open_ticks entry of their own.
     */
    static void gateDefaults(final GameTestHelper helper, final BlockPos a) {
        final SGStargates stargates = SGServer.require().stargates();
        // Saved before any change, so the finally block can hand this map back to setGateDefaults.
        final Map<Identifier, JsonElement> before = SGServer.require().config().gateDefaults();
        final Stargate fallsBack = SGGameTestsNeoForge.place(helper, a, 9);
        final Stargate set = SGGameTestsNeoForge.place(helper, a.offset(B), 9);
        // Set with the server's Cause, which owns no gate but may change any setting, so the write
        // isn't refused.
        set.set(GateProperties.OPEN_TICKS, 100, SGGameTestsNeoForge.server(helper));
        final JsonArray restricted = new JsonArray();
        // Only the use right goes in, so a gate without its own rights allows USE but not IRIS, as
        // checked below.
        restricted.add("sgcraft:use");
        stargates.setGateDefaults(Map.of(
                SGCraft.id("open_ticks"), new JsonPrimitive(1234),
                SGCraft.id("default_rights"), restricted));
        try {
            // A gate without its own value gets the server's; its own value wins.
            helper.assertTrue(fallsBack.get(GateProperties.OPEN_TICKS).orElse(0) == 1234,
                    "A gate without its own value has " + fallsBack.get(GateProperties.OPEN_TICKS));
            // orElse(0) makes a missing value fail the comparison instead of throwing.
            helper.assertTrue(set.get(GateProperties.OPEN_TICKS).orElse(0) == 100,
                    "A gate's own value gave way to the server's: " + set.get(GateProperties.OPEN_TICKS));
            // Clearing the gate's own value sends reads back to the server default, so 1234 is
            // expected next.
            set.remove(GateProperties.OPEN_TICKS, SGGameTestsNeoForge.server(helper));
            helper.assertTrue(set.get(GateProperties.OPEN_TICKS).orElse(0) == 1234,
                    "Clearing a gate's own value didn't give it the server's");
            // The server's default rights apply to a gate without its own.
            final Player nobody = helper.makeMockPlayer(GameType.SURVIVAL);
            // The mock player is neither owner nor listed in any player rights, so only the
            // default rights decide for them.
            helper.assertTrue(fallsBack.access().allows(Cause.of(nobody), GateRight.USE)
                            && !fallsBack.access().allows(Cause.of(nobody), GateRight.IRIS),
                    "The server's default rights don't apply");
        } finally {
            // Restore the server's defaults.
            stargates.setGateDefaults(before);
        }
        // Without the server's value, the property's own default applies.
        helper.assertTrue(fallsBack.get(GateProperties.OPEN_TICKS).orElse(0) == 6000,
                "Without the server's value, the gate doesn't have the property's default");
        // Reached only after every assertion, including the one made after the defaults were
        // restored.
        helper.succeed();
    }

    /**
     * Checks that server defaults for chevrons and iris reach gates that form, and that an iris
     * which came with the gate is not dropped as an item. A built gate takes both defaults. A gate
     * placed with an explicit 7 keeps 7 chevrons but still gains the default iris.
     */
    static void formationDefaults(final GameTestHelper helper, final BlockPos a) {
        final ServerLevel level = helper.getLevel();
        final SGStargates stargates = SGServer.require().stargates();
        final Map<Identifier, JsonElement> before = SGServer.require().config().gateDefaults();
        // The chevron key comes from SGConfig.CHEVRONS and the iris key from SGCraft.id, while the
        // value names the iris as a string.
        stargates.setGateDefaults(Map.of(
                SGConfig.CHEVRONS, new JsonPrimitive(9),
                SGCraft.id("iris"), new JsonPrimitive("sgcraft:metal")));
        try {
            // A built gate takes the server's defaults.
            level.getChunk(a);
            // Lays the ring for a standard north-facing frame at a. The gate is only looked up
            // after the base block goes in at the next step.
            GateFormation.buildRing(level, new GateFrame(a, Direction.NORTH, GateShape.STANDARD));
            level.setBlock(a, SGBlocks.STARGATE_BASE.defaultBlockState()
                    .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
            final Stargate built = SGCraftApi.get().stargates()
                    .at(GlobalPos.of(level.dimension(), a))
                    .orElseThrow(() -> helper.assertionException(Component.literal("The gate didn't form")));
            // 9 here can come only from the server default, since nothing in this test sets
            // chevrons on the built gate.
            helper.assertTrue(built.chevrons() == 9, "The built gate has " + built.chevrons() + " chevrons");
            helper.assertTrue(built.iris().isPresent(), "The built gate has no iris");
            // A placed gate takes the default iris too.
            final Stargate placed = SGGameTestsNeoForge.place(helper, a.offset(B), 7);
            helper.assertTrue(placed.chevrons() == 7, "The placed gate has " + placed.chevrons() + " chevrons");
            helper.assertTrue(placed.iris().isPresent(), "The placed gate has no iris");
            // And breaking the gate gives nothing back: an upgrade came with it, not from the player.
            level.destroyBlock(a, false);
            // AABB(a) inflated by 2 covers a 5×5×5 box centred on the base. destroyBlock was
            // called with false, so any upgrade item found here would come from the gate's own
            // drop logic.
            final java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = level.getEntitiesOfClass(
                    net.minecraft.world.entity.item.ItemEntity.class, new net.minecraft.world.phys.AABB(a).inflate(2));
            helper.assertTrue(drops.stream().noneMatch(drop -> drop.getItem().is(SGItems.CHEVRON_UPGRADE)
                            || drop.getItem().is(SGItems.IRIS_UPGRADE)),
                    "Breaking the gate gave back upgrades it came with");
        } finally {
            // Restore the server's defaults.
            stargates.setGateDefaults(before);
        }
        helper.succeed();
    }

    /**
     * Checks who owns a gate once it forms. A gate finished by a player placing the base belongs
     * to that player. A gate built by a spawner with a null player has no owner, and one built by
     * a spawner with a player belongs to that player. The checks run in succeedWhen, which repeats
     * them on later ticks until they pass or the test times out.
     */
    static void builderOwns(final GameTestHelper helper, final BlockPos a) {
        final ServerLevel level = helper.getLevel();
        // A finished gate belongs to who completed it.
        level.getChunk(a);
        // Stone under a gives the base item a surface to be placed against. The hit result below
        // targets its top face, so the base lands at a.
        level.setBlock(a.below(), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        GateFormation.buildRing(level, new GateFrame(a, Direction.NORTH, GateShape.STANDARD));
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // Stands the player three blocks north of a, with yaw 0 (facing +z, toward a) and pitch 30
        // (looking down).
        player.snapTo(Vec3.atCenterOf(a.north(3)), 0, 30);
        final ItemStack base = new ItemStack(SGBlocks.STARGATE_BASE);
        player.setItemInHand(InteractionHand.MAIN_HAND, base);
        // The hit point is the centre of the stone's top face: block centre plus 0.5 in y, on the
        // UP face.
        player.gameMode.useItemOn(player, level, base, InteractionHand.MAIN_HAND, new BlockHitResult(
                Vec3.atCenterOf(a.below()).add(0, 0.5, 0), Direction.UP, a.below(), false));
        // A structure-built gate belongs to no one.
        final GateSpawnerBlock spawner = GateSpawnerBlock.forGate(GateTypes.MILKY_WAY, false).orElseThrow();
        final BlockPos structure = a.offset(B);
        final BlockPos mine = a.offset(C);
        // Each spawner site has its chunk loaded before the spawner block is set there, as the
        // ring site was.
        for (final BlockPos spawnerPos : List.of(structure, mine)) {
            level.getChunk(spawnerPos);
            level.setBlock(spawnerPos, spawner.defaultBlockState(), Block.UPDATE_ALL);
        }
        // null as the player gives the structure case, which must leave the gate unowned.
        spawner.build(level, structure, null, 7, java.util.List.of());
        // And one built by a player's spawner is theirs.
        spawner.build(level, mine, player, 9, java.util.List.of());
        // Each lookup goes through at, so a gate that hasn't formed yet throws an assertion
        // failure and the check is tried again on a later tick.
        helper.succeedWhen(() -> {
            helper.assertTrue(at(helper, a).owner().equals(Optional.of(player.getUUID())),
                    "The player who finished the gate doesn't own it: " + at(helper, a).owner());
            helper.assertTrue(at(helper, structure).owner().isEmpty(), "A structure's gate has an owner");
            helper.assertTrue(at(helper, mine).owner().equals(Optional.of(player.getUUID())),
                    "The player whose spawner built the gate doesn't own it");
        });
    }

    /**
     * Walks one gate through the rights model in order, and each step depends on the state left by
     * the ones before it. While unowned, only the server may change anything. The owner then
     * configures the gate and grants a deputy USE and CONFIGURE. CONFIGURE reaches plain settings
     * but not rights, breakability or ownership. An operator passes the permission check, yet a
     * listener can still cancel. Finally, handing the gate over strips the old owner's rights.
     */
    static void configureRights(final GameTestHelper helper, final BlockPos a) {
        final Stargate gate = SGGameTestsNeoForge.place(helper, a, 9);
        // The server Cause is the only one here allowed to give an unowned gate its first owner.
        final Cause server = SGGameTestsNeoForge.server(helper);
        final ServerPlayer owner = helper.makeMockServerPlayerInLevel();
        final ServerPlayer deputy = helper.makeMockServerPlayerInLevel();
        final ServerPlayer operator = helper.makeMockServerPlayerInLevel();
        // Unowned, only the server changes anything.
        helper.assertTrue(gate.owner().isEmpty(), "A gate placed by the server has an owner");
        // The deputy tries to claim the gate for another player. It is refused because the gate
        // has no owner and the Cause is a player.
        expect(helper, gate.setOwner(Optional.of(owner.getUUID()), Cause.of(deputy)),
                ActionResult.DENIED, "A player claimed a gate with no owner");
        expect(helper, gate.setOwner(Optional.of(owner.getUUID()), server),
                ActionResult.DONE, "The server couldn't give the gate an owner");
        expect(helper, gate.set(GateProperties.OPEN_TICKS, 100, Cause.of(deputy)),
                ActionResult.DENIED, "A player without the configure right changed a setting");
        // The default rights on a placed gate let any player use the gate and its iris, even
        // without the configure right.
        helper.assertTrue(gate.access().allows(Cause.of(deputy), GateRight.USE)
                        && gate.access().allows(Cause.of(deputy), GateRight.IRIS),
                "Players can't use the gate and its iris");
        // The owner may change settings and give players rights.
        expect(helper, gate.set(GateProperties.OPEN_TICKS, 100, Cause.of(owner)),
                ActionResult.DONE, "The owner couldn't change a setting");
        // PLAYER_RIGHTS maps a player's UUID to their set of rights. This call replaces the gate's
        // map with one holding only the deputy.
        expect(helper, gate.set(GateProperties.PLAYER_RIGHTS, Map.of(
                        deputy.getUUID(), Set.of(GateRight.USE, GateRight.CONFIGURE)), Cause.of(owner)),
                ActionResult.DONE, "The owner couldn't give a player rights");
        // The configure right reaches settings only.
        expect(helper, gate.set(GateProperties.OPEN_TICKS, 200, Cause.of(deputy)),
                ActionResult.DONE, "A player with the configure right couldn't change a setting");
        // Each of these three writes touches a property that CONFIGURE doesn't cover, so all must
        // be DENIED, not DONE.
        expect(helper, gate.set(GateProperties.DEFAULT_RIGHTS, Set.of(), Cause.of(deputy)),
                ActionResult.DENIED, "The configure right let a player change the default rights");
        expect(helper, gate.set(GateProperties.PLAYER_RIGHTS, Map.of(), Cause.of(deputy)),
                ActionResult.DENIED, "The configure right let a player change the players' rights");
        expect(helper, gate.set(GateProperties.BREAKABLE, true, Cause.of(deputy)),
                ActionResult.DENIED, "The configure right let a player make the gate breakable");
        // Even with CONFIGURE, the deputy can't move ownership to themselves.
        expect(helper, gate.setOwner(Optional.of(deputy.getUUID()), Cause.of(deputy)),
                ActionResult.DENIED, "The configure right let a player take the gate");
        // An operator holds every right, but can still be refused one, here by a listener.
        op(operator);
        // The listener cancels only for this gate, so gate events from other tests running at the
        // same time pass through. The registration is kept so it can be removed in the finally
        // block.
        final EventBus.Registration refuse = SGCraftApi.get().eventBus()
                .register(ChangeGateOwnerEvent.Pre.class, event -> event.setCanceled(event.gate().equals(gate)));
        try {
            expect(helper, gate.set(GateProperties.DEFAULT_RIGHTS, Set.of(GateRight.USE), Cause.of(operator)),
                    ActionResult.DONE, "An operator couldn't change the default rights");
            // CANCELED rather than DENIED shows the operator passed the rights check and the
            // listener stopped the change.
            expect(helper, gate.setOwner(Optional.of(deputy.getUUID()), Cause.of(operator)),
                    ActionResult.CANCELED, "A listener didn't stop the owner changing");
        } finally {
            // Removed and de-opped in finally, so neither the listener nor operator status
            // outlives this test if an assertion above throws.
            refuse.unregister();
            deop(operator);
        }
        // Handing the gate over ends the old owner's rights.
        expect(helper, gate.setOwner(Optional.of(deputy.getUUID()), Cause.of(owner)),
                ActionResult.DONE, "The owner couldn't hand the gate over");
        // A direct read confirms the handover really happened, not just that DONE was returned.
        helper.assertTrue(gate.owner().equals(Optional.of(deputy.getUUID())), "The gate has the wrong owner");
        // The old owner has no entry in the player rights, so nothing is left to allow this write.
        expect(helper, gate.set(GateProperties.OPEN_TICKS, 300, Cause.of(owner)),
                ActionResult.DENIED, "The old owner kept their rights");
        helper.succeed();
    }

    /**
     * Checks GateProtection.mayBreak under the two server switches. setBreaking takes
     * owners-break-gates first and generated-gates-breakable second, the same order as the restore
     * call in finally. One owned gate and one gate marked GENERATED are tested with an owner,
     * another player and an operator. The gate's own BREAKABLE value is also checked.
     */
    static void breaking(final GameTestHelper helper, final BlockPos a) {
        final ServerLevel level = helper.getLevel();
        final SGStargates stargates = SGServer.require().stargates();
        final SGConfig config = SGServer.require().config();
        // Both switches are read before any change, so the finally block can restore them exactly.
        final boolean ownersWere = config.ownersBreakGates();
        final boolean generatedWere = config.generatedGatesBreakable();
        final Cause server = SGGameTestsNeoForge.server(helper);
        final Stargate owned = SGGameTestsNeoForge.place(helper, a, 9);
        final Stargate worldgen = SGGameTestsNeoForge.place(helper, a.offset(B), 9);
        // GENERATED is what makes this gate follow the generated-gates switch rather than the
        // owner rules.
        worldgen.set(GateProperties.GENERATED, true, server);
        final ServerPlayer owner = helper.makeMockServerPlayerInLevel();
        final ServerPlayer other = helper.makeMockServerPlayerInLevel();
        final ServerPlayer operator = helper.makeMockServerPlayerInLevel();
        owned.setOwner(Optional.of(owner.getUUID()), server);
        // mayBreak takes the base position, read from the gate rather than assumed to be a.
        final BlockPos ownedPos = owned.position().pos();
        final BlockPos worldgenPos = worldgen.position().pos();
        op(operator);
        try {
            // With owners' breaking on, the owner and an operator may break the gate, another player may not.
            stargates.setBreaking(true, false);
            // The first switch is on here: the owner and the operator may break, another player
            // may not.
            helper.assertTrue(GateProtection.mayBreak(owner, level, ownedPos), "The owner can't break their gate");
            helper.assertTrue(!GateProtection.mayBreak(other, level, ownedPos), "Another player can break the gate");
            helper.assertTrue(GateProtection.mayBreak(operator, level, ownedPos), "An operator can't break the gate");
            // With owners' breaking off, not even the owner; only a breakable gate falls to a player.
            stargates.setBreaking(false, false);
            helper.assertTrue(!GateProtection.mayBreak(owner, level, ownedPos),
                    "The owner can break their gate with owners' breaking off");
            // The owner, not the server, sets BREAKABLE here, which shows the owner holds that
            // right even though CONFIGURE didn't grant it.
            owned.set(GateProperties.BREAKABLE, true, Cause.of(owner));
            helper.assertTrue(GateProtection.mayBreak(other, level, ownedPos)
                            && GateProtection.mayBreak(owner, level, ownedPos),
                    "A breakable gate can't be broken");
            // A generated gate breaks for a player only if the setting allows; an operator always may.
            helper.assertTrue(!GateProtection.mayBreak(other, level, worldgenPos),
                    "A generated gate can be broken");
            // With both switches off, an operator may still break a generated gate, while the
            // other player, checked just above, may not.
            helper.assertTrue(GateProtection.mayBreak(operator, level, worldgenPos),
                    "An operator can't break a generated gate");
            // Turns only the generated-gates switch on, so the worldgen gate becomes breakable by
            // any player.
            stargates.setBreaking(false, true);
            helper.assertTrue(GateProtection.mayBreak(other, level, worldgenPos),
                    "A generated gate can't be broken with the setting on");
            // A generated gate's own breakable value wins over the setting.
            worldgen.set(GateProperties.BREAKABLE, false, server);
            // The gate's own false now overrides the switch that is on.
            helper.assertTrue(!GateProtection.mayBreak(other, level, worldgenPos),
                    "A generated gate's own value gave way to the setting");
        } finally {
            // Restored in finally together with deop, so a failed assertion leaves neither the
            // settings nor operator status changed.
            stargates.setBreaking(ownersWere, generatedWere);
            deop(operator);
        }
        helper.succeed();
    }

    /** Invulnerable holds against explosions and survival players, but not against creative mode. */
    static void invulnerable(final GameTestHelper helper, final BlockPos a) {
        // The owner and other come from makeMockServerPlayerInLevel; the owner is the player the
        // test treats as being in creative mode.
        final ServerLevel level = helper.getLevel();
        final Stargate gate = SGGameTestsNeoForge.place(helper, a, 9);
        final BlockPos pos = gate.position().pos();
        final ServerPlayer owner = helper.makeMockServerPlayerInLevel();
        final ServerPlayer other = helper.makeMockServerPlayerInLevel();
        gate.setOwner(Optional.of(owner.getUUID()), SGGameTestsNeoForge.server(helper));
        // Only the owner may make the gate invulnerable.
        expect(helper, gate.set(GateProperties.INVULNERABLE, true, Cause.of(other)),
                ActionResult.DENIED, "Another player made the gate invulnerable");
        // Only the owner may set INVULNERABLE; the other player's attempt just before is DENIED.
        expect(helper, gate.set(GateProperties.INVULNERABLE, true, Cause.of(owner)),
                ActionResult.DONE, "The owner making the gate invulnerable");
        // A survival player can't break an invulnerable gate, even their own.
        final ServerPlayer survival = (ServerPlayer) helper.makeMockServerPlayer(GameType.SURVIVAL);
        survival.connection = owner.connection;
        // Ownership moves to the survival player, so the check shows that even an owner in
        // survival can't break the gate.
        gate.setOwner(Optional.of(survival.getUUID()), SGGameTestsNeoForge.server(helper));
        helper.assertTrue(!GateProtection.mayBreak(survival, level, pos),
                "An invulnerable gate broke in survival");
        // Ownership goes back to the creative owner before the explosion and creative-break
        // checks.
        gate.setOwner(Optional.of(owner.getUUID()), SGGameTestsNeoForge.server(helper));
        helper.assertTrue(GateProtection.mayBreak(owner, level, pos),
                "Its owner in creative mode can't break it");
        // The ring count taken here is the baseline that the explosion check compares against.
        final int before = ringBlocks(level, pos);
        helper.assertTrue(before > 0, "The gate has no ring blocks");
        // The base stands whatever gets in its way...
        level.explode(null, pos.getX() + 0.5, pos.getY() + 1.5, pos.getZ() + 0.5,
                4.0F, Level.ExplosionInteraction.TNT);
        // A TNT-strength explosion of power 4 is set off one block above the base centre; the base
        // must still be a StargateBaseBlock afterwards.
        helper.assertTrue(level.getBlockState(pos).getBlock() instanceof StargateBaseBlock,
                "An explosion broke an invulnerable gate's base");
        // ...and so does the ring.
        helper.assertTrue(ringBlocks(level, pos) == before,
                "An explosion broke an invulnerable gate's ring");
        // And a creative player breaking the base breaks the whole ring with it.
        owner.gameMode.destroyBlock(pos);
        // The base must be air, and the ring count zero, after a single creative break of the
        // base.
        helper.assertTrue(level.getBlockState(pos).isAir(), "The base wasn't broken");
        helper.assertTrue(ringBlocks(level, pos) == 0, "Breaking the base in creative mode left ring blocks");
        helper.succeed();
    }

    /**
     * Counts RingBlock instances in a box 4 blocks out in x and z and 0–6 blocks up from the base,
     * which is 9×7×9 = 567 positions. The box is symmetric in x and z, so the count doesn't depend
     * on which way the gate faces.
     */
    private static int ringBlocks(final ServerLevel level, final BlockPos base) {
        int count = 0;
        for (final BlockPos scan : BlockPos.betweenClosed(base.offset(-4, 0, -4), base.offset(4, 6, 4))) {
            if (level.getBlockState(scan).getBlock() instanceof RingBlock) {
                count++;
            }
        }
        return count;
    }

    /**
     * Checks that the energy settings REQUIRES_POWER and TICK_COST_ENABLED need an operator even
     * when the owner is acting. OPEN_TICKS, an ordinary setting, stays open to the owner, even at
     * 0.
     */
    static void energySettingsOperatorsOnly(final GameTestHelper helper, final BlockPos a) {
        final Stargate gate = SGGameTestsNeoForge.place(helper, a, 9);
        final ServerPlayer owner = helper.makeMockServerPlayerInLevel();
        final ServerPlayer operator = helper.makeMockServerPlayerInLevel();
        gate.setOwner(Optional.of(owner.getUUID()), SGGameTestsNeoForge.server(helper));
        // Only an operator changes the energy settings.
        expect(helper, gate.set(GateProperties.REQUIRES_POWER, false, Cause.of(owner)),
                ActionResult.DENIED, "The owner made the gate dial for free");
        expect(helper, gate.set(GateProperties.TICK_COST_ENABLED, false, Cause.of(owner)),
                ActionResult.DENIED, "The owner turned the gate's tick cost off");
        expect(helper, gate.set(GateProperties.OPEN_TICKS, 0, Cause.of(owner)),
                ActionResult.DONE, "The owner couldn't change how long the wormhole stays open");
        // Operator status is granted only for the single write below, and it is removed in
        // finally.
        op(operator);
        try {
            expect(helper, gate.set(GateProperties.REQUIRES_POWER, false, Cause.of(operator)),
                    ActionResult.DONE, "An operator couldn't make the gate free");
        } finally {
            deop(operator);
        }
        helper.succeed();
    }

    /**
     * Grants the GAMEMASTER permission level through the server's player list. Every call is
     * paired with deop in a finally block.
     */
    private static void op(final ServerPlayer player) {
        player.level().getServer().getPlayerList().op(player.nameAndId(),
                Optional.of(LevelBasedPermissionSet.GAMEMASTER), Optional.empty());
    }

    /**
     * Removes operator status from the player, looked up by nameAndId as in op.
     */
    private static void deop(final ServerPlayer player) {
        player.level().getServer().getPlayerList().deop(player.nameAndId());
    }

    /**
     * Looks up the gate at pos in the test level's dimension. If none has formed, it throws an
     * assertion failure naming the position, instead of a plain NoSuchElementException.
     */
    private static Stargate at(final GameTestHelper helper, final BlockPos pos) {
        return SGCraftApi.get().stargates().at(GlobalPos.of(helper.getLevel().dimension(), pos))
                .orElseThrow(() -> helper.assertionException(net.minecraft.network.chat.Component.literal(
                        "No gate formed at " + pos)));
    }

    /** Limits on a gate's players, energy values, address books and packet lists. */
    static void entryLimits(final GameTestHelper helper, final BlockPos pos) {
        // A gate takes at most 256 players' rights.
        final java.util.Map<java.util.UUID, java.util.Set<GateRight>> users = new java.util.HashMap<>();
        // The bounds are inclusive, so this makes 257 distinct UUIDs (0,0) through (0,256), one
        // more than the limit. Encoding to JSON must then fail.
        for (int i = 0; i <= 256; i++) {
            users.put(new java.util.UUID(0L, i), java.util.Set.of(GateRight.USE));
        }
        // The limit is enforced by the property's codec at encode time, so no gate is needed for
        // this check.
        helper.assertTrue(
                GateProperties.PLAYER_RIGHTS.codec()
                        .encodeStart(com.mojang.serialization.JsonOps.INSTANCE, users).isError(),
                "A gate took " + users.size() + " players");
        // Removing one entry leaves exactly 256, which must encode. Together the two checks pin
        // the limit at 256.
        users.remove(new java.util.UUID(0L, 0));
        helper.assertTrue(
                GateProperties.PLAYER_RIGHTS.codec()
                        .encodeStart(com.mojang.serialization.JsonOps.INSTANCE, users).isSuccess(),
                "A gate refused " + users.size() + " players");
        // Energy values must be finite.
        helper.assertTrue(
                GateProperties.ENERGY_PER_NAQUADAH.codec()
                        .encodeStart(com.mojang.serialization.JsonOps.INSTANCE, Double.POSITIVE_INFINITY).isError(),
                "Energy took infinity");
        // An address book holds two hundred entries.
        final com.valsalor.sgcraft.api.addressbook.AddressBook book =
                ItemAddressBook.of(new ItemStack(SGItems.PDD));
        // Twenty-six letters give every loop index its own two-letter suffix.
        final String code = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // Addresses are "A" plus code[i/26] plus code[i%26]. For example, i=0 gives AAA, i=27
        // gives ABB, and i=199 gives AHR (199/26=7, 199%26=17). That makes 200 distinct addresses,
        // and i/26 never passes 7.
        for (int i = 0; i < 200; i++) {
            final com.valsalor.sgcraft.api.address.Address address =
                    com.valsalor.sgcraft.api.address.Address.parse("A" + code.charAt(i / code.length())
                            + code.charAt(i % code.length())).orElseThrow();
            // Cause.of(level) acts as the level rather than a player, so no player rights come
            // into play.
            expect(helper, book.add(address, net.minecraft.network.chat.Component.literal("Gate"),
                    Cause.of(helper.getLevel())), ActionResult.DONE, "Adding address " + i);
        }
        // BAA differs from all 200 stored addresses, so NOT_POSSIBLE can come only from the book
        // being full, not from a duplicate.
        expect(helper, book.add(com.valsalor.sgcraft.api.address.Address.parse("BAA").orElseThrow(),
                        net.minecraft.network.chat.Component.literal("Gate"), Cause.of(helper.getLevel())),
                ActionResult.NOT_POSSIBLE, "A full book took another");
        // A list length read from the wire is not trusted.
        final net.minecraft.network.FriendlyByteBuf buf =
                new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        // A length prefix of one billion is followed by just one byte. readList must reject it
        // with a DecoderException instead of trying to read or allocate that many elements.
        buf.writeVarInt(1_000_000_000);
        buf.writeByte(0);
        try {
            // helper.fail throws an assertion failure, not a DecoderException, so it escapes the
            // catch and fails the test if the read returns normally.
            SGPacket.readList(buf, net.minecraft.network.FriendlyByteBuf::readByte);
            helper.fail("A packet's list claimed a billion elements and was read");
        } catch (final io.netty.handler.codec.DecoderException expected) {
            // Refused, as it should be.
        }
        // Reached only after all three limits and the packet check hold.
        helper.succeed();
    }

    /**
     * Compares by identity and appends the actual result to the message, so a failure shows what
     * came back instead of the expected value.
     */
    private static void expect(final GameTestHelper helper, final ActionResult result,
                               final ActionResult wanted, final String message) {
        helper.assertTrue(result == wanted, message + ": " + result);
    }
}

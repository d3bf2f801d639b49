/*
 * Tests the Tok'ra villager: spawning by a gate, its trades and its job site. Before each test a
 * fresh server is made, SGVillagers.registerProfessions puts the professions into that server's
 * registry, and the overworld is kept. So spawnTokra works on an empty level, and profession
 * lookups resolve. The spawn tests lay ground blocks by hand to decide where the villager may
 * stand.
 */
package com.valsalor.sgcraft.mod.villager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalor.sgcraft.mod.item.SGItems;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.AABB;

/// Tok'ra: where they come to stand by a gate, what they trade, where they work.
class WorldgenTokraTest {

    /**
     * A plain block given the stone id, placed below as ground.
     */
    private final Block stone = new Block(BlockBehaviour.Properties.of()
            .setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", "stone"))));
    private ServerLevel level;
    private Registry<VillagerProfession> professions;

    @BeforeEach
    void start() {
        final MinecraftServer minecraft = new MinecraftServer();
        this.professions = minecraft.registryAccess().lookupOrThrow(Registries.VILLAGER_PROFESSION);
        // Without this registration, the TOKRA key would not resolve in the later lookups.
        SGVillagers.registerProfessions((id, profession) -> Registry.register(this.professions, id, profession));
        this.level = minecraft.overworld();
    }

    @Test
    void aTokraStandsInFrontOfTheGateAndTradesTheCrystals() {
        final BlockPos base = new BlockPos(0, 64, 0);
        // Ground only from three blocks out, to the gate's east.
        for (int z = -6; z <= -3; z++) {
            // With the gate facing north, in front means negative z; ground sits at y 63, x 1, z
            // -3 to -6.
            this.level.setBlock(base.offset(1, -1, z), this.stone.defaultBlockState(), 3);
        }
        final Villager tokra = SGVillagers.spawnTokra(this.level, base, Direction.NORTH).orElseThrow();
        // z -3 is the nearest of those cells, so the Tok'ra stands on it at y 64.
        assertEquals(new BlockPos(1, 64, -3), BlockPos.containing(tokra.getX(), tokra.getY(), tokra.getZ()),
                     "The Tok'ra doesn't stand on the nearest ground in front");
        assertTrue(tokra.getVillagerData().profession().is(SGVillagers.TOKRA));
        final List<MerchantOffer> offers = tokra.getOffers();
        // Both crystals must appear among the results of its offers.
        assertTrue(offers.stream().anyMatch(offer -> offer.getResult().is(SGItems.CORE_CRYSTAL))
                   && offers.stream().anyMatch(offer -> offer.getResult().is(SGItems.CONTROLLER_CRYSTAL)));
        // Exactly one villager is within 8 blocks of the base: the one just spawned.
        assertEquals(List.of(tokra), this.level.getEntitiesOfClass(Villager.class, new AABB(base).inflate(8.0)));
    }

    @Test
    void withNoGroundInFrontThereIsNoTokra() {
        final BlockPos base = new BlockPos(0, 64, 0);
        // Ground behind the gate doesn't count.
        this.level.setBlock(base.offset(0, -1, 3), this.stone.defaultBlockState(), 3);
        // With no spot in front, spawnTokra gives an empty Optional rather than a villager.
        assertEquals(Optional.empty(), SGVillagers.spawnTokra(this.level, base, Direction.NORTH));
    }

    @Test
    void theTokraWorkAtADhdOnly() {
        final VillagerProfession tokra = this.professions.getValue(SGVillagers.TOKRA);
        // The same PoiType goes with each key, so only the key decides the outcome.
        final PoiType place = new PoiType(java.util.Set.of(), 1, 1);
        // Both predicates accept the DHD key, so a Tok'ra can take and keep a DHD as its work
        // site.
        assertTrue(tokra.acquirableJobSite().test(new Holder.Reference<>(SGVillagers.DHD, place)));
        assertTrue(tokra.heldJobSite().test(new Holder.Reference<>(SGVillagers.DHD, place)));
        // A lectern key is refused.
        assertFalse(tokra.acquirableJobSite().test(new Holder.Reference<>(
                ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, Identifier.fromNamespaceAndPath("minecraft", "lectern")), place)));
    }
}

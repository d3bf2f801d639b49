package com.valsalor.sgcraft.mod.villager;

import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.block.SGBlocks;
import com.valsalor.sgcraft.mod.item.SGItems;

import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.block.Blocks;

/// The Tok'ra: villagers who come with the gates structures build and work at the DHD. The DHD is a job site only
/// they take, so no village's jobless villager claims it; they trade the crystals gates are built with.
public final class SGVillagers {

    public static final ResourceKey<PoiType> DHD = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, SGCraft.id("dhd"));
    public static final ResourceKey<VillagerProfession> TOKRA = ResourceKey.create(Registries.VILLAGER_PROFESSION, SGCraft.id("tokra"));

    /// A Tok'ra stands this near the gate's front, and no nearer: the first block in front is the gate's own.
    private static final int NEAREST = 2;
    /**
     * The last row out that is tried; past it no spot is found and no Tok'ra comes.
     */
    private static final int FARTHEST = 6;
    /// How far to either side of the gate's middle a Tok'ra may stand.
    private static final int SIDEWAYS = 2;
    /// One villager at a time works at a DHD, coming within a block of it.
    private static final int DHD_TICKETS = 1;
    private static final int DHD_RANGE = 1;
    /// Each trade runs out after this many uses until the Tok'ra restocks.
    private static final int USES = 4;
    /**
     * Experience a Tok'ra gains from each trade, and how strongly demand and reputation move its
     * emerald price.
     */
    private static final int TRADE_XP = 10;
    private static final float PRICE_MULTIPLIER = 0.05F;
    /// Level 2 and some experience: a Tok'ra keeps its job even away from its DHD.
    private static final int LEVEL = 2;
    private static final int XP = 10;

    private SGVillagers() {
    }

    /// Registers the DHD as a place to work, in every state of the DHD block.
    public static void registerPoiTypes(final BiConsumer<Identifier, PoiType> registry) {
        // Every state of the block counts, so a DHD is a job site whatever way it faces; a
        // property added to the block later is covered too.
        registry.accept(DHD.identifier(), new PoiType(Set.copyOf(SGBlocks.DHD.getStateDefinition().getPossibleStates()),
                                                      DHD_TICKETS, DHD_RANGE));
    }

    /// Registers the Tok'ra, who work at DHDs only.
    public static void registerProfessions(final BiConsumer<Identifier, VillagerProfession> registry) {
        // Used both as the site a Tok'ra holds and the one it may take, so only a DHD serves; it
        // wants no items, has no second site and makes no work sound.
        final Predicate<Holder<PoiType>> atDhd = poi -> poi.is(DHD);
        registry.accept(TOKRA.identifier(), new VillagerProfession(Component.translatable("entity.sgcraft.villager.tokra"),
                                                                   atDhd, atDhd, Set.of(), Set.of(), null));
    }

    /// Puts a Tok'ra in front of the gate whose base is at `base`, facing `front`: on the nearest spot, from two to
    /// six blocks out and up to two to either side, with ground under it and room for it to stand. Empty when there
    /// is no such spot.
    public static Optional<Villager> spawnTokra(final ServerLevel level, final BlockPos base, final Direction front) {
        return standingRoom(level, base, front).map(at -> {
            // Looked up only once a spot is found; a world without the profession registered
            // throws instead of spawning a jobless villager.
            final Holder<VillagerProfession> tokra = level.registryAccess().lookupOrThrow(Registries.VILLAGER_PROFESSION)
                    .get(TOKRA).orElseThrow(() -> new IllegalStateException("The Tok'ra aren't registered"));
            final Villager villager = new Villager(EntityTypes.VILLAGER, level);
            villager.setVillagerData(villager.getVillagerData().withProfession(tokra).withLevel(LEVEL));
            villager.setVillagerXp(XP);
            // The trades are given outright here rather than drawn from a trade table.
            villager.setOffers(offers());
            // Centred on the block, feet at its bottom, which is the top of the ground canStand
            // checked.
            villager.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
            level.addFreshEntity(villager);
            return villager;
        });
    }

    /// A Tok'ra's trades: each crystal for emeralds.
    private static MerchantOffers offers() {
        final MerchantOffers offers = new MerchantOffers();
        // A core crystal costs 16 emeralds, a controller crystal 24.
        offers.add(trade(SGItems.CORE_CRYSTAL, 16));
        offers.add(trade(SGItems.CONTROLLER_CRYSTAL, 24));
        return offers;
    }

    private static MerchantOffer trade(final Item crystal, final int emeralds) {
        return new MerchantOffer(new ItemCost(Items.EMERALD, emeralds), new ItemStack(crystal), USES, TRADE_XP, PRICE_MULTIPLIER);
    }

    /// The nearest free spot in front of the gate, going out row by row from its middle.
    private static Optional<BlockPos> standingRoom(final ServerLevel level, final BlockPos base, final Direction front) {
        final Direction side = front.getClockWise();
        for (int out = NEAREST; out <= FARTHEST; out++) {
            for (int across = 0; across <= SIDEWAYS; across++) {
                // The middle is tried once, each other offset on both sides. For each row: 0, +1,
                // -1, +2, -2; with rows 2 to 6 that is at most 25 spots.
                for (final int sign : across == 0 ? new int[] {1} : new int[] {1, -1}) {
                    final BlockPos at = base.relative(front, out).relative(side, across * sign);
                    if (canStand(level, at)) {
                        return Optional.of(at);
                    }
                }
            }
        }
        return Optional.empty();
    }

    /// Ground that isn't air or fluid, and two blocks of air over it.
    private static boolean canStand(final ServerLevel level, final BlockPos at) {
        final BlockPos ground = at.below();
        // Only plain air counts as room, so a spot in cave air or with a plant on it is passed
        // over. Ground holding fluid, a waterlogged block included, is refused.
        return !level.getBlockState(ground).is(Blocks.AIR) && level.getFluidState(ground).isEmpty()
                && level.getBlockState(at).is(Blocks.AIR) && level.getBlockState(at.above()).is(Blocks.AIR);
    }
}

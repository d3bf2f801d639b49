// Stand-in for Minecraft's VillagerProfession (not the real game): only the members the project calls.
package net.minecraft.world.entity.npc.villager;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/** A villager's job: its name, the job sites it keeps and may take, the items it wants, the blocks it works on, its work sound. */
public record VillagerProfession(Component name, Predicate<Holder<PoiType>> heldJobSite,
                                 Predicate<Holder<PoiType>> acquirableJobSite, Set<Item> requestedItems,
                                 Set<Block> secondaryPoi, @Nullable SoundEvent workSound) {

    public static final ResourceKey<VillagerProfession> NONE = ResourceKey.create(Registries.VILLAGER_PROFESSION,
            Identifier.fromNamespaceAndPath("minecraft", "none"));

    /**
     * The job sites any jobless villager looks for: in the game a tag of its own job sites; here, every kind of place
     * registered in the game's own namespace.
     */
    public static final Predicate<Holder<PoiType>> ALL_ACQUIRABLE_JOBS = poi -> poi instanceof Holder.Reference<PoiType> reference
            && reference.key().identifier().getNamespace().equals(Identifier.DEFAULT_NAMESPACE);
}

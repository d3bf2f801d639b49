// Stand-in for Minecraft's Villager (not the real game): only the members the project calls.
package net.minecraft.world.entity.npc.villager;

import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/** A villager: its job, its trades and the experience it has earned; it doesn't move or think here. */
public class Villager extends LivingEntity {

    private VillagerData villagerData = new VillagerData(new Holder.Reference<>(VillagerProfession.NONE, null), 1);
    private MerchantOffers offers = new MerchantOffers();
    private int villagerXp;

    public Villager(final EntityType<? extends Villager> type, final Level level) {
        // The type is ignored here; the game passes it up to Entity.
        super(level, UUID.randomUUID());
    }

    public VillagerData getVillagerData() {
        return this.villagerData;
    }

    public void setVillagerData(final VillagerData villagerData) {
        this.villagerData = villagerData;
    }

    public MerchantOffers getOffers() {
        return this.offers;
    }

    public void setOffers(final MerchantOffers offers) {
        this.offers = offers;
    }

    /** The experience earned trading; a villager with some keeps its job when it loses its job site. */
    public void setVillagerXp(final int villagerXp) {
        this.villagerXp = villagerXp;
    }
}

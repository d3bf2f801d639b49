// Stand-in for Minecraft's MerchantOffer (not the real game): only the members the project calls.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

/** One trade a merchant offers: what it costs, what it gives, how often before it runs out, and the experience it brings. */
public class MerchantOffer {

    private final ItemCost baseCostA;
    private final ItemStack result;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;

    public MerchantOffer(final ItemCost baseCostA, final ItemStack result, final int maxUses, final int xp, final float priceMultiplier) {
        this.baseCostA = baseCostA;
        this.result = result;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    public ItemStack getResult() {
        return this.result;
    }
}

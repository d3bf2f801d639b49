// Stand-in for Minecraft's MerchantOffers (not the real game): only the members the project calls.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

/** A merchant's trades, in order. */
public class MerchantOffers extends ArrayList<MerchantOffer> {
}

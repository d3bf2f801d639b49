// Stand-in for Minecraft's VillagerData (not the real game): only the members the project calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;

/** A villager's job and its level at it (1 to 5). */
public record VillagerData(Holder<VillagerProfession> profession, int level) {

    public VillagerData withProfession(final Holder<VillagerProfession> profession) {
        return new VillagerData(profession, this.level);
    }

    public VillagerData withLevel(final int level) {
        return new VillagerData(this.profession, level);
    }
}

// Stand-in for Minecraft's StructureTemplatePool (not the real game): only the members the project calls.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

/**
 * A jigsaw pool: the elements it picks from, with their weights. The two lists are open for mods to add to (the
 * game's are private; mods open them with an access transformer): {@code rawTemplates} as the pool was written and
 * {@code templates}, each element as many times as its weight, which the picking draws from.
 */
public class StructureTemplatePool {

    public List<Pair<StructurePoolElement, Integer>> rawTemplates;
    public ObjectArrayList<StructurePoolElement> templates = new ObjectArrayList<>();

    public StructureTemplatePool(final List<Pair<StructurePoolElement, Integer>> rawTemplates) {
        this.rawTemplates = List.copyOf(rawTemplates);
        rawTemplates.forEach(entry -> {
            for (int i = 0; i < entry.getSecond(); i++) {
                this.templates.add(entry.getFirst());
            }
        });
    }

    /** The elements and their weights. */
    public List<Pair<StructurePoolElement, Integer>> getTemplates() {
        return this.rawTemplates;
    }

    /** How an element meets the ground: kept as it is, or bent to follow the terrain. */
    public enum Projection {
        RIGID,
        TERRAIN_MATCHING
    }
}

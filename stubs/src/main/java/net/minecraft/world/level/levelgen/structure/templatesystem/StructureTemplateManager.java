// Stand-in for Minecraft's StructureTemplateManager (not the real game): only the members the project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The structure templates by id; here each is made empty the first time it is asked for and kept. */
public class StructureTemplateManager {

    private final Map<Identifier, StructureTemplate> templates = new HashMap<>();

    public StructureTemplate getOrCreate(final Identifier id) {
        return this.templates.computeIfAbsent(id, key -> new StructureTemplate());
    }
}

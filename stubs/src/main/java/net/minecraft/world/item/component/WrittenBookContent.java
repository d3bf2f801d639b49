// Stand-in for Minecraft's WrittenBookContent (not the real game): only the members the project calls.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;

/** What a written book holds: title, author, how often it was copied (0 to 3, tattered), pages. */
public record WrittenBookContent(Filterable<String> title, String author, int generation,
                                 List<Filterable<Component>> pages, boolean resolved) {

    public WrittenBookContent {
        pages = List.copyOf(pages);
    }
}

// Stand-in for Minecraft's GUI sprite metadata (not the real game): only the members the project calls.
package net.minecraft.client.resources.metadata.gui;

import net.minecraft.server.packs.metadata.MetadataSectionType;

/** The GUI metadata of a sprite: its scaling. */
public record GuiMetadataSection(GuiSpriteScaling scaling) {

    public static final MetadataSectionType<GuiMetadataSection> TYPE = new MetadataSectionType<>("gui");

    public static final GuiMetadataSection DEFAULT = new GuiMetadataSection(new GuiSpriteScaling.Stretch());
}

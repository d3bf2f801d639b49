// Stand-in for Minecraft's StringRepresentable (not the real game): only the members the project calls.
package net.minecraft.util;

/** A value written as a name, as a block state's property values are. */
public interface StringRepresentable {

    String getSerializedName();
}

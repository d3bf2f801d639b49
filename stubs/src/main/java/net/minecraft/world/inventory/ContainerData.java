// Stand-in for Minecraft's ContainerData (not the real game): only the members the project calls.
package net.minecraft.world.inventory;

/** Numbered whole values a menu keeps in step between server and client, such as a device's energy. */
public interface ContainerData {

    int get(int index);

    void set(int index, int value);

    int getCount();
}

// Stand-in for Minecraft's SimpleContainerData (not the real game): only the members the project calls.
package net.minecraft.world.inventory;

/** Values held in an array: the client's copy of what the server's menu sends. */
public class SimpleContainerData implements ContainerData {
    private final int[] values;

    public SimpleContainerData(final int count) {
        this.values = new int[count];
    }

    @Override
    public int get(final int index) {
        return this.values[index];
    }

    @Override
    public void set(final int index, final int value) {
        this.values[index] = value;
    }

    @Override
    public int getCount() {
        return this.values.length;
    }
}

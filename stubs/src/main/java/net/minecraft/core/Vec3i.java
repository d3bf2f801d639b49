// Stand-in for Minecraft's Vec3i (not the real game): only the members the project calls.
package net.minecraft.core;

/** Three whole coordinates, compared by value. */
public class Vec3i {

    private final int x;
    private final int y;
    private final int z;

    public Vec3i(final int x, final int y, final int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getZ() {
        return this.z;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Vec3i vec && this.x == vec.x && this.y == vec.y && this.z == vec.z;
    }

    @Override
    public int hashCode() {
        return (this.y + this.z * 31) * 31 + this.x;
    }

    @Override
    public String toString() {
        return "[" + this.x + ", " + this.y + ", " + this.z + "]";
    }
}

// Stand-in for Minecraft's SavedData (not the real game): only the members the project calls.
package net.minecraft.world.level.saveddata;

/** Data the server keeps with the world; marked dirty when it needs saving. */
public abstract class SavedData {

    private boolean dirty;

    public void setDirty() {
        this.dirty = true;
    }

    public boolean isDirty() {
        return this.dirty;
    }
}

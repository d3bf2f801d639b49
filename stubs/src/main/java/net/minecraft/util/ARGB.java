// Stand-in for Minecraft's ARGB colour helpers (not the real game): only the members the project calls.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    /** The colour with its alpha set to 0xFF. */
    public static int opaque(final int argb) {
        return argb | 0xFF000000;
    }
}

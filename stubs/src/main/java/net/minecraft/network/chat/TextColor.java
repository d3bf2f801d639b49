// Stand-in for Minecraft's TextColor (not the real game): only the members the project calls.
package net.minecraft.network.chat;

/** An RGB text colour. */
public record TextColor(int value) {

    public static TextColor fromRgb(final int rgb) {
        return new TextColor(rgb & 0xFFFFFF);
    }

    public int getValue() {
        return this.value;
    }
}

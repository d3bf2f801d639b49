// Stand-in for Minecraft's LanguageManager (not the real game): only the members the project calls.
package net.minecraft.client.resources.language;

/** Which language the player chose. */
public class LanguageManager {
    private final String selected;

    public LanguageManager(final String selected) {
        this.selected = selected;
    }

    /** The language code, such as {@code en_us}. */
    public String getSelected() {
        return this.selected;
    }
}

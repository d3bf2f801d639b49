// Stand-in for Minecraft's ChatFormatting (not the real game): only the members the project calls.
package net.minecraft;

/** A legacy formatting code; as a string it is the {@code §} code that StringDecomposer decodes. */
public enum ChatFormatting {
    /**
     * Only yellow exists here, so getByCode gives null for codes the game defines.
     */
    YELLOW('e', 0xFFFF55);

    private final char code;
    private final Integer color;

    ChatFormatting(final char code, final Integer color) {
        this.code = code;
        this.color = color;
    }

    /** The RGB colour, or null for a format that is not a colour. */
    public Integer getColor() {
        return this.color;
    }

    /** The formatting for a code character, or null. */
    public static ChatFormatting getByCode(final char code) {
        for (final ChatFormatting formatting : values()) {
            if (formatting.code == Character.toLowerCase(code)) {
                return formatting;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "\u00a7" + this.code;
    }
}

// Stand-in for Minecraft's InputQuirks (not the real game): only the members the project calls.
package net.minecraft.client.input;

import java.util.Locale;

public final class InputQuirks {
    /** Whether shortcuts use the command key in place of control: on macOS. */
    public static final boolean REPLACE_CTRL_KEY_WITH_CMD_KEY =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");

    private InputQuirks() {
    }
}

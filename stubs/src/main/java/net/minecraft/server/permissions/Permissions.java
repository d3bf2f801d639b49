// Stand-in for Minecraft's Permissions (not the real game): only the members the project calls.
package net.minecraft.server.permissions;

/** The game's permissions. */
public final class Permissions {

    /** The level of operators who may change game modes and use most commands. */
    public static final Permission COMMANDS_GAMEMASTER = new Permission(2);

    private Permissions() {
    }
}

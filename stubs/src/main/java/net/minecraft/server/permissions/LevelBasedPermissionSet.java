// Stand-in for Minecraft's LevelBasedPermissionSet (not the real game): only the members the project calls.
package net.minecraft.server.permissions;

/** The op levels: each allows the permissions of its level and those below. */
public enum LevelBasedPermissionSet implements PermissionSet {
    MODERATOR(1),
    GAMEMASTER(2),
    ADMIN(3),
    OWNER(4);

    private final int level;

    LevelBasedPermissionSet(final int level) {
        this.level = level;
    }

    @Override
    public boolean hasPermission(final Permission permission) {
        return permission.level() <= this.level;
    }
}

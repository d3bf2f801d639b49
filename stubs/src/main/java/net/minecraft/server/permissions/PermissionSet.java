// Stand-in for Minecraft's PermissionSet (not the real game): only the members the project calls.
package net.minecraft.server.permissions;

/** What a player or command source is allowed. */
public interface PermissionSet {

    PermissionSet NO_PERMISSIONS = permission -> false;

    boolean hasPermission(Permission permission);
}

// Stand-in for NeoForge's PermissionTypes (not the real loader): only the members the project calls.
package net.neoforged.neoforge.server.permission.nodes;

/** The kinds of permission values. */
public final class PermissionTypes {

    public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>(Boolean.class, "boolean");

    private PermissionTypes() {
    }
}

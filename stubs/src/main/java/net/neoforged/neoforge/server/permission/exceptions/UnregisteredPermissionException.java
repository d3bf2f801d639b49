// Stand-in for NeoForge's UnregisteredPermissionException (not the real loader): only the members the project calls.
package net.neoforged.neoforge.server.permission.exceptions;

import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

/** Thrown when a node that was never gathered is asked about. */
public final class UnregisteredPermissionException extends RuntimeException {

    public UnregisteredPermissionException(final PermissionNode<?> node) {
        super("The permission node " + node.getNodeName() + " was not registered");
    }
}

// Stand-in for NeoForge's PermissionGatherEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.server.permission.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

/** Posted when the server starts so mods name their permission nodes. */
public abstract class PermissionGatherEvent extends Event {

    /** Collects the nodes mods add. */
    public static class Nodes extends PermissionGatherEvent {

        private final List<PermissionNode<?>> nodes = new ArrayList<>();

        public void addNodes(final PermissionNode<?>... nodes) {
            Collections.addAll(this.nodes, nodes);
        }

        public List<PermissionNode<?>> getNodes() {
            return Collections.unmodifiableList(this.nodes);
        }
    }
}

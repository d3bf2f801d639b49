// Stand-in for NeoForge's PermissionNode (not the real loader): only the members the project calls.
package net.neoforged.neoforge.server.permission.nodes;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/** A named permission, {@code modid.nodename}, with the answer it gives when no permission handler decides. */
public final class PermissionNode<T> {

    private final String nodeName;
    private final PermissionType<T> type;
    private final PermissionResolver<T> defaultResolver;
    private @Nullable Component readableName;
    private @Nullable Component description;

    public PermissionNode(final String modId, final String nodeName, final PermissionType<T> type,
                          final PermissionResolver<T> defaultResolver) {
        this.nodeName = modId + "." + nodeName;
        this.type = type;
        this.defaultResolver = defaultResolver;
    }

    public PermissionNode<T> setInformation(final Component readableName, final Component description) {
        this.readableName = readableName;
        this.description = description;
        return this;
    }

    public String getNodeName() {
        return this.nodeName;
    }

    public PermissionType<T> getType() {
        return this.type;
    }

    public PermissionResolver<T> getDefaultResolver() {
        return this.defaultResolver;
    }

    public @Nullable Component getReadableName() {
        return this.readableName;
    }

    public @Nullable Component getDescription() {
        return this.description;
    }

    /** Answers for a player, online (then given) or not. */
    @FunctionalInterface
    public interface PermissionResolver<T> {
        T resolve(@Nullable ServerPlayer player, UUID playerUUID, PermissionDynamicContext<?>... context);
    }
}

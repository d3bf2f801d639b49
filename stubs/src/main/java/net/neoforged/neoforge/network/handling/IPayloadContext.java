// Stand-in for NeoForge's IPayloadContext (not the real loader): only the members the project calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** What a payload handler is told about the payload's arrival. */
public interface IPayloadContext {

    /** The player the payload came from (on the server) or the client's own player. */
    Player player();
}

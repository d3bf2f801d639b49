// Stand-in for Minecraft's LocalPlayer (not the real game): only the members the project calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

/** The player this client plays. */
public class LocalPlayer extends Player {

    public LocalPlayer(final ClientLevel level, final GameProfile profile) {
        super(level, profile);
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }
}

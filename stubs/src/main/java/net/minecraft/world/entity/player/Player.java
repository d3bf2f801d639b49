// Stand-in for Minecraft's Player (not the real game): only the members the project calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A player; its permissions are what the server's op list gave it. */
public abstract class Player extends LivingEntity {

    private final GameProfile profile;
    private PermissionSet permissions = PermissionSet.NO_PERMISSIONS;

    protected Player(final Level level, final GameProfile profile) {
        super(level, profile.id());
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return this.profile;
    }

    public NameAndId nameAndId() {
        return new NameAndId(this.profile.id(), this.profile.name());
    }

    public PermissionSet permissions() {
        return this.permissions;
    }

    /** Set by the server's player list when the player is made an operator or stops being one. */
    public void setPermissions(final PermissionSet permissions) {
        this.permissions = permissions;
    }
}

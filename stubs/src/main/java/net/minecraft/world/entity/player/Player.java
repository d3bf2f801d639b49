// Stand-in for Minecraft's Player (not the real game): only the members the project calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** A player; its permissions are what the server's op list gave it. */
public abstract class Player extends LivingEntity {

    private final GameProfile profile;
    private PermissionSet permissions = PermissionSet.NO_PERMISSIONS;

    protected Player(final Level level, final GameProfile profile) {
        super(level, profile.id());
        this.profile = profile;
    }

    /** The menu the player has open. */
    public @Nullable AbstractContainerMenu containerMenu;
    private final Inventory inventory = new Inventory();
    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns();
    private int containerCounter;

    public Inventory getInventory() {
        return this.inventory;
    }

    public net.minecraft.world.item.ItemCooldowns getCooldowns() {
        return this.cooldowns;
    }

    /** Opens the provider's menu, numbered from the player's count of menus opened; empty when none is made. */
    public OptionalInt openMenu(final @Nullable MenuProvider provider) {
        // In the game only a server player opens menus; the base player always gives empty.
        if (provider == null) {
            return OptionalInt.empty();
        }
        this.containerCounter = this.containerCounter % 100 + 1;
        final AbstractContainerMenu menu = provider.createMenu(this.containerCounter, this.inventory, this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        this.containerMenu = menu;
        return OptionalInt.of(this.containerCounter);
    }

    /** Whether the player plays in creative mode; the stand-in's players never do. */
    public boolean isCreative() {
        return false;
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

    /** Shows the player a message, over the hotbar when {@code overlay}; there is no screen to show it on here. */
    public void displayClientMessage(final Component message, final boolean overlay) {
    }

    /** A player's hands are their inventory's selected slot and off-hand slot. */
    @Override
    public net.minecraft.world.item.ItemStack getItemInHand(final net.minecraft.world.InteractionHand hand) {
        return this.inventory.getItem(hand == net.minecraft.world.InteractionHand.MAIN_HAND ? this.inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND);
    }

    @Override
    public void setItemInHand(final net.minecraft.world.InteractionHand hand, final net.minecraft.world.item.ItemStack stack) {
        this.inventory.setItem(hand == net.minecraft.world.InteractionHand.MAIN_HAND ? this.inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND, stack);
    }

    /** Whether it is the player of the game's own client; never on the server. */
    public boolean isLocalPlayer() {
        return false;
    }

    /** Closes the menu the player has open. */
    public void closeContainer() {
        this.containerMenu = null;
    }

    /** Whether mobs may go after it: not while it is in creative mode. */
    @Override
    public boolean canBeSeenAsEnemy() {
        return !this.isCreative() && super.canBeSeenAsEnemy();
    }
}

package com.valsalor.sgcraft.mod.zpm;

import com.valsalor.sgcraft.api.SGCraftApi;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.access.SGPermissions;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/// Links from ZPM devices to gates beyond their reach: a linked device powers its gate from anywhere it is loaded.
/// Whoever may link a device (see [ZpmDeviceBlockEntity#mayLink]) uses it sneaking to start a link, then uses the
/// gate's base, which must be theirs or no one's, to finish it; using a linked device sneaking unlinks it, and a
/// device broken is unlinked. Each device powers one gate; the links are kept with the world.
public final class ZpmLinks {

    /// The device each player is linking, until they finish at a gate.
    private static final Map<UUID, GlobalPos> PENDING = new ConcurrentHashMap<>();

    private ZpmLinks() {
    }

    /// The player used the device at `pos` sneaking: unlinks it when it is linked, else starts linking it, or stops
    /// when the player was linking it already. Only a player who may link the device changes anything.
    public static void sneakUse(final ServerPlayer player, final BlockPos pos) {
        // Anything but a ZPM device at pos is ignored.
        if (!(player.level().getBlockEntity(pos) instanceof final ZpmDeviceBlockEntity device)) {
            return;
        }
        if (!device.mayLink(player)) {
            player.sendSystemMessage(Component.literal("This device belongs to someone else"));
            return;
        }
        // Devices are keyed by dimension and position, so the same coordinates in two worlds are
        // two devices.
        final GlobalPos at = GlobalPos.of(player.level().dimension(), pos);
        final Store store = Store.of(player.getServer());
        // Unlinking wins over a pending link; the player's pending link is dropped too, but only
        // when it was for this device.
        if (store.links.containsKey(at)) {
            store.unlink(at);
            PENDING.remove(player.getUUID(), at);
            player.sendSystemMessage(Component.literal("The device is no longer linked"));
        } else if (PENDING.remove(player.getUUID(), at)) {
            player.sendSystemMessage(Component.literal("The device won't be linked"));
        } else {
            // A player links one device at a time; this replaces any other device they were
            // linking.
            PENDING.put(player.getUUID(), at);
            player.sendSystemMessage(Component.literal("Now use the base of the gate to link the device with"));
        }
    }

    /// The player used the block at `pos`: finishes the player's link when it is the base of a gate that is theirs,
    /// no one's, or the player is an admin, and the device is still there for them. Whether it linked.
    public static boolean complete(final ServerPlayer player, final BlockPos pos) {
        // Returns false and leaves the pending link in place when the player links nothing or the
        // block is no gate base.
        final GlobalPos device = PENDING.get(player.getUUID());
        if (device == null) {
            return false;
        }
        final Optional<Stargate> gate = SGCraftApi.get().stargates().at(GlobalPos.of(player.level().dimension(), pos));
        if (gate.isEmpty()) {
            return false;
        }
        // From here on the pending link is spent, even when linking fails below.
        PENDING.remove(player.getUUID());
        final MinecraftServer server = player.getServer();
        final ServerLevel level = server.getLevel(device.dimension());
        // The device is checked again: it may be gone, or no longer this player's to link.
        if (level == null || !(level.getBlockEntity(device.pos()) instanceof final ZpmDeviceBlockEntity linked) || !linked.mayLink(player)) {
            player.sendSystemMessage(Component.literal("The device to link is gone"));
            return false;
        }
        // A gate with no owner is open to anyone; an owned one only to its owner or an admin.
        if (!gate.get().owner().map(player.getUUID()::equals).orElse(true) && !SGPermissions.isAdmin(player)) {
            player.sendSystemMessage(Component.literal("This gate belongs to someone else"));
            return false;
        }
        // The gate's own position is stored, not the used block's pos.
        Store.of(server).link(device, gate.get().position());
        player.sendSystemMessage(Component.literal("The device now powers this gate"));
        return true;
    }

    /// The devices linked to the gate whose base is at `gate`.
    public static List<GlobalPos> devicesOf(final MinecraftServer server, final GlobalPos gate) {
        // Scans every link of the server, in the order the links were made.
        return Store.of(server).links.entrySet().stream().filter(link -> link.getValue().equals(gate)).map(Map.Entry::getKey).toList();
    }

    /// Drops the device at `device` from its link, and from any link being made.
    public static void unlink(final MinecraftServer server, final GlobalPos device) {
        Store.of(server).unlink(device);
        // Drops every player's pending link to this device, not just one.
        PENDING.values().removeIf(device::equals);
    }

    /// The links of the server's worlds, kept with the overworld.
    static final class Store extends SavedData {

        /**
         * One saved entry per link: the device and the gate it powers.
         */
        private static final Codec<Map.Entry<GlobalPos, GlobalPos>> LINK = RecordCodecBuilder.create(instance -> instance.group(
                GlobalPos.CODEC.fieldOf("device").forGetter(Map.Entry::getKey),
                GlobalPos.CODEC.fieldOf("gate").forGetter(Map.Entry::getValue)
        ).apply(instance, Map::entry));

        /**
         * Saved as a list; on load a device listed twice keeps its last gate.
         */
        private static final Codec<Store> CODEC = LINK.listOf().xmap(Store::new, store -> List.copyOf(store.links.entrySet()));

        /**
         * Store::new with no arguments gives an empty store when nothing is saved yet.
         */
        static final SavedDataType<Store> TYPE = new SavedDataType<>(SGCraft.id("zpm_links"), Store::new, CODEC);

        /// The gate each linked device powers.
        private final Map<GlobalPos, GlobalPos> links = new LinkedHashMap<>();

        private Store() {
        }

        private Store(final List<Map.Entry<GlobalPos, GlobalPos>> links) {
            links.forEach(link -> this.links.put(link.getKey(), link.getValue()));
        }

        static Store of(final MinecraftServer server) {
            // Always the overworld's storage, so links from every dimension share one record.
            return server.overworld().getDataStorage().computeIfAbsent(TYPE);
        }

        void link(final GlobalPos device, final GlobalPos gate) {
            // Put replaces the device's earlier gate, keeping one gate per device.
            this.links.put(device, gate);
            this.setDirty();
        }

        void unlink(final GlobalPos device) {
            // Only an actual removal marks the data to be saved.
            if (this.links.remove(device) != null) {
                this.setDirty();
            }
        }
    }
}

/*
 * Collects the mod's packet registrations into two lists and dispatches packets that arrive on the
 * client. Serverbound entries pair a type and codec with a handler that also receives the sending
 * player; clientbound entries carry only type and codec, because every clientbound payload listed
 * here goes through handleOnClient instead. Both lists are built from the settings packets and
 * each feature's payload class in a fixed order. On the client, handleOnClient matches a payload
 * by its class, or for remote-view packets by its type, and forwards it to that feature's receiver
 * and, where a screen shows it, to the screen as well.
 */
package com.valsalor.sgcraft.mod.network;

import com.valsalor.sgcraft.mod.client.computer.DialingComputerScreen;
import com.valsalor.sgcraft.mod.client.malp.MalpControlScreen;
import com.valsalor.sgcraft.mod.client.tool.ToolScreen;
import com.valsalor.sgcraft.mod.client.view.RemoteViewWorlds;
import com.valsalor.sgcraft.mod.computer.ComputerPayloads;
import com.valsalor.sgcraft.mod.entity.JumperPayloads;
import com.valsalor.sgcraft.mod.malp.MalpPayloads;
import com.valsalor.sgcraft.mod.settings.SettingsCatalog;
import com.valsalor.sgcraft.mod.settings.SharedSettings;
import com.valsalor.sgcraft.mod.tool.ToolPayloads;
import com.valsalor.sgcraft.mod.view.RemoteViewPackets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/// The mod's packets: those players send the server, each with its handler, and those the server sends players,
/// all handled by [#handleOnClient].
public final class SGNetwork {

    /**
     * Only static members; never instantiated.
     */
    private SGNetwork() {
    }

    public static List<Serverbound<?>> serverbound() {
        final List<Serverbound<?>> packets = new ArrayList<>();
        packets.add(new Serverbound<>(SettingsCatalog.Change.TYPE, SettingsCatalog.Change.CODEC, SettingsCatalog::change));
        packets.addAll(ComputerPayloads.serverbound());
        packets.addAll(MalpPayloads.serverbound());
        packets.addAll(JumperPayloads.serverbound());
        packets.addAll(ToolPayloads.serverbound());
        // List.copyOf returns an unmodifiable list and throws if any feature's list held a null
        // entry.
        return List.copyOf(packets);
    }

    public static List<Clientbound<?>> clientbound() {
        final List<Clientbound<?>> packets = new ArrayList<>();
        packets.add(new Clientbound<>(SharedSettings.Packet.TYPE, SharedSettings.Packet.CODEC));
        packets.addAll(ComputerPayloads.clientbound());
        packets.addAll(RemoteViewPackets.clientbound());
        packets.addAll(MalpPayloads.clientbound());
        packets.addAll(ToolPayloads.clientbound());
        // Every type added here needs a matching branch in handleOnClient, or that packet throws
        // when it arrives.
        return List.copyOf(packets);
    }

    /// Acts on a packet from the server, on the client.
    /// @throws IllegalArgumentException for a payload that isn't one of [#clientbound()]
    public static void handleOnClient(final CustomPacketPayload payload) {
        if (payload instanceof SharedSettings.Packet settings) {
            SharedSettings.receive(settings.values());
        } else if (payload instanceof MalpPayloads.Status || payload instanceof MalpPayloads.ConfigOpen) {
            MalpPayloads.receive(payload);
            if (payload instanceof MalpPayloads.Status status) {
                MalpControlScreen.receive(status);
            }
        } else if (payload instanceof ToolPayloads.Screen screen) {
            // The payload store is updated before the tool screen reads the packet.
            ToolPayloads.receive(screen);
            ToolScreen.receive(screen);
        } else if (payload instanceof ComputerPayloads.Status status) {
            DialingComputerScreen.receive(status);
        } else if (RemoteViewPackets.clientbound().stream().anyMatch(packet -> packet.type().equals(payload.type()))) {
            RemoteViewWorlds.receive(payload);
        } else {
            // The message names the payload's id, so an unregistered packet can be traced.
            throw new IllegalArgumentException("SGCraft doesn't handle " + payload.type().id() + " on the client");
        }
    }

    /// A packet to the server, read with the codec and handed with its sender to the handler.
    public record Serverbound<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
                                                             StreamCodec<FriendlyByteBuf, T> codec,
                                                             BiConsumer<ServerPlayer, T> handler) {
    }

    /// A packet to the client.
    public record Clientbound<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
                                                             StreamCodec<FriendlyByteBuf, T> codec) {
    }
}

package com.valsalor.sgcraft.mod.client.tool;

import com.valsalor.sgcraft.mod.tool.ExplorerPayloads;
import com.valsalor.sgcraft.mod.tool.ExplorerPayloads.Action.Kind;
import com.valsalor.sgcraft.mod.tool.ToolPayloads;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/// The explorer's screen: the gates structures built, each by the name the player gave it or its place, with its
/// world, address and state, and a star where the player has been. The gate chosen takes the name typed (blank
/// forgets it), or is dialed from the nearest gate where its address shows.
final class ExplorerToolScreen extends ToolScreen<ExplorerPayloads.Listing> {

    ExplorerToolScreen(final ExplorerPayloads.Listing shown) {
        super("Explorer", shown, ToolPayloads.MAX_NAME);
        // The name goes as typed, not stripped.
        this.button("Name", this::isChosen, () -> this.send(Kind.RENAME, this.typed()));
        // Dial is enabled only when the chosen gate shows an address.
        this.button("Dial", () -> this.isChosen() && !this.shown.gates().get(this.chosen).address().isEmpty(),
                    () -> this.send(Kind.DIAL, ""));
    }

    /// Acts on the gate chosen.
    private void send(final Kind kind, final String text) {
        // The gate is named by its place, not by its row.
        send(new ExplorerPayloads.Action(kind, this.shown.gates().get(this.chosen).place(), text));
    }

    @Override
    protected List<String> rows() {
        // The place of a gate without a name begins with its world.
        return this.shown.gates().stream().map(gate -> row(gate.visited() ? "*" : "", gate.name().isEmpty() ? gate.place() : gate.name(),
                gate.name().isEmpty() ? "" : gate.world(), gate.address(), gate.status().replace('_', ' '))).toList();
    }

    @Override
    protected CustomPacketPayload refresh() {
        // A refresh names no gate and carries no text.
        return new ExplorerPayloads.Action(Kind.REFRESH, "", "");
    }
}

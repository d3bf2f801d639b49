package com.valsalor.sgcraft.mod.client.tool;

import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.mod.tool.ToolPayloads;
import com.valsalor.sgcraft.mod.tool.ToolPayloads.TabletAction.Kind;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/// The gate control tablet's screen: its gates, each with its name, its address from the player's world and its
/// state. The gate chosen dials the address typed, closes its wormhole, takes the name typed, moves up, or leaves
/// the tablet.
final class TabletToolScreen extends ToolScreen<ToolPayloads.TabletScreen> {

    /**
     * The tablet's typed line holds at most ToolPayloads.MAX_NAME characters, since it also
     * carries the new name.
     */
    TabletToolScreen(final ToolPayloads.TabletScreen shown) {
        super("Gate Control Tablet", shown, ToolPayloads.MAX_NAME);
        // Dial stays idle until a row is chosen and the typed line parses as an address. It sends
        // the parsed address written out again, not the raw text.
        this.button("Dial", () -> this.isChosen() && Address.parse(this.typed()).isPresent(),
                    () -> this.send(Kind.DIAL, Address.parse(this.typed()).orElseThrow().toString(), "", 0));
        this.button("Close", this::isChosen, () -> this.send(Kind.DISCONNECT, "", "", 0));
        this.button("Rename", this::isChosen, () -> this.send(Kind.RENAME, "", this.typed(), 0));
        // The chosen gate moves to the row above it. Row 0 has none above, so Up is idle there.
        this.button("Up", () -> this.chosen > 0, () -> this.send(Kind.MOVE, "", "", this.chosen - 1));
        this.button("Remove", this::isChosen, () -> this.send(Kind.REMOVE, "", "", 0));
    }

    /// Acts on the gate chosen.
    private void send(final Kind kind, final String address, final String name, final int to) {
        send(new ToolPayloads.TabletAction(kind, this.chosen, address, name, to));
    }

    @Override
    protected List<String> rows() {
        return this.shown.gates().stream().map(ToolScreen::row).toList();
    }

    @Override
    protected CustomPacketPayload refresh() {
        // A refresh names no gate, so its row, texts and target are left at 0 and blank.
        return new ToolPayloads.TabletAction(Kind.REFRESH, 0, "", "", 0);
    }
}

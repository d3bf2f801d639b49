package com.valsalor.sgcraft.mod.client.tool;

import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.mod.tool.ToolPayloads;
import com.valsalor.sgcraft.mod.tool.ToolPayloads.PddAction.Kind;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/// The PDD's screen: its addresses in order, each with its name, the state of the gate it reaches and whether it is
/// locked. The address typed is added, named by itself; the name typed renames the address chosen, which may also
/// be moved up, removed, or dialed from the nearest gate.
final class PddToolScreen extends ToolScreen<ToolPayloads.PddScreen> {

    PddToolScreen(final ToolPayloads.PddScreen shown) {
        super("PDD", shown, ToolPayloads.MAX_NAME);
        this.button("Add", () -> Address.parse(this.typed()).isPresent(),
                    () -> send(new ToolPayloads.PddAction(Kind.ADD, Address.parse(this.typed()).orElseThrow().toString(), "", 0)));
        this.button("Rename", this::isChosen, () -> this.send(Kind.RENAME, this.typed(), 0));
        // The first address can't move up. Moving takes it to the index one above.
        this.button("Up", () -> this.chosen > 0, () -> this.send(Kind.MOVE, "", this.chosen - 1));
        this.button("Remove", this::isChosen, () -> this.send(Kind.REMOVE, "", 0));
        this.button("Dial", this::isChosen, () -> this.send(Kind.DIAL, "", 0));
    }

    /// Acts on the address chosen.
    private void send(final Kind kind, final String name, final int index) {
        // The address chosen is named by its address, not by its row.
        send(new ToolPayloads.PddAction(kind, this.shown.lines().get(this.chosen).address(), name, index));
    }

    @Override
    protected List<String> rows() {
        return this.shown.lines().stream().map(ToolScreen::row).toList();
    }

    @Override
    protected CustomPacketPayload refresh() {
        return new ToolPayloads.PddAction(Kind.REFRESH, "", "", 0);
    }
}

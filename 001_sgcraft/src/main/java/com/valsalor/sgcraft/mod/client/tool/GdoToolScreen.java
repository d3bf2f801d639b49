package com.valsalor.sgcraft.mod.client.tool;

import com.valsalor.sgcraft.mod.tool.ToolPayloads;
import com.valsalor.sgcraft.mod.tool.ToolPayloads.GdoAction.Kind;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/// The GDO's screen for a gate: the state of its iris and of the iris at the far end of its wormhole, each opened
/// and closed by its buttons while there is one.
final class GdoToolScreen extends ToolScreen<ToolPayloads.GdoScreen> {

    /**
     * The state reported where there is no iris. Its buttons stay disabled while it holds.
     */
    private static final String NONE = "none";

    GdoToolScreen(final ToolPayloads.GdoScreen shown) {
        super("GDO", shown, 0);
        // The states are read at each check, so the buttons follow the latest screen shown.
        this.iris("Open", () -> this.shown.local(), Kind.OPEN_LOCAL);
        this.iris("Close", () -> this.shown.local(), Kind.CLOSE_LOCAL);
        this.iris("Open far", () -> this.shown.remote(), Kind.OPEN_REMOTE);
        this.iris("Close far", () -> this.shown.remote(), Kind.CLOSE_REMOTE);
    }

    private void iris(final String label, final Supplier<String> state, final Kind kind) {
        this.button(label, () -> !NONE.equals(state.get()), () -> send(new ToolPayloads.GdoAction(this.shown.gate(), kind)));
    }

    @Override
    protected List<String> rows() {
        return List.of("Iris: " + this.shown.local(), "Far iris: " + this.shown.remote());
    }

    @Override
    protected CustomPacketPayload refresh() {
        // The refresh names this gate.
        return new ToolPayloads.GdoAction(this.shown.gate(), Kind.REFRESH);
    }
}

package com.valsalor.sgcraft.mod.client.tool;

import com.valsalor.sgcraft.mod.tool.ToolPayloads;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jspecify.annotations.Nullable;

/// The configurator's screen for a gate: its type, chevrons, owner and how it lies, then each property's value in
/// force. Where the player may change the gate, the text typed becomes the value of the row chosen (blank gives a
/// property its default back), and the owner may be given up.
final class ConfiguratorToolScreen extends ToolScreen<ToolPayloads.ConfiguratorScreen> {

    /// The rows before the properties'.
    private static final int FIXED = 4;

    ConfiguratorToolScreen(final ToolPayloads.ConfiguratorScreen shown) {
        super("Configurator", shown, ToolPayloads.MAX_ID);
        // Set works only on a gate the player may change, with a row chosen.
        this.button("Set", () -> this.shown.editable() && this.isChosen(), this::set);
        this.button("Disown", () -> this.shown.editable() && !this.shown.owner().isEmpty(),
                    () -> this.apply("", 0, List.of(), "", true, ""));
    }

    private void set() {
        final String text = this.typed().strip();
        // The chosen row picks the field, in `rows()` order: 0 type, 1 chevrons, 2 owner, 3 how
        // the gate lies. Only that field is filled, and the rest go blank, 0 or empty.
        switch (this.chosen) {
            case 0 -> this.apply(text, 0, List.of(), "", false, "");
            case 1 -> {
                // Only one or two digits are sent. "9" sends 9, while "100" or "-1" sends nothing
                // and shows nothing.
                if (text.matches("\\d{1,2}")) {
                    this.apply("", Integer.parseInt(text), List.of(), "", false, "");
                }
            }
            case 2 -> this.apply("", 0, List.of(), text, false, "");
            case 3 -> this.apply("", 0, List.of(), "", false, text);
            // Rows past the fixed ones are properties, so row 5 is property 1. Blank text sends no
            // value, which gives the default back.
            default -> this.apply("", 0, List.of(new ToolPayloads.Change(this.shown.values().get(this.chosen - FIXED).property(),
                    text.isEmpty() ? Optional.empty() : Optional.of(text))), "", false, "");
        }
    }

    private void apply(final String type, final int chevrons, final List<ToolPayloads.Change> changes, final String owner,
                       final boolean disown, final String orientation) {
        send(new ToolPayloads.ConfiguratorApply(this.shown.world(), this.shown.pos(), type, chevrons, changes, owner, disown,
                                                orientation));
    }

    @Override
    protected List<String> rows() {
        final List<String> rows = new ArrayList<>(List.of("Type: " + this.shown.gateType(), "Chevrons: " + this.shown.chevrons(),
                "Owner: " + (this.shown.owner().isEmpty() ? "none" : this.shown.owner()), "Lies: " + this.shown.orientation()));
        this.shown.values().forEach(value -> rows.add(value.property() + ": " + value.value().orElse("default")));
        return rows;
    }

    @Override
    protected @Nullable CustomPacketPayload refresh() {
        // This screen asks for no refresh.
        return null;
    }
}

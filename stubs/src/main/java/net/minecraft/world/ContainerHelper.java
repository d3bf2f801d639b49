// Stand-in for Minecraft's ContainerHelper (not the real game): only the members the project calls.
package net.minecraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Saves and loads a container's stacks under "Items", each with its slot; empty slots aren't written. */
public final class ContainerHelper {

    private static final Codec<Slotted> SLOTTED = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("Slot").forGetter(Slotted::slot),
            ItemStack.OPTIONAL_CODEC.fieldOf("Item").forGetter(Slotted::stack)
    ).apply(instance, Slotted::new));

    private ContainerHelper() {
    }

    public static void saveAllItems(final ValueOutput output, final NonNullList<ItemStack> items) {
        final List<Slotted> saved = new ArrayList<>();
        for (int slot = 0; slot < items.size(); slot++) {
            if (!items.get(slot).isEmpty()) {
                saved.add(new Slotted(slot, items.get(slot)));
            }
        }
        output.store("Items", SLOTTED.listOf(), saved);
    }

    /** Fills the slots that were saved; slots outside the list are skipped. */
    public static void loadAllItems(final ValueInput input, final NonNullList<ItemStack> items) {
        for (final Slotted saved : input.read("Items", SLOTTED.listOf()).orElse(List.of())) {
            if (saved.slot() >= 0 && saved.slot() < items.size()) {
                items.set(saved.slot(), saved.stack());
            }
        }
    }

    private record Slotted(int slot, ItemStack stack) {
    }
}

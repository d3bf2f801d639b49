/*
 * Builds the operator-only `malp` command node. Each MALP subcommand first resolves its argument
 * through `named`, which needs exactly one match in `MalpRegistry`. It then either acts on the
 * loaded entity (`loaded`), changes the pairing of the tablet in the caller's hand (`tablet`), or
 * writes a server setting (`set`). Setting subcommands come from `SettingsCatalog` when the node
 * is built. Every executor returns 1 on success and 0 after sending a failure message.
 */
package com.valsalor.sgcraft.mod.malp;

import com.valsalor.sgcraft.mod.SGServer;
import com.valsalor.sgcraft.mod.entity.MalpEntity;
import com.valsalor.sgcraft.mod.item.MalpTabletItem;
import com.valsalor.sgcraft.mod.item.SGItems;
import com.valsalor.sgcraft.mod.settings.SettingsCatalog;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// `/sgcraft malp`, for operators: `center <malp>` turns a MALP's camera straight ahead, `power_required <malp>
/// <true|false>` sets whether it needs power, `pair_tablet <malp>` and `unpair_tablet <malp>` pair and unpair the
/// tablet in the running player's hand, and `<setting> <value>` changes a setting of the file's `malp` section. A
/// MALP is named by the start of its id, or its name.
public final class MalpCommands {

    private MalpCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        final LiteralArgumentBuilder<CommandSourceStack> malp = Commands.literal("malp")
                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER));
        malp.then(Commands.literal("center").then(Commands.argument("malp", StringArgumentType.word())
                .executes(context -> loaded(context, MalpEntity::centerMast, "centred"))));
        malp.then(Commands.literal("power_required").then(Commands.argument("malp", StringArgumentType.word())
                .then(Commands.argument("value", BoolArgumentType.bool()).executes(context -> {
                    // The boolean is read before `loaded` runs and is captured by the action.
                    final boolean value = BoolArgumentType.getBool(context, "value");
                    return loaded(context, found -> {
                        // The options are replaced with a copy that has the new flag. `syncAll`
                        // then resends the status to open feeds, since their readout shows whether
                        // power is required.
                        found.setOptions(found.options().withPowerRequired(value));
                        MalpLinks.syncAll(found.getUUID());
                    }, value ? "needs power" : "runs without power");
                }))));
        malp.then(Commands.literal("pair_tablet").then(Commands.argument("malp", StringArgumentType.word())
                .executes(context -> tablet(context, true))));
        malp.then(Commands.literal("unpair_tablet").then(Commands.argument("malp", StringArgumentType.word())
                .executes(context -> tablet(context, false))));
        for (final SettingsCatalog.Setting setting : SettingsCatalog.all()) {
            // Only two-part paths under `malp` become subcommands. For example, a path `[malp, x]`
            // becomes `/… malp x <value>`. Deeper paths and other sections are skipped.
            if (setting.path().size() == 2 && setting.path().getFirst().equals("malp")) {
                malp.then(Commands.literal(setting.path().getLast())
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                                .executes(context -> set(context, setting.key()))));
            }
        }
        return malp;
    }

    /// Acts on the named MALP, which must be loaded.
    private static int loaded(final CommandContext<CommandSourceStack> context, final Consumer<MalpEntity> action,
                              final String done) {
        final MalpRegistry.Entry entry = named(context);
        if (entry == null) {
            return 0;
        }
        // Uses the dimension where the registry last recorded the MALP. If that level no longer
        // exists, this is null and the command fails as not loaded.
        final ServerLevel level = context.getSource().getServer().getLevel(entry.position().dimension());
        // The MALP must be a loaded entity in that level, so an unloaded MALP fails here and is
        // never changed.
        if (level == null || !(level.getEntity(entry.id()) instanceof final MalpEntity malp)) {
            context.getSource().sendFailure(Component.literal(entry.name() + " isn't loaded"));
            return 0;
        }
        action.accept(malp);
        // Passing `true` also reports the change to other operators.
        context.getSource().sendSuccess(() -> Component.literal(entry.name() + " " + done), true);
        return 1;
    }

    /// Pairs or unpairs the tablet in the running player's main hand with the named MALP.
    private static int tablet(final CommandContext<CommandSourceStack> context, final boolean pair) {
        final MalpRegistry.Entry entry = named(context);
        if (entry == null) {
            return 0;
        }
        final ServerPlayer player = context.getSource().getPlayer();
        // A source that isn't a player holds nothing, so it falls into the "Hold a MALP tablet"
        // failure.
        final ItemStack held = player == null ? ItemStack.EMPTY : player.getMainHandItem();
        if (!held.is(SGItems.MALP_TABLET)) {
            context.getSource().sendFailure(Component.literal("Hold a MALP tablet"));
            return 0;
        }
        if (pair) {
            // The stack in hand is handed over as is, so the pairing is written onto the held
            // stack.
            MalpTabletItem.pair(context.getSource().getServer(), held, entry.id());
        } else {
            MalpTabletItem.unpair(context.getSource().getServer(), held, entry.id());
        }
        context.getSource().sendSuccess(() -> Component.literal((pair ? "Paired with " : "Unpaired from ") + entry.name()), true);
        return 1;
    }

    private static int set(final CommandContext<CommandSourceStack> context, final String key) {
        final String value = StringArgumentType.getString(context, "value");
        final SettingsCatalog.Result result = SettingsCatalog.set(SGServer.require(), key, value);
        // When the catalog refuses the key or value, its own message is shown and nothing is
        // reported as changed.
        if (result.refusal().isPresent()) {
            context.getSource().sendFailure(result.refusal().get());
            return 0;
        }
        // Echoes the raw text typed, not the parsed value.
        context.getSource().sendSuccess(() -> Component.literal(key + " is now " + value), true);
        return 1;
    }

    /// The one MALP the argument names; a failure told when none or several are.
    private static MalpRegistry.@Nullable Entry named(final CommandContext<CommandSourceStack> context) {
        final String name = StringArgumentType.getString(context, "malp");
        final List<MalpRegistry.Entry> found = MalpRegistry.get(context.getSource().getServer()).find(name);
        // Zero or several matches both fail. For example, if `ab` matches two MALPs, the message
        // is "ab names 2 MALPs".
        if (found.size() != 1) {
            context.getSource().sendFailure(Component.literal(found.isEmpty() ? "There is no MALP " + name
                    : name + " names " + found.size() + " MALPs"));
            return null;
        }
        return found.getFirst();
    }
}

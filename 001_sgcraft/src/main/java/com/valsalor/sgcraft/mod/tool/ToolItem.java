package com.valsalor.sgcraft.mod.tool;

import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGServer;

import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/// A tool a player holds to work gates through its screen: the PDD, an address book that dials the nearest gate;
/// the GDO, which works the nearest gate's iris and the one at the far end of its wormhole; the gate control
/// tablet, which dials from the gates it was used on, wherever they are; the configurator, used on a gate to change
/// its settings; and the explorer, which lists the gates structures built.
public class ToolItem extends Item {

    private final Tool tool;

    public ToolItem(final Properties properties, final Tool tool) {
        super(properties);
        this.tool = tool;
    }

    /// Opens the tool's screen.
    @Override
    public InteractionResult use(final Level level, final Player player, final InteractionHand hand) {
        // The client has no ServerPlayer. It answers as the server will: PASS for the
        // configurator, which does nothing in the air, and SUCCESS for the tools whose screens the
        // server opens.
        if (!(player instanceof ServerPlayer user)) {
            return this.tool == Tool.CONFIGURATOR ? InteractionResult.PASS : InteractionResult.SUCCESS;
        }
        switch (this.tool) {
            case PDD -> ToolActions.openPdd(user);
            case GDO -> ToolActions.openGdo(user);
            case TABLET -> ToolActions.openTablet(user);
            case EXPLORER -> ExplorerDialer.open(user);
            case CONFIGURATOR -> {
                return InteractionResult.PASS;
            }
        }
        return InteractionResult.SUCCESS;
    }

    /// The configurator opens the gate's settings; the tablet takes the gate on; the others open as in the air.
    @Override
    public InteractionResult useOn(final UseOnContext context) {
        // The PDD, GDO and explorer ignore the clicked block and act as a use in the air.
        if (this.tool != Tool.CONFIGURATOR && this.tool != Tool.TABLET) {
            return this.use(context.getLevel(), context.getPlayer(), context.getHand());
        }
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            // Only the server looks the gate up. On the client the tablet passes and the
            // configurator claims the click.
            return this.tool == Tool.TABLET ? InteractionResult.PASS : InteractionResult.SUCCESS;
        }
        final Optional<Stargate> gate = SGServer.require().stargates()
                .at(GlobalPos.of(context.getLevel().dimension(), context.getClickedPos()));
        // No gate at the clicked block, so the click does nothing here.
        if (gate.isEmpty()) {
            return InteractionResult.PASS;
        }
        if (this.tool == Tool.CONFIGURATOR) {
            ToolActions.openConfigurator(player, gate.get());
        } else {
            ToolActions.addToTablet(player, context.getItemInHand(), gate.get());
        }
        return InteractionResult.SUCCESS;
    }

    public enum Tool {
        PDD,
        GDO,
        TABLET,
        CONFIGURATOR,
        EXPLORER
    }
}

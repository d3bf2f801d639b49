package com.valsalor.sgcraft.mod.computer;

import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.mod.Platform;
import com.valsalor.sgcraft.mod.block.ComputerDeskBlock;
import com.valsalor.sgcraft.mod.block.DialingComputerBlock;
import com.valsalor.sgcraft.mod.block.OfficeChairBlock;
import com.valsalor.sgcraft.mod.block.entity.DialingComputerBlockEntity;
import com.valsalor.sgcraft.mod.entity.SeatEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// Players' turns at dialing computers. A player uses a computer standing, or seated in the office chair before it,
/// and works it from its screen until they stand up, walk away, leave the server, or the computer stops running or
/// is gone. Using a computer switched off switches it on; it opens only while it runs.
public final class DialingComputers {

    /// How far, in blocks, a player may be from a computer and use it.
    public static final double REACH = 6.0;
    /// How far, in blocks, a player may be from an office chair and sit in it.
    public static final double CHAIR_REACH = 3.0;
    /// How many blocks before a computer its chair may stand.
    private static final int CHAIR_DISTANCE = 2;

    /**
     * One turn per player, keyed by UUID and held only in memory; a new turn replaces an older
     * one.
     */
    private static final Map<UUID, Turn> TURNS = new HashMap<>();

    private DialingComputers() {
    }

    /// A player's turn at the computer whose main block is `computer`, seated in `chair`, or standing when null.
    private record Turn(GlobalPos computer, @Nullable BlockPos chair) {
    }

    /// The player uses the computer with a part at `pos`: switched on if off, it pays for running and, if it runs,
    /// opens its screen, seating the player in the chair before it if there is one.
    public static void use(final ServerPlayer player, final BlockPos pos) {
        final ServerLevel level = player.level();
        if (level.isLoaded(pos) && level.getBlockEntity(main(level, pos)) instanceof final DialingComputerBlockEntity computer) {
            // Without a chair, or if seating fails, the turn is taken standing.
            final BlockPos chair = chairBefore(level, computer.getBlockPos());
            // The player is seated before start runs, so they stay in the chair even if start then
            // refuses them.
            start(player, level, computer, chair != null && seat(player, level, chair) ? chair : null);
        }
    }

    /// The player sits in the office chair at `chair`, and at a computer before it, uses the computer.
    public static void sit(final ServerPlayer player, final BlockPos chair) {
        final ServerLevel level = player.level();
        // The player stays seated even if no computer faces the chair.
        if (!level.isLoaded(chair) || !seat(player, level, chair)) {
            return;
        }
        final Direction facing = level.getBlockState(chair).getValue(OfficeChairBlock.FACING);
        for (int distance = 1; distance <= CHAIR_DISTANCE; distance++) {
            final BlockPos at = chair.relative(facing, distance);
            final BlockState state = level.getBlockState(at);
            // Only a computer facing back at the chair, one or two blocks ahead, counts.
            if (state.getBlock() instanceof DialingComputerBlock
                    && state.getValue(ComputerDeskBlock.FACING) == facing.getOpposite()
                    && level.getBlockEntity(ComputerDeskBlock.main(at, state)) instanceof final DialingComputerBlockEntity computer) {
                start(player, level, computer, chair);
                return;
            }
        }
    }

    /// A button pressed at a computer: at a placed computer, by a player whose turn it is; aboard, handed to the
    /// ship the player rides.
    public static void action(final ServerPlayer player, final ComputerPayloads.Action action) {
        switch (action.dialer()) {
            case final DialerRef.Aboard aboard -> {
                if (player.getRootVehicle() instanceof final ComputerCarrier carrier) {
                    carrier.dialerAction(player, action);
                }
            }
            case final DialerRef.At at -> {
                final ServerLevel level = player.level();
                // The action counts only if the player's current turn is at this same computer, in
                // this dimension. Asking session also ends a chair turn whose player has got up.
                if (level.isLoaded(at.pos()) && level.getBlockEntity(main(level, at.pos())) instanceof final DialingComputerBlockEntity computer
                        && session(player).map(GlobalPos.of(level.dimension(), computer.getBlockPos())::equals).orElse(false)) {
                    act(player, computer, action);
                }
            }
        }
    }

    /// Does what the button says on the computer, which the caller lets the player work; a computer standing in no
    /// world, as aboard a ship, dials from where the player is. Nothing happens while it doesn't run. The player,
    /// and any others at the computer, are shown what changed.
    public static void act(final ServerPlayer player, final DialingComputerBlockEntity computer,
                           final ComputerPayloads.Action action) {
        // A computer that doesn't run sends no status at all.
        if (!computer.running()) {
            return;
        }
        switch (action.kind()) {
            // Text that doesn't parse as an address dials nothing, but the status below is still
            // sent.
            case DIAL -> Address.parse(action.text()).ifPresent(address -> {
                final boolean placed = placed(computer);
                // A placed computer dials from its own world and block; one aboard uses the
                // player's level and position.
                final ServerLevel level = placed ? (ServerLevel) computer.getLevel() : player.level();
                computer.dial(level, placed ? computer.getBlockPos() : player.blockPosition(), address, Cause.of(player))
                        .ifPresent(dial -> dial.thenAccept(result -> {
                            computer.remember(address.toString(), result == DialResult.CONNECTED);
                            shown(player, action.dialer(), computer);
                        }));
            });
            case MODE -> ComputerDialMode.byName(action.text()).ifPresent(computer::setMode);
            case ALARM -> computer.toggleAlarm();
        }
        // Sent at once, before any dial finishes.
        shown(player, action.dialer(), computer);
    }

    /// Switches the computer with a part at `pos` off, or on, for a player near it.
    public static void togglePower(final ServerPlayer player, final BlockPos pos) {
        final ServerLevel level = player.level();
        if (level.isLoaded(pos)) {
            final BlockPos main = main(level, pos);
            if (level.getBlockEntity(main) instanceof final PoweredComputer computer && near(player, main, REACH)
                    && !(computer instanceof final DialingComputerBlockEntity dialer && !dialer.mayUse(player))) {
                computer.setOn(!computer.power().on());
            }
        }
    }

    /// The computer's tick: its own work, then the turns at it, ended for players gone from it or from their chair,
    /// or all when it stops running.
    public static void tick(final ServerLevel level, final BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof final DialingComputerBlockEntity computer)) {
            return;
        }
        // The computer ticks first, so changed covers this tick before the turns are checked.
        final boolean changed = computer.tick(level);
        final GlobalPos at = GlobalPos.of(level.dimension(), pos);
        // A copy, because end removes entries from TURNS while this loop runs.
        for (final Map.Entry<UUID, Turn> entry : List.copyOf(TURNS.entrySet())) {
            if (entry.getValue().computer().equals(at)) {
                final ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
                // A player gone from the server also ends the turn; end then just removes it.
                if (player == null || !computer.running() || !stillAt(player, entry.getValue())) {
                    end(entry.getKey(), player, entry.getValue(), computer);
                } else if (changed) {
                    // Ticks that change nothing send nothing.
                    shown(player, DialerRef.of(pos), computer);
                }
            }
        }
    }

    /// Ends the turns of players who left the server or whose computer is gone.
    public static void sweep(final MinecraftServer server) {
        for (final Map.Entry<UUID, Turn> entry : List.copyOf(TURNS.entrySet())) {
            final GlobalPos at = entry.getValue().computer();
            final ServerLevel level = server.getLevel(at.dimension());
            final ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // This catches turns that tick cannot end: those whose block is unloaded or gone, or
            // whose dimension no longer exists. Loaded is checked before the block entity is read.
            if (player == null || level == null || !level.isLoaded(at.pos())
                    || !(level.getBlockEntity(at.pos()) instanceof final DialingComputerBlockEntity computer)) {
                end(entry.getKey(), player, entry.getValue(), null);
            } else if (!stillAt(player, entry.getValue())) {
                end(entry.getKey(), player, entry.getValue(), computer);
            }
        }
    }

    /// Ends the player's turn at once, as they leave the server.
    public static void leave(final ServerPlayer player) {
        // Removed without a status, since the player is leaving.
        TURNS.remove(player.getUUID());
    }

    /// Ends every turn at the computer whose main block is at `main`.
    public static void leaveAll(final ServerLevel level, final BlockPos main) {
        final GlobalPos at = GlobalPos.of(level.dimension(), main);
        for (final Map.Entry<UUID, Turn> entry : List.copyOf(TURNS.entrySet())) {
            if (entry.getValue().computer().equals(at)) {
                end(entry.getKey(), level.getServer().getPlayerList().getPlayer(entry.getKey()), entry.getValue(), null);
            }
        }
    }

    /// Where the main block of the computer whose turn the player has stands; empty when it isn't their turn, or
    /// they have got up from the chair they took it in.
    public static Optional<GlobalPos> session(final ServerPlayer player) {
        final Turn turn = TURNS.get(player.getUUID());
        // Getting up ends the turn here too, so a check between ticks sees it at once.
        if (turn != null && turn.chair() != null && !seated(player, turn.chair())) {
            end(player.getUUID(), player, turn, null);
            return Optional.empty();
        }
        return Optional.ofNullable(turn).map(Turn::computer);
    }

    /// Whether the player's turn at a computer is taken standing.
    public static boolean standing(final ServerPlayer player) {
        // session runs first and may end the turn; if it returns a value, the entry is still in
        // TURNS.
        return session(player).isPresent() && TURNS.get(player.getUUID()).chair() == null;
    }

    /// The main block of the computer with a part at `pos`; `pos` itself for any other block.
    static BlockPos main(final Level level, final BlockPos pos) {
        final BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof ComputerDeskBlock ? ComputerDeskBlock.main(pos, state) : pos;
    }

    /// Whether the player is within `reach` of the middle of the block.
    static boolean near(final ServerPlayer player, final BlockPos pos, final double reach) {
        // Squares are compared to avoid a root: a REACH of 6 means a squared distance of at most
        // 36.
        return player.position().distanceToSqr(Vec3.atCenterOf(pos)) <= reach * reach;
    }

    /// Switches the computer on if off, pays for running and, if it runs, gives the player their turn.
    private static void start(final ServerPlayer player, final ServerLevel level, final DialingComputerBlockEntity computer,
                              final @Nullable BlockPos chair) {
        final BlockPos main = computer.getBlockPos();
        // Distance is measured from the main block, not from the part that was used.
        if (!near(player, main, REACH)) {
            return;
        }
        if (!computer.mayUse(player)) {
            player.sendSystemMessage(Component.translatable("sgcraft.computer.owner_only"));
            return;
        }
        // Switching on comes before paying, so the computer stays on even when the payment fails.
        if (!computer.power().on()) {
            computer.setOn(true);
        }
        // Pays at once rather than waiting for the next once-a-second payment, so the screen can
        // open now.
        computer.power().pay(level, main);
        if (!computer.running()) {
            player.sendSystemMessage(Component.translatable("sgcraft.computer.no_power"));
            return;
        }
        // A turn the player held at another computer is replaced without that screen being told to
        // close.
        TURNS.put(player.getUUID(), new Turn(GlobalPos.of(level.dimension(), main), chair));
        shown(player, DialerRef.of(main), computer);
    }

    /// The office chair facing the computer whose main block is `main`, within [#CHAIR_DISTANCE] before it.
    private static @Nullable BlockPos chairBefore(final ServerLevel level, final BlockPos main) {
        final Direction facing = level.getBlockState(main).getValue(ComputerDeskBlock.FACING);
        for (int distance = 1; distance <= CHAIR_DISTANCE; distance++) {
            final BlockPos at = main.relative(facing, distance);
            final BlockState state = level.getBlockState(at);
            // Only a chair facing back at the computer counts, and the nearer one wins.
            if (state.getBlock() instanceof OfficeChairBlock && state.getValue(OfficeChairBlock.FACING) == facing.getOpposite()) {
                return at;
            }
        }
        return null;
    }

    /// Seats the player in the office chair at `chair` if they can reach it; whether they sit in it.
    private static boolean seat(final ServerPlayer player, final ServerLevel level, final BlockPos chair) {
        final BlockState state = level.getBlockState(chair);
        // Already sitting in this chair counts as seated without sitting again.
        return seated(player, chair) || state.getBlock() instanceof OfficeChairBlock && near(player, chair, CHAIR_REACH)
                && SeatEntity.sit(level, chair, state.getValue(OfficeChairBlock.FACING), player);
    }

    private static boolean seated(final ServerPlayer player, final BlockPos chair) {
        return player.getVehicle() instanceof final SeatEntity seat && seat.chair().equals(chair);
    }

    private static boolean stillAt(final ServerPlayer player, final Turn turn) {
        // The dimension is compared first, since a position alone means nothing across dimensions.
        return player.level().dimension().equals(turn.computer().dimension())
                && (turn.chair() == null ? near(player, turn.computer().pos(), REACH) : seated(player, turn.chair()));
    }

    private static boolean placed(final DialingComputerBlockEntity computer) {
        // False for a computer not held in a server level, or one no longer at its block, as
        // aboard a ship.
        return computer.getLevel() instanceof final ServerLevel level
                && level.getBlockEntity(computer.getBlockPos()) == computer;
    }

    /// Ends the turn, telling the player, if still here, that the screen closed.
    private static void end(final UUID id, final @Nullable ServerPlayer player, final Turn turn,
                            final @Nullable DialingComputerBlockEntity computer) {
        // Removes only this same turn, so a newer turn by the player survives. The close is sent
        // once, only when the removal happened.
        if (TURNS.remove(id, turn) && player != null) {
            // With no computer, the closing status carries defaults.
            Platform.get().sendToPlayer(player, status(DialerRef.of(turn.computer().pos()), false, computer));
        }
    }

    /// Shows what the computer's screen shows to the acting player and to the others at it.
    private static void shown(final ServerPlayer player, final DialerRef ref, final DialingComputerBlockEntity computer) {
        Platform.get().sendToPlayer(player, status(ref, true, computer));
        // Only a placed computer has others at it; aboard, only the acting player is told.
        if (placed(computer)) {
            final GlobalPos at = GlobalPos.of(computer.getLevel().dimension(), computer.getBlockPos());
            TURNS.forEach((id, turn) -> {
                // Skips the acting player, who was just sent one, and turns at other computers.
                final ServerPlayer other = id.equals(player.getUUID()) || !turn.computer().equals(at) ? null
                        : computer.getLevel().getServer().getPlayerList().getPlayer(id);
                if (other != null) {
                    // Others get a reference to the placed block, whatever reference the acting
                    // player used.
                    Platform.get().sendToPlayer(other, status(DialerRef.of(at.pos()), true, computer));
                }
            });
        }
    }

    private static ComputerPayloads.Status status(final DialerRef ref, final boolean open,
                                                  final @Nullable DialingComputerBlockEntity computer) {
        // For a computer that is gone: GATE mode, no gate, alarm on and silent, empty history.
        return computer == null ? new ComputerPayloads.Status(ref, open, ComputerDialMode.GATE, false, false, false, List.of())
                : new ComputerPayloads.Status(ref, open, computer.mode(), computer.gate().isPresent(), computer.alarmOff(),
                                              computer.alarming(), computer.history());
    }
}

package com.valsalor.sgcraft.mod.obelisk;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/// Linking Asgard obelisks in pairs and beaming players between them.
public final class Obelisks {

    /// How far, in blocks, a traveller may stand from an obelisk's landing spot and still be beamed.
    static final double BEAM_REACH = 1.5;

    /// The obelisk each player chose first, waiting for the second of a pair.
    private static final Map<UUID, GlobalPos> CHOSEN = new ConcurrentHashMap<>();

    private Obelisks() {
    }

    /// Links obelisks for a player, one at a time: the first call chooses an obelisk, the next links it with
    /// another of its kind, both ways, unlinking their partners before. An obelisk of another kind doesn't link
    /// and leaves the first chosen; choosing the same obelisk again drops the choice.
    public static void link(final ServerPlayer player, final AsgardObeliskBlockEntity obelisk) {
        // Checked before the stored choice is touched, so a refused player keeps whatever obelisk
        // they chose first. A block entity with no level gets the same refusal.
        if (!obelisk.mayConfigure(player) || obelisk.getLevel() == null) {
            player.sendSystemMessage(Component.literal("This obelisk belongs to " + obelisk.ownerName()));
            return;
        }
        final GlobalPos here = GlobalPos.of(obelisk.getLevel().dimension(), obelisk.getBlockPos());
        final GlobalPos first = CHOSEN.get(player.getUUID());
        // The first choice is looked up again on every call. If no obelisk stands there any more,
        // or its world isn't loaded, this obelisk becomes the first choice instead.
        final Optional<AsgardObeliskBlockEntity> other = first == null ? Optional.empty() : at(player, first);
        if (first == null || other.isEmpty()) {
            CHOSEN.put(player.getUUID(), here);
            player.sendSystemMessage(Component.literal("Now choose the obelisk to link this one with"));
        } else if (first.equals(here)) {
            CHOSEN.remove(player.getUUID());
            player.sendSystemMessage(Component.literal("No obelisk is chosen any more"));
        } else if (!other.get().kind().equals(obelisk.kind())) {
            player.sendSystemMessage(Component.literal("Obelisks of two kinds don't link"));
        } else {
            CHOSEN.remove(player.getUUID());
            // Must run before either setLink, because it follows each obelisk's old link. Run
            // afterwards, it would read the new links and clear the pair just made.
            unlinkPartner(player, other.get());
            unlinkPartner(player, obelisk);
            other.get().setLink(here);
            obelisk.setLink(first);
            player.sendSystemMessage(Component.literal("The obelisks are linked"));
        }
    }

    /// Beams the player, standing in front of the obelisk, to the obelisk it is linked to.
    public static void transport(final ServerPlayer player, final AsgardObeliskBlockEntity obelisk) {
        // Refusals come in this order: no link, then standing in the wrong place, then a missing
        // partner. The traveller must share the obelisk's level and stand within BEAM_REACH of the
        // bottom centre of its front block.
        if (obelisk.link().isEmpty()) {
            player.sendSystemMessage(Component.literal("This obelisk isn't linked"));
        } else if (player.level() != obelisk.getLevel()
                || player.position().distanceTo(Vec3.atBottomCenterOf(obelisk.front())) > BEAM_REACH) {
            player.sendSystemMessage(Component.literal("Stand in front of the obelisk to be beamed"));
        } else if (at(player, obelisk.link().get()).isEmpty()) {
            player.sendSystemMessage(Component.literal("The linked obelisk is gone"));
        } else {
            obelisk.beam(player);
        }
    }

    /**
     * Empty when the dimension isn't loaded on the server or the block there isn't an obelisk.
     * Callers treat both as the obelisk being gone.
     */
    private static Optional<AsgardObeliskBlockEntity> at(final ServerPlayer player, final GlobalPos pos) {
        final ServerLevel level = player.getServer().getLevel(pos.dimension());
        return level != null && level.getBlockEntity(pos.pos()) instanceof final AsgardObeliskBlockEntity obelisk
                ? Optional.of(obelisk) : Optional.empty();
    }

    /**
     * Clears the old partner's link only while it still points back at this obelisk's position. A
     * partner already linked elsewhere keeps its link.
     */
    private static void unlinkPartner(final ServerPlayer player, final AsgardObeliskBlockEntity obelisk) {
        obelisk.link().flatMap(partner -> at(player, partner)).ifPresent(partner -> {
            if (partner.link().map(GlobalPos::pos).equals(Optional.of(obelisk.getBlockPos()))) {
                partner.setLink(null);
            }
        });
    }
}

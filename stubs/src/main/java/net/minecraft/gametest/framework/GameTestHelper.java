// Stand-in for Minecraft's GameTestHelper (not the real game): only the members the project calls.
package net.minecraft.gametest.framework;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * What a game test is handed: its world, its place there (relative positions count from {@code origin}), mock players
 * and mobs, and checks. Passing a test, waiting and running later are the test runner's, which isn't here: what is
 * scheduled never runs.
 */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;

    public GameTestHelper(final ServerLevel level, final BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() {
        return this.level;
    }

    public BlockPos absolutePos(final BlockPos relative) {
        // This is a plain offset; Minecraft's also turns the position by the test's rotation.
        return this.origin.offset(relative.getX(), relative.getY(), relative.getZ());
    }

    public Vec3 relativeVec(final Vec3 absolute) {
        // This is unturned as well, unlike Minecraft's.
        return absolute.subtract(new Vec3(this.origin.getX(), this.origin.getY(), this.origin.getZ()));
    }

    /** A mob of the type, added to the world at the bottom centre of the relative block. */
    public <E extends Mob> E spawnWithNoFreeWill(final EntityType<E> type, final BlockPos relative) {
        return this.spawnWithNoFreeWill(type, Vec3.atBottomCenterOf(relative));
    }

    /** A mob of the type, added to the world at the relative place. */
    public <E extends Mob> E spawnWithNoFreeWill(final EntityType<E> type, final Vec3 relative) {
        final E mob = type.create(this.level, EntitySpawnReason.COMMAND);
        if (mob == null) {
            throw this.assertionException(Component.literal("Can't make a " + type));
        }
        final Vec3 at = relative.add(this.origin.getX(), this.origin.getY(), this.origin.getZ());
        mob.setPos(at.x, at.y, at.z);
        // The mob keeps its AI here; Minecraft's version also removes its free will so it stands
        // still.
        this.level.addFreshEntity(mob);
        return mob;
    }

    /** A player in the game mode who is neither on the server nor in the world. */
    public Player makeMockPlayer(final GameType gameType) {
        return new Player(this.level, new GameProfile(UUID.randomUUID(), "test-mock-player")) {
            @Override
            public boolean isCreative() {
                return gameType == GameType.CREATIVE;
            }
        };
    }

    /** A server player in the game mode, not connected, neither on the server's list nor in the world. */
    public ServerPlayer makeMockServerPlayer(final GameType gameType) {
        final ServerPlayer player = new ServerPlayer(this.level.getServer(), this.level,
                new GameProfile(UUID.randomUUID(), "test-mock-player"));
        player.setGameMode(gameType);
        return player;
    }

    /** A connected server player in creative mode, on the server and in the world at the test's origin. */
    public ServerPlayer makeMockServerPlayerInLevel() {
        final ServerPlayer player = this.makeMockServerPlayer(GameType.CREATIVE);
        player.connection = new ServerGamePacketListenerImpl(player);
        final Vec3 at = Vec3.atBottomCenterOf(this.origin);
        player.setPos(at.x, at.y, at.z);
        this.level.getServer().getPlayerList().placeNewPlayer(player);
        return player;
    }

    public void assertTrue(final boolean condition, final String message) {
        if (!condition) {
            throw this.assertionException(Component.literal(message));
        }
    }

    public void assertFalse(final boolean condition, final String message) {
        this.assertTrue(!condition, message);
    }

    public GameTestAssertException assertionException(final Component message) {
        return new GameTestAssertException(message);
    }

    public void fail(final String message) {
        throw this.assertionException(Component.literal(message));
    }

    /** Passes the test, once the runner sees it. */
    public void succeed() {
    }

    /** Passes the test on the first tick the check doesn't throw. */
    public void succeedWhen(final Runnable check) {
    }

    public void runAfterDelay(final long ticks, final Runnable action) {
    }

    public void onEachTick(final Runnable action) {
    }

    public GameTestSequence startSequence() {
        return new GameTestSequence();
    }
}

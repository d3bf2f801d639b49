// Stand-in for Minecraft's Level (not the real game): only the members the project calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import java.util.function.Predicate;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A world; it simulates nothing here. */
public abstract class Level implements BlockGetter, LevelAccessor {

    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final RandomSource random = RandomSource.create(0L);
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    protected Level(final ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    /** The state placed at {@code pos}; air where nothing was. */
    public BlockState getBlockState(final BlockPos pos) {
        return this.blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** The block entity at {@code pos}, or null. */
    public @Nullable BlockEntity getBlockEntity(final BlockPos pos) {
        return this.blockEntities.get(pos);
    }

    /** Set by the loader while an item is used on a block: the blocks set meanwhile run their onPlace after the use. */
    public boolean captureBlockSnapshots;
    public final ArrayList<BlockSnapshot> capturedBlockSnapshots = new ArrayList<>();

    /**
     * Places {@code state} at {@code pos}; no neighbour or client is told here. A block entity whose block goes is
     * removed (after its pre-removal side effects), and a block that keeps one gets a new one. On the server the
     * replaced block, when another, runs its removal hook, and the new state its onPlace (held back while block
     * snapshots are captured). Returns whether anything changed.
     */
    public boolean setBlock(final BlockPos pos, final BlockState state, final int flags) {
        // This stub has no build-height check and stores any y. Minecraft returns false for a y
        // outside getMinY to getMaxY.
        final BlockPos at = pos.immutable();
        final BlockState old = this.getBlockState(at);
        if (old.equals(state)) {
            return false;
        }
        if (this.captureBlockSnapshots) {
            this.capturedBlockSnapshots.add(BlockSnapshot.create(this.dimension, this, at, flags));
        }
        final BlockEntity existing = this.blockEntities.get(at);
        if (existing != null && !state.is(old.getBlock())) {
            existing.preRemoveSideEffects(at, old);
            existing.setRemoved();
            this.blockEntities.remove(at);
        }
        if (state.is(Blocks.AIR)) {
            this.blocks.remove(at);
        } else {
            this.blocks.put(at, state);
        }
        final boolean movedByPiston = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!state.is(old.getBlock()) && this instanceof ServerLevel server) {
            old.affectNeighborsAfterRemoval(server, at, movedByPiston);
        }
        final BlockEntity kept = this.blockEntities.get(at);
        if (kept != null) {
            kept.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock block) {
            final BlockEntity made = block.newBlockEntity(at, state);
            if (made != null) {
                made.setLevel(this);
                this.blockEntities.put(at, made);
            }
        }
        if (!this.isClientSide() && !this.captureBlockSnapshots) {
            state.onPlace(this, at, old, movedByPiston);
        }
        return true;
    }

    /** The fluid standing at {@code pos}, from the block there. */
    public FluidState getFluidState(final BlockPos pos) {
        return this.getBlockState(pos).getFluidState();
    }

    /** The lowest y a block can be at: -64 in the Overworld, 0 in other worlds. */
    public int getMinY() {
        return this.dimension.equals(OVERWORLD) ? -64 : 0;
    }

    /** The highest y a block can be at: 319 in the Overworld, 255 in other worlds. */
    public int getMaxY() {
        return this.dimension.equals(OVERWORLD) ? 319 : 255;
    }

    /** The y just above the column's top block; here every heightmap type counts every block but air. */
    public int getHeight(final Heightmap.Types type, final int x, final int z) {
        for (int y = this.getMaxY(); y >= this.getMinY(); y--) {
            if (!this.getBlockState(new BlockPos(x, y, z)).is(Blocks.AIR)) {
                return y + 1;
            }
        }
        return this.getMinY();
    }

    /** The world's own random numbers, the same from run to run here. */
    public RandomSource getRandom() {
        return this.random;
    }

    public abstract boolean isClientSide();

    /** The server running this world; null on the client. */
    public abstract @Nullable MinecraftServer getServer();

    private static ResourceKey<Level> key(final String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", path));
    }

    /** The entities added to the world, in the order they came. */
    private final List<Entity> entities = new ArrayList<>();
    private final DamageSources damageSources = new DamageSources();

    /** Adds the entity to the world; whether it went in. */
    public boolean addFreshEntity(final Entity entity) {
        return !this.entities.contains(entity) && this.entities.add(entity);
    }

    /** The world's entities of the class, not removed, whose boxes meet {@code area}. */
    public <T extends Entity> List<T> getEntitiesOfClass(final Class<T> type, final AABB area) {
        final List<T> found = new ArrayList<>();
        for (final Entity entity : this.entities) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(area)) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** The ticks the world has run; time doesn't pass here. */
    public long getGameTime() {
        return 0L;
    }

    /** Puts air where the block was; whether anything changed. */
    public boolean removeBlock(final BlockPos pos, final boolean isMoving) {
        // Always air in this stub. Minecraft puts back the block of the fluid that stood there, so
        // a waterlogged block turns to water.
        return this.setBlock(pos, Blocks.AIR.defaultBlockState(), 3 | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public DamageSources damageSources() {
        return this.damageSources;
    }

    private final LevelLightEngine lightEngine = new LevelLightEngine();

    /** Whether the block's chunk is loaded: every block is, here. */
    public boolean isLoaded(final BlockPos pos) {
        return true;
    }

    public LevelLightEngine getLightEngine() {
        return this.lightEngine;
    }

    public int getMinSectionY() {
        return SectionPos.blockToSectionCoord(this.getMinY());
    }

    public int getMaxSectionY() {
        return SectionPos.blockToSectionCoord(this.getMaxY());
    }

    /** How many blocks high the world is. */
    public int getHeight() {
        return this.getMaxY() - this.getMinY() + 1;
    }

    /** What kind of world it is: the sky lights the Overworld only. */
    public DimensionType dimensionType() {
        return new DimensionType(this.dimension.equals(OVERWORLD));
    }

    /** Tells the clients watching the block it changed; there are none here. */
    public void sendBlockUpdated(final BlockPos pos, final BlockState oldState, final BlockState newState, final int flags) {
    }

    /** Breaks the block, dropping it when {@code drop}; drops go nowhere here. Whether there was one. */
    public boolean destroyBlock(final BlockPos pos, final boolean drop) {
        // Air here as well. Minecraft leaves the fluid's block, shows break particles and drops
        // the loot.
        return !this.getBlockState(pos).isAir() && this.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Sets off an explosion; here it harms nothing. */
    public void explode(final @Nullable Entity source, final double x, final double y, final double z, final float radius,
                        final boolean fire, final ExplosionInteraction interaction) {
    }

    /** A blast without fire; nothing is blown up here. */
    public void explode(final @Nullable Entity source, final double x, final double y, final double z, final float radius,
                        final ExplosionInteraction interaction) {
        this.explode(source, x, y, z, radius, false, interaction);
    }

    /** Plays a sound at the block for the players near it, {@code except} one; there are none to hear it here. */
    public void playSound(final @Nullable Entity except, final BlockPos pos, final SoundEvent sound, final SoundSource source,
                          final float volume, final float pitch) {
    }

    /** What an explosion breaks. */
    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }

    /** The world's entities of the class, not removed, whose boxes meet {@code area}, that pass the filter. */
    public <T extends Entity> List<T> getEntitiesOfClass(final Class<T> type, final AABB area, final Predicate<? super T> filter) {
        return this.getEntitiesOfClass(type, area).stream().filter(filter).toList();
    }

    /** The world's entities but {@code except}, not removed, whose boxes meet {@code area}, that pass the filter. */
    public List<Entity> getEntities(final @Nullable Entity except, final AABB area, final Predicate<? super Entity> filter) {
        return this.getEntitiesOfClass(Entity.class, area, entity -> entity != except && filter.test(entity));
    }

    /** The entity in the world with the number, not removed; null when there is none. */
    public @Nullable Entity getEntity(final int id) {
        for (final Entity entity : this.entities) {
            if (entity.getId() == id && !entity.isRemoved()) {
                return entity;
            }
        }
        return null;
    }

    /** The shapes of the blocks the box meets that stop motion, each a whole block here. */
    public Iterable<VoxelShape> getBlockCollisions(final @Nullable Entity entity, final AABB box) {
        final List<VoxelShape> shapes = new ArrayList<>();
        for (final BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                                                         BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (this.getBlockState(pos).blocksMotion() && new AABB(pos).intersects(box)) {
                shapes.add(Shapes.create(new AABB(pos)));
            }
        }
        return shapes;
    }

    public boolean noBlockCollision(final @Nullable Entity entity, final AABB box) {
        return !this.getBlockCollisions(entity, box).iterator().hasNext();
    }

    /** What the block at {@code pos} offers of the capability through the context, as its registered provider says. */
    public <T, C> @Nullable T getCapability(final net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability,
                                            final BlockPos pos, final @Nullable C context) {
        return capability.getCapability(this, pos, context);
    }

    /** Places the state with every update flag. */
    public boolean setBlockAndUpdate(final BlockPos pos, final BlockState state) {
        return this.setBlock(pos, state, 3);
    }

    /** The light of the kind at the block, from 0 to 15. */
    public int getBrightness(final LightLayer layer, final BlockPos pos) {
        return this.getLightEngine().getLayerListener(layer).getLightValue(pos);
    }

    /** The boxes of the entities but {@code entity} that the box meets and that it collides with as with a block. */
    public List<VoxelShape> getEntityCollisions(final @Nullable Entity entity, final AABB box) {
        return this.getEntities(entity, box, other -> other.canBeCollidedWith(entity)).stream()
                .map(other -> Shapes.create(other.getBoundingBox())).toList();
    }

    /** The biome at the quarter position (block coordinates divided by 4). */
    public Holder<Biome> getNoiseBiome(final int x, final int y, final int z) {
        final BlockPos section = SectionPos.of(new BlockPos(x << 2, y << 2, z << 2)).origin();
        return new LevelChunkSection(this, section).getNoiseBiome(x & 3, y & 3, z & 3);
    }
}

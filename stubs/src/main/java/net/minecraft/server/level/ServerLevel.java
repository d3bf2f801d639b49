// Stand-in for Minecraft's ServerLevel (not the real game): only the members the project calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import org.jspecify.annotations.Nullable;

/** A world run by the server. */
public class ServerLevel extends Level implements WorldGenLevel {

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final StructureTemplateManager structureTemplates = new StructureTemplateManager();
    private final PoiManager poiManager = new PoiManager(this);

    public ServerLevel(final MinecraftServer server, final ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    @Override
    public MinecraftServer getServer() {
        return this.server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    /** The saved data kept with this world. */
    public DimensionDataStorage getDataStorage() {
        return this.dataStorage;
    }

    public ServerChunkCache getChunkSource() {
        return this.chunkSource;
    }

    /** The chunk holding the position, loaded now if it wasn't. */
    public LevelChunk getChunkAt(final BlockPos pos) {
        final ChunkPos chunk = ChunkPos.containing(pos);
        return this.chunkSource.getChunk(chunk.x(), chunk.z());
    }

    public StructureTemplateManager getStructureTemplateManager() {
        return this.structureTemplates;
    }

    public PoiManager getPoiManager() {
        return this.poiManager;
    }

    public RegistryAccess registryAccess() {
        return this.server.registryAccess();
    }

    /** The entity with the id in this world, not removed; null when there is none. */
    public @Nullable Entity getEntity(final UUID id) {
        for (final Entity entity : this.getEntitiesOfClass(Entity.class, new AABB(-Double.MAX_VALUE, -Double.MAX_VALUE,
                -Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE))) {
            if (entity.getUUID().equals(id)) {
                return entity;
            }
        }
        return null;
    }

    /** The players in this world: those of its entities that are players, not removed. */
    public java.util.List<ServerPlayer> players() {
        return this.getEntitiesOfClass(ServerPlayer.class, new AABB(-3.0E7, -3.0E7, -3.0E7, 3.0E7, 3.0E7, 3.0E7));
    }

    /** The End's dragon fight; no world here has one. */
    public net.minecraft.world.level.dimension.end.@Nullable EndDragonFight getDragonFight() {
        // Null even for the End here, unlike Minecraft, whose End keeps its fight.
        return null;
    }

    /** The chunk holding the position, loaded now if it wasn't. */
    public LevelChunk getChunk(final BlockPos pos) {
        return this.getChunkAt(pos);
    }

    /** The chunks kept loaded by command, packed as {@code x, z}. */
    private final java.util.Set<ChunkPos> forcedChunks = new java.util.HashSet<>();

    /** Keeps the chunk loaded, or lets it go; whether that changed anything. */
    public boolean setChunkForced(final int x, final int z, final boolean forced) {
        final ChunkPos pos = new ChunkPos(x, z);
        if (forced) {
            // No ticket is added here, so removeTicketWithRadius can still unload a forced chunk;
            // Minecraft keeps it loaded.
            this.getChunkSource().getChunk(x, z);
            return this.forcedChunks.add(pos);
        }
        return this.forcedChunks.remove(pos);
    }

    /** Whether entities at the position run: here, whether its chunk is loaded. */
    public boolean isPositionEntityTicking(final BlockPos pos) {
        final ChunkPos chunk = ChunkPos.containing(pos);
        return this.getChunkSource().getChunkNow(chunk.x(), chunk.z()) != null;
    }

    /** The chunk, loaded now if it wasn't. */
    public LevelChunk getChunk(final int x, final int z) {
        return this.chunkSource.getChunk(x, z);
    }

    /** Whether the chunk's entities are loaded and run: here, whether it is loaded. */
    public boolean areEntitiesActuallyLoadedAndTicking(final ChunkPos pos) {
        return this.chunkSource.hasChunk(pos.x(), pos.z());
    }

    /** The server's recipes. */
    public RecipeAccess recipeAccess() {
        // A new one on each call here; Minecraft returns the server's one recipe manager.
        return new RecipeAccess();
    }
}

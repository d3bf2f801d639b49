package com.valsalor.sgcraft.mod.worldgen;

import com.valsalor.sgcraft.mod.SGConfig;
import com.valsalor.sgcraft.mod.SGCraft;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.feature.Feature;

/// Naquadah ore: its feature, the settings in force, and the pass that gives ore to chunks generated before the
/// mod. A chunk generated with the mod is marked in [OreChunks] when it first loads; an old chunk, unmarked, waits
/// for the next server tick, gets its ore there and is marked after it.
public final class NaquadahOre {

    /// The ore's feature as the mod's data sets it up; its kind is registered under the same id.
    public static final ResourceKey<Feature<?>> FEATURE = ResourceKey.create(Registries.FEATURE, SGCraft.id("naquadah_ore"));

    /// At most this many old chunks get their ore in one tick, so loading an old world doesn't stall the server.
    private static final int CHUNKS_PER_TICK = 16;

    /**
     * Volatile, since use runs outside the lock; a reader sees the latest settings without taking
     * it.
     */
    private static volatile NaquadahOreSettings settings = NaquadahOreSettings.DEFAULTS;
    /// Old chunks waiting for ore, by world, in the order they loaded.
    private static final Map<ResourceKey<Level>, Set<ChunkPos>> PENDING = new HashMap<>();

    private NaquadahOre() {
    }

    /// Registers the feature's kind.
    public static void register(final BiConsumer<Identifier, MapCodec<? extends Feature<?>>> registry) {
        registry.accept(FEATURE.identifier(), NaquadahOreFeature.CODEC);
    }

    /// The settings ore generates with.
    public static NaquadahOreSettings settings() {
        return settings;
    }

    /// Puts settings in force; chunks generated from now on, and old chunks not yet given ore, use them.
    public static void use(final NaquadahOreSettings settings) {
        NaquadahOre.settings = settings;
    }

    /// Before the worlds load: reads the settings, and forgets the chunks a server before left waiting.
    public static synchronized void prepare(final MinecraftServer server) {
        // Read before any world loads, so the first chunk loads already judge by these settings.
        use(SGConfig.load().worldgen().naquadahOre());
        // The map is static and outlives a server; chunks left from another one would be given ore
        // in the wrong world.
        PENDING.clear();
    }

    /// A chunk has loaded: one just generated is marked, having had its ore; an old one not yet marked waits for
    /// the next tick when old chunks get ore in this world.
    public static synchronized void onChunkLoad(final ServerLevel level, final LevelChunk chunk, final boolean newChunk) {
        final ChunkPos pos = chunk.getPos();
        final OreChunks marks = OreChunks.of(level);
        // A marked chunk has its ore, so loading it again never adds more.
        if (marks.marked(pos)) {
            return;
        }
        if (newChunk) {
            marks.mark(pos);
        } else if (givesOldChunksOre(level)) {
            // The set keeps load order and takes a chunk only once if it loads twice before a
            // tick. Like the rest of the map, it is used only inside this class's synchronized
            // methods.
            PENDING.computeIfAbsent(level.dimension(), world -> new LinkedHashSet<>()).add(pos);
        }
    }

    /// Whether the chunk waits for its ore.
    public static synchronized boolean pending(final ServerLevel level, final ChunkPos chunk) {
        return PENDING.getOrDefault(level.dimension(), Set.of()).contains(chunk);
    }

    /// Gives waiting chunks their ore, a few a tick. A chunk unloaded meanwhile is let go; it waits again when it
    /// loads next.
    public static synchronized void tick(final MinecraftServer server) {
        // Only chunks actually given ore use up the budget; chunks let go cost nothing.
        int budget = CHUNKS_PER_TICK;
        final Iterator<Map.Entry<ResourceKey<Level>, Set<ChunkPos>>> worlds = PENDING.entrySet().iterator();
        while (worlds.hasNext() && budget > 0) {
            final Map.Entry<ResourceKey<Level>, Set<ChunkPos>> world = worlds.next();
            // Null when the world is gone; its chunks are just dropped.
            final ServerLevel level = server.getLevel(world.getKey());
            final Iterator<ChunkPos> chunks = world.getValue().iterator();
            while (chunks.hasNext() && budget > 0) {
                final ChunkPos pos = chunks.next();
                // Taken off before the check, so a chunk let go leaves the queue; being unmarked,
                // it is queued again when it next loads.
                chunks.remove();
                // getChunkNow never loads a chunk, so an unloaded one is let go rather than pulled
                // back in.
                if (level != null && givesOldChunksOre(level) && level.getChunkSource().getChunkNow(pos.x(), pos.z()) != null) {
                    addOre(level, pos);
                    budget--;
                }
            }
            // A world whose chunks are all handled is removed; one cut short by the budget stays
            // for the next tick.
            if (world.getValue().isEmpty()) {
                worlds.remove();
            }
        }
    }

    /// `ore chunk <x> <z> (unmark|generate)`, for `/sgcraft`: takes a chunk's mark away, or gives the chunk ore
    /// now and marks it. The chunk is the one holding block (x, z) of the source's world.
    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.literal("ore").then(Commands.literal("chunk")
                .then(Commands.argument("x", IntegerArgumentType.integer())
                        .then(Commands.argument("z", IntegerArgumentType.integer())
                                .then(Commands.literal("unmark").executes(NaquadahOre::unmarkCommand))
                                .then(Commands.literal("generate").executes(NaquadahOre::generateCommand)))));
    }

    private static int unmarkCommand(final CommandContext<CommandSourceStack> context) {
        final ServerLevel level = context.getSource().getLevel();
        final ChunkPos chunk = commandChunk(context);
        // Unmarking alone adds nothing; the chunk is queued only when it next loads and old chunks
        // get ore in this world.
        OreChunks.of(level).unmark(chunk);
        context.getSource().sendSuccess(() -> Component.literal("Chunk " + chunk.x() + ", " + chunk.z()
                + " is unmarked and gets naquadah ore when it next loads"), true);
        return 1;
    }

    private static int generateCommand(final CommandContext<CommandSourceStack> context) {
        final ServerLevel level = context.getSource().getLevel();
        final ChunkPos chunk = commandChunk(context);
        // The command never loads a chunk itself.
        if (level.getChunkSource().getChunkNow(chunk.x(), chunk.z()) == null) {
            context.getSource().sendFailure(Component.literal("Chunk " + chunk.x() + ", " + chunk.z() + " isn't loaded"));
            return 0;
        }
        // A marked chunk gets ore again, whatever the settings say about old chunks.
        final Optional<Integer> placed = addOre(level, chunk);
        if (placed.isEmpty()) {
            context.getSource().sendFailure(Component.literal("There is no naquadah ore feature; is the mod's data missing?"));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("Chunk " + chunk.x() + ", " + chunk.z() + " got "
                + placed.get() + " naquadah ore"), true);
        return 1;
    }

    private static ChunkPos commandChunk(final CommandContext<CommandSourceStack> context) {
        // Height plays no part. Block x = 31 is in chunk 1, x = -1 in chunk -1.
        return ChunkPos.containing(new BlockPos(IntegerArgumentType.getInteger(context, "x"), 0,
                                                IntegerArgumentType.getInteger(context, "z")));
    }

    private static boolean givesOldChunksOre(final ServerLevel level) {
        // Read once, so both checks see the same settings.
        final NaquadahOreSettings now = settings;
        return now.addOresToExistingWorlds() && now.generatesIn(level.dimension());
    }

    /// Gives the chunk ore with the settings in force and marks it; how many blocks became ore, or nothing (and no
    /// mark) when the world has no ore feature.
    private static Optional<Integer> addOre(final ServerLevel level, final ChunkPos chunk) {
        // Missing from the data, or of another kind: nothing is placed and nothing marked, so the
        // chunk can be tried again.
        if (!(level.registryAccess().lookupOrThrow(Registries.FEATURE).getValue(FEATURE) instanceof final NaquadahOreFeature feature)) {
            SGCraft.LOGGER.warn("No naquadah ore feature {} in {}; the chunk {} gets none", FEATURE.identifier(),
                                level.dimension().identifier(), chunk);
            return Optional.empty();
        }
        final int placed = feature.generate(level, chunk, level.getRandom(), settings, level.getMinY(),
                                            level.getChunkSource().getGenerator().getSeaLevel());
        // Marked even when no block became ore, so the chunk is not tried again.
        OreChunks.of(level).mark(chunk);
        return Optional.of(placed);
    }
}

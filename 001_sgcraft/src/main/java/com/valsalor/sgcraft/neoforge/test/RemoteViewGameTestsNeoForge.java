package com.valsalor.sgcraft.neoforge.test;

import com.valsalor.sgcraft.api.Cause;
import com.valsalor.sgcraft.api.SGCraftApi;
import com.valsalor.sgcraft.api.SGCraftRegistries;
import com.valsalor.sgcraft.api.address.Address;
import com.valsalor.sgcraft.api.gate.Connection;
import com.valsalor.sgcraft.api.gate.DialMode;
import com.valsalor.sgcraft.api.gate.DialResult;
import com.valsalor.sgcraft.api.gate.GatePlacement;
import com.valsalor.sgcraft.api.gate.GateProperties;
import com.valsalor.sgcraft.api.gate.GateType;
import com.valsalor.sgcraft.api.gate.GateTypes;
import com.valsalor.sgcraft.api.gate.PlacementMode;
import com.valsalor.sgcraft.api.gate.PlacementResult;
import com.valsalor.sgcraft.api.gate.Stargate;
import com.valsalor.sgcraft.mod.SGCraft;
import com.valsalor.sgcraft.mod.block.entity.StargateBaseBlockEntity;
import com.valsalor.sgcraft.mod.gate.DialPhase;
import com.valsalor.sgcraft.mod.gate.GateFrame;
import com.valsalor.sgcraft.mod.view.RemoteViewConfig;
import com.valsalor.sgcraft.mod.view.RemoteViewPackets;
import com.valsalor.sgcraft.mod.view.RemoteViewSections;
import com.valsalor.sgcraft.mod.view.RemoteViewSource;
import com.valsalor.sgcraft.mod.view.RemoteViews;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jspecify.annotations.Nullable;

/**
 * Game tests for the remote view, each run at its own origin in a row along the overworld.
 */
public final class RemoteViewGameTestsNeoForge {

	/**
	 * Every test uses this one structure, but the tests place blocks at the absolute origins from
	 * origin(), not relative to the structure.
	 */
	private static final Identifier STRUCTURE = SGCraft.id("gate_test");

	/**
	 * How far apart the tests' origins sit along x.
	 */
	private static final int SPACING = 256;
	/**
	 * Every origin sits at this y, in the section spanning 160 to 175, so the probe, its floor and
	 * its gold block share one section vertically.
	 */
	private static final int HEIGHT = 168;
	/**
	 * Every origin lies in this row. The through-gate test's second gate is 128 east of its own
	 * origin, which is still short of the next origin 256 further on.
	 */
	private static final int ROW_Z = 1048;

	/**
	 * This same config is passed to every view and to inReach, so the expected set of sections
	 * matches the reach the view is given.
	 */
	private static final RemoteViewConfig REACH = RemoteViewConfig.DEFAULTS;

	/**
	 * This is the time limit for every test except the through-gate one, which gets the longer
	 * limit and the retries below.
	 */
	private static final int TICKS = 600;
	private static final String THROUGH_GATE = "remote_view_follows_through_gate";
	/**
	 * How far apart the two gates sit.
	 */
	private static final int GATE_APART = 128;
	/**
	 * The through-gate test waits for a dial, a wormhole and entity loading in two chunk areas, so
	 * it gets four times the usual limit.
	 */
	private static final int THROUGH_GATE_TICKS = 2400;

	private static final int THROUGH_GATE_ATTEMPTS = 3;

	/**
	 * Insertion order matters because origin() uses each name's index in this map. Adding a test
	 * at the end keeps the other tests' origins, but inserting one earlier shifts all later tests.
	 */
	private static final Map<String, BiConsumer<GameTestHelper, BlockPos>> TESTS = new LinkedHashMap<>();
	static {
		TESTS.put("remote_view_sections_round_trip", RemoteViewGameTestsNeoForge::roundTrip);
		TESTS.put("remote_view_sends_sections_around_source", RemoteViewGameTestsNeoForge::sendsAround);
		TESTS.put("remote_view_resends_changes", RemoteViewGameTestsNeoForge::resendsChanges);
		TESTS.put("remote_view_forgets_out_of_range", RemoteViewGameTestsNeoForge::forgetsOutOfRange);
		TESTS.put("remote_view_never_loads_chunks", RemoteViewGameTestsNeoForge::neverLoadsChunks);
		TESTS.put(THROUGH_GATE, RemoteViewGameTestsNeoForge::followsThroughGate);
		TESTS.put("remote_view_follows_to_other_world", RemoteViewGameTestsNeoForge::followsToOtherWorld);
		TESTS.put("remote_view_stops_when_source_removed", RemoteViewGameTestsNeoForge::stopsWhenRemoved);
		TESTS.put("remote_view_shows_open_universe_gate", RemoteViewGameTestsNeoForge::showsOpenUniverseGate);
		TESTS.put("remote_view_sends_rain_heights", RemoteViewGameTestsNeoForge::sendsRainHeights);
	}

	/**
	 * The class only holds static tests and helpers, so it is never instantiated.
	 */
	private RemoteViewGameTestsNeoForge() {
	}

	/**
	 * An armour stand standing in as a view source: it views from its eyes, with its lamp always on.
	 */
	private static final class Probe extends ArmorStand implements RemoteViewSource {

		/**
		 * The probe reuses the armour stand entity type, so it spawns and saves like a normal
		 * stand while also serving as a view source.
		 */
		Probe(Level level) {
			super(EntityTypes.ARMOR_STAND, level);
		}

		@Override
		public Vec3 viewPosition() {
			// Because the view is taken from the eye, which sits above the stand's feet, tests
			// locate the probe's section from viewPosition() or the eye rather than from the feet.
			return getEyePosition();
		}

		@Override
		public float viewYaw() {
			return getYRot();
		}

		@Override
		public float viewPitch() {
			return getXRot();
		}

		@Override
		public boolean viewLamp() {
			return true;
		}

	}

	/**
	 * This must be given the mod event bus. Test functions are registered through RegisterEvent,
	 * and the test instances that refer to them by the same ids are registered through
	 * RegisterGameTestsEvent.
	 */
	public static void register(IEventBus modBus) {
		modBus.addListener((RegisterEvent event) -> event.register(Registries.TEST_FUNCTION, helper -> {
			for (Map.Entry<String, BiConsumer<GameTestHelper, BlockPos>> test : TESTS.entrySet()) {
				// The origin is computed once here, at registration, and captured, so each run of
				// a test builds at the same place.
				BlockPos origin = origin(test.getKey());
				Consumer<GameTestHelper> function = h -> test.getValue().accept(h, origin);
				helper.register(SGCraft.id(test.getKey()), function);
			}
		}));

		modBus.addListener((RegisterGameTestsEvent event) -> {
			// All tests share one environment whose definition has no parts, so none sets up extra
			// world state.
			Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
				SGCraft.id("remote_view"),
				new TestEnvironmentDefinition.AllOf(List.of()));

			// Only the through-gate test uses the long TestData form, naming the overworld, the
			// longer limit and three attempts. All other tests use the short form with TICKS.
			TESTS.keySet().forEach(name -> event.registerTest(
					SGCraft.id(name),
					new FunctionGameTestInstance(
						ResourceKey.create(Registries.TEST_FUNCTION, SGCraft.id(name)),
						name.equals(THROUGH_GATE)
							? new TestData(environment, Level.OVERWORLD, STRUCTURE, THROUGH_GATE_TICKS, 0, true,
							Rotation.NONE, false, THROUGH_GATE_ATTEMPTS, 1, false, 0)
							: new TestData(environment, STRUCTURE, TICKS, 0, true))
			));

			// Force the through-gate test's two gate chunks once the server has started.
			NeoForge.EVENT_BUS.addListener((ServerStartedEvent started) -> {
				// This listener is added to the game bus only when RegisterGameTestsEvent fires.
				// It forces the same two chunks that followsThroughGate forces and later releases.
				ServerLevel level = started.getServer().overworld();
				BlockPos origin = origin(THROUGH_GATE);
				forceLoad(level, origin);
				forceLoad(level, origin.east(GATE_APART));
			});
		});
	}

	/**
	 * The origin is derived from the name's index in TESTS. For example,
	 * "remote_view_resends_changes" has index 2, giving (24 + 512, 168, 1048) = (536, 168, 1048).
	 * An unknown name has index -1 and lands at x -232. The key set is copied on each call, which
	 * is linear in the number of tests.
	 */
	private static BlockPos origin(String test) {
		int index = List.copyOf(TESTS.keySet()).indexOf(test);
		return new BlockPos(24 + index * SPACING, HEIGHT, ROW_Z);
	}

	/**
	 * Only the single chunk holding the position is forced. Block x 536 becomes chunk x 33 through
	 * the section-coordinate shift by 4.
	 */
	private static void forceLoad(ServerLevel level, BlockPos at) {
		level.setChunkForced(
			SectionPos.blockToSectionCoord(at.getX()),
			SectionPos.blockToSectionCoord(at.getZ()),
			true);
	}

	/**
	 * This clears the force flag set by forceLoad for the same chunk. Tests call it after their
	 * assertions pass.
	 */
	private static void release(ServerLevel level, BlockPos at) {
		level.setChunkForced(
			SectionPos.blockToSectionCoord(at.getX()),
			SectionPos.blockToSectionCoord(at.getZ()),
			false);
	}

	/**
	 * A stand with a stone floor under it, a gold block to find and glowstone to light it.
	 */
	private static Probe probeAt(GameTestHelper helper, BlockPos at) {
		// Builds a 5 by 5 stone floor one block below the stand, a gold block two blocks north of
		// it and glowstone just east of the gold. The stand is placed at the bottom centre of the
		// block with yaw 180, facing north toward the gold, and without gravity so it stays at
		// that height.
		ServerLevel level = helper.getLevel();
		for (int x = -2; x <= 2; x++) {
			for (int z = -2; z <= 2; z++) {
				level.setBlockAndUpdate(at.offset(x, -1, z), Blocks.STONE.defaultBlockState());
			}
		}
		level.setBlockAndUpdate(at.north(2), Blocks.GOLD_BLOCK.defaultBlockState());
		level.setBlockAndUpdate(at.north(2).east(), Blocks.GLOWSTONE.defaultBlockState());
		Probe probe = new Probe(level);
		probe.snapTo(Vec3.atBottomCenterOf(at), 180, 0);
		probe.setNoGravity(true);
		level.addFreshEntity(probe);
		return probe;
	}

	/**
	 * Filters captured packets by class, keeping their send order, which lets later scans treat
	 * later entries as newer.
	 */
	private static <T extends CustomPacketPayload> List<T> sent(List<CustomPacketPayload> packets, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (CustomPacketPayload packet : packets) {
			if (type.isInstance(packet)) {
				found.add(type.cast(packet));
			}
		}
		return found;
	}

	/**
	 * The data last sent for a section, or null if it never was.
	 */
	private static byte @Nullable [] lastSent(List<CustomPacketPayload> packets, long section) {
		// Later batches overwrite earlier matches, so the result is the newest copy of the
		// section. Positions are compared as packed section longs.
		byte[] data = null;
		for (RemoteViewPackets.Sections batch : sent(packets, RemoteViewPackets.Sections.class)) {
			for (RemoteViewPackets.Section sent : batch.sections()) {
				if (sent.pos() == section) {
					data = sent.data();
				}
			}
		}
		return data;
	}

	/**
	 * Whether a section lies within reach of the eye.
	 */
	private static boolean inReach(long section, Vec3 eye) {
		// Horizontally, this measures the distance from the eye to the nearest point of the
		// section's 16 by 16 column. Vertically, it checks for any overlap between the section's
		// 16-block slab and the eye's vertical radius.
		double minX = SectionPos.sectionToBlockCoord(SectionPos.x(section));
		double minY = SectionPos.sectionToBlockCoord(SectionPos.y(section));
		double minZ = SectionPos.sectionToBlockCoord(SectionPos.z(section));
		// dx is zero while the eye is within the section's x span. For example, an eye at x 540.5
		// against a section starting at 560 gives dx = 560 − 540.5 = 19.5.
		double dx = Math.max(0, Math.max(minX - eye.x, eye.x - (minX + 16)));
		double dz = Math.max(0, Math.max(minZ - eye.z, eye.z - (minZ + 16)));
		return eye.y + REACH.verticalRadius() >= minY && eye.y - REACH.verticalRadius() <= minY + 16
			&& dx * dx + dz * dz <= Math.pow(REACH.horizontalRadius(), 2);
	}

	/**
	 * Encoding a section and decoding it gives back its blocks, light and biome.
	 */
	private static void roundTrip(GameTestHelper helper, BlockPos origin) {
		// Encodes the probe's section directly and decodes it, comparing all 4096 block states,
		// both light layers and the biome at the section's corner with the live level.
		ServerLevel level = helper.getLevel();
		forceLoad(level, origin);
		// Only the floor, gold and glowstone are needed, so the stand is removed at once.
		probeAt(helper, origin).discard();
		level.setBlockAndUpdate(origin.above(), Blocks.WATER.defaultBlockState());
		level.setBlockAndUpdate(origin.above(2), Blocks.OAK_STAIRS.defaultBlockState());
		// Encoding happens 10 ticks after the blocks are placed, and the comparisons read the
		// level at that same moment.
		helper.runAfterDelay(10, () -> {
			LevelChunk chunk = level.getChunkAt(origin);
			int sectionY = SectionPos.blockToSectionCoord(origin.getY());
			byte[] data = RemoteViewSections.encode(chunk, sectionY, level.getLightEngine(), true);
			RemoteViewSections.Decoded decoded = RemoteViewSections.decode(data, level.registryAccess());
			SectionPos section = SectionPos.of(origin);
			// The & 15 masks turn world coordinates into the local 0 to 15 coordinates the decoded
			// section is indexed by, which also works for negative coordinates.
			for (BlockPos at : BlockPos.betweenClosed(section.origin(), section.origin().offset(15, 15, 15))) {
				BlockState expected = level.getBlockState(at);
				// An identity comparison is enough because block states are shared instances, one
				// per block and property combination.
				BlockState actual = decoded.blocks().getBlockState(at.getX() & 15, at.getY() & 15, at.getZ() & 15);
				helper.assertTrue(
					expected == actual,
					"Read back " + actual + " at " + at + ", not " + expected);
				int block = level.getBrightness(LightLayer.BLOCK, at);
				int sky = level.getBrightness(LightLayer.SKY, at);
				helper.assertTrue(
					(decoded.blockLight().get(at.getX() & 15, at.getY() & 15, at.getZ() & 15) == block),
					"Block light at " + at + " read back wrong");
				helper.assertTrue(
					(decoded.skyLight().get(at.getX() & 15, at.getY() & 15, at.getZ() & 15) == sky),
					"Sky light at " + at + " read back wrong");
			}
			// This is the block above the glowstone. At y 169 it lies in the same section as the
			// origin at 168, so the decoded data must carry its light.
			BlockPos lit = origin.north(2).east().above();
			helper.assertTrue(
				decoded.blockLight().get(lit.getX() & 15, lit.getY() & 15, lit.getZ() & 15) > 0,
				"The glowstone's light wasn't sent");
			// Biomes are stored per 4-block cell, so shifting the section's minimum block
			// coordinates right by 2 gives the noise coordinates of the cell that the decoded data
			// holds at local 0, 0, 0.
			helper.assertTrue(
				decoded.blocks().getNoiseBiome(0, 0, 0)
					.equals(level.getNoiseBiome(
						section.minBlockX() >> 2,
						section.minBlockY() >> 2,
						section.minBlockZ() >> 2)),
				"The biome read back wrong");
			release(level, origin);
			helper.succeed();
		});
	}

	/**
	 * Every loaded section in reach is sent and nothing else; the view begins first, sends frames
	 * and keeps each packet of sections within its size.
	 */
	private static void sendsAround(GameTestHelper helper, BlockPos origin) {
		ServerLevel level = helper.getLevel();
		forceLoad(level, origin);
		Probe probe = probeAt(helper, origin);
		ServerPlayer viewer = helper.makeMockServerPlayerInLevel();
		List<CustomPacketPayload> packets = new ArrayList<>();
		// packets::add collects every packet in send order, which the later assertions about what
		// came first and the packet sizes rely on.
		RemoteViews.start(viewer, probe, REACH, packets::add);
		helper.assertTrue(
			RemoteViews.watching(viewer, probe),
			"The viewer isn't watching the probe");
		// succeedWhen reruns this check each tick until it passes or the test times out. Stop and
		// release sit after every assertion, so they run only on the passing attempt.
		helper.succeedWhen(() -> {
			Vec3 eye = probe.viewPosition();
			LongSet sent = RemoteViews.sentSections(viewer);
			// This checks a 7 by 7 by 7 block of sections centred on the eye's section. A section
			// is expected exactly when its chunk is already loaded, as read through getChunkNow
			// without loading it, and it is within reach.
			for (int x = -3; x <= 3; x++) {
				for (int z = -3; z <= 3; z++) {
					for (int y = -3; y <= 3; y++) {
						long section = SectionPos.asLong(
							SectionPos.blockToSectionCoord(eye.x) + x,
							SectionPos.blockToSectionCoord(eye.y) + y,
							SectionPos.blockToSectionCoord(eye.z) + z);
						boolean loaded = level.getChunkSource()
							.getChunkNow(SectionPos.x(section), SectionPos.z(section)) != null;
						boolean wanted = loaded && inReach(section, eye);
						helper.assertTrue(
							wanted == sent.contains(section),
							"Section " + SectionPos.of(section)
								+ (wanted
									? " wasn't sent"
									: " was sent though out of reach"));
					}
				}
			}
			byte[] data = lastSent(packets, SectionPos.asLong(origin.north(2)));
			helper.assertTrue(data != null, "The probe's own section wasn't sent");
			RemoteViewSections.Decoded decoded = RemoteViewSections.decode(data, level.registryAccess());
			BlockPos gold = origin.north(2);
			helper.assertTrue(
				decoded.blocks().getBlockState(gold.getX() & 15, gold.getY() & 15, gold.getZ() & 15)
					.is(Blocks.GOLD_BLOCK),
				"The gold block wasn't in what was sent");
			// The first captured packet must be the Begin.
			helper.assertTrue(
				packets.getFirst() instanceof RemoteViewPackets.Begin,
				"The view didn't begin first");
			// More than five Frame packets must have been captured by the time the check passes.
			helper.assertTrue(
				sent(packets, RemoteViewPackets.Frame.class).size() > 5,
				"Frames aren't sent each tick");
			// Each Sections packet is summed separately, and the byte count covers only the
			// section data arrays.
			for (RemoteViewPackets.Sections batch : sent(packets, RemoteViewPackets.Sections.class)) {
				int bytes = 0;
				for (RemoteViewPackets.Section section : batch.sections()) {
					bytes += section.data().length;
				}
				helper.assertTrue(
					bytes <= RemoteViewPackets.MAX_SECTION_BYTES,
					"A packet of sections was " + bytes + " bytes");
			}
			RemoteViews.stop(viewer);
			release(level, origin);
		});
	}

	/**
	 * A section is sent again once a block in it changes.
	 */
	private static void resendsChanges(GameTestHelper helper, BlockPos origin) {
		ServerLevel level = helper.getLevel();
		forceLoad(level, origin);
		Probe probe = probeAt(helper, origin);
		ServerPlayer viewer = helper.makeMockServerPlayerInLevel();
		List<CustomPacketPayload> packets = new ArrayList<>();
		RemoteViews.start(viewer, probe, REACH, packets::add);
		BlockPos changed = origin.north(2);
		// The -1 is only a placeholder. It is overwritten at tick 40 with the resend count taken
		// just before the block changes.
		AtomicInteger before = new AtomicInteger(-1);
		// At tick 40 the section must already have been sent. The resend count is recorded before
		// the gold block is replaced, so any later increase comes after the change.
		helper.runAfterDelay(40, () -> {
			helper.assertTrue(
				RemoteViews.sentSections(viewer).contains(SectionPos.asLong(changed)),
				"The section hadn't been sent before it changed");
			before.set(RemoteViews.resends(viewer));
			level.setBlockAndUpdate(changed, Blocks.DIAMOND_BLOCK.defaultBlockState());
		});
		// This is checked 30 ticks after the change. It requires both a higher resend count and a
		// newest copy of the section that shows the diamond block.
		helper.runAfterDelay(70, () -> {
			helper.assertTrue(
				RemoteViews.resends(viewer) > before.get(),
				"The changed section wasn't sent again");
			byte[] data = lastSent(packets, SectionPos.asLong(changed));
			RemoteViewSections.Decoded decoded = RemoteViewSections.decode(data, level.registryAccess());
			helper.assertTrue(
				decoded.blocks()
					.getBlockState(changed.getX() & 15, changed.getY() & 15, changed.getZ() & 15)
					.is(Blocks.DIAMOND_BLOCK),
				"The section was sent again without the change");
			RemoteViews.stop(viewer);
			release(level, origin);
			helper.succeed();
		});
	}

	/**
	 * Sections left out of reach are forgotten, and the viewer is told so.
	 */
	private static void forgetsOutOfRange(GameTestHelper helper, BlockPos origin) {
		ServerLevel level = helper.getLevel();
		// This point is 64 blocks east, four chunks away. Both chunks are forced so the
		// destination's sections are loaded when the probe arrives.
		BlockPos away = origin.east(64);
		forceLoad(level, origin);
		forceLoad(level, away);
		Probe probe = probeAt(helper, origin);
		ServerPlayer viewer = helper.makeMockServerPlayerInLevel();
		List<CustomPacketPayload> packets = new ArrayList<>();
		RemoteViews.start(viewer, probe, REACH, packets::add);
		long start = SectionPos.asLong(origin);
		helper.runAfterDelay(40, () -> {
			helper.assertTrue(
				RemoteViews.sentSections(viewer).contains(start),
				"The first section wasn't sent");
			// The probe moves at tick 40 and is checked at tick 80, so the view has 40 ticks to
			// drop the old section and send the new one.
			probe.teleportTo(away.getX() + 0.5, away.getY(), away.getZ() + 0.5);
		});
		helper.runAfterDelay(80, () -> {
			LongSet sent = RemoteViews.sentSections(viewer);
			helper.assertTrue(
				!sent.contains(start),
				"The section left behind wasn't forgotten");
			helper.assertTrue(
				sent.contains(SectionPos.asLong(away)),
				"The section moved to wasn't sent");
			boolean told = false;
			for (RemoteViewPackets.Sections batch : sent(packets, RemoteViewPackets.Sections.class)) {
				// The forget notice may be in any batch, so every batch's forgotten list is
				// checked.
				told |= batch.forgotten().contains(start);
			}
			helper.assertTrue(told, "The viewer wasn't told to forget the section left behind");
			RemoteViews.stop(viewer);
			release(level, origin);
			release(level, away);
			helper.succeed();
		});
	}

	/**
	 * A view only reads chunks that are already loaded.
	 */
	private static void neverLoadsChunks(GameTestHelper helper, BlockPos origin) {
		ServerLevel level = helper.getLevel();
		// The ticket of radius 0 keeps only the probe's chunk, which getChunk then loads so the
		// probe can be built in it.
		ChunkPos center = ChunkPos.containing(origin);
		// Keep the probe's own chunk loaded with a ticket.
		level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, center, 0);
		level.getChunk(center.x(), center.z());
		Probe probe = probeAt(helper, origin);
		List<ChunkPos> unloaded = new ArrayList<>();
		// This records which chunks in the 5 by 5 area around the probe are not yet loaded. If
		// none were, the later checks could not show anything, hence the assertion that the list
		// is not empty.
		for (int x = -2; x <= 2; x++) {
			for (int z = -2; z <= 2; z++) {
				if (level.getChunkSource().getChunkNow(center.x() + x, center.z() + z) == null) {
					unloaded.add(new ChunkPos(center.x() + x, center.z() + z));
				}
			}
		}
		helper.assertTrue(
			!unloaded.isEmpty(),
			"Every chunk about the probe was already loaded");
		ServerPlayer viewer = helper.makeMockServerPlayerInLevel();
		// The sink drops every packet, because this test checks only the view's state and chunk
		// loading.
		RemoteViews.start(viewer, probe, REACH, packet -> {
		});
		helper.runAfterDelay(40, () -> {
			helper.assertTrue(
				RemoteViews.watching(viewer, probe),
				"The view stopped");
			for (ChunkPos unloadedChunk : unloaded) {
				helper.assertTrue(
					level.getChunkSource().getChunkNow(unloadedChunk.x(), unloadedChunk.z()) == null,
					"The view loaded chunk " + unloadedChunk);
			}
			// A section's x and z are chunk coordinates, so each sent section maps directly to a
			// ChunkPos for the lookup.
			for (long section : RemoteViews.sentSections(viewer)) {
				helper.assertTrue(
					!unloaded.contains(new ChunkPos(SectionPos.x(section), SectionPos.z(section))),
					"A section of an unloaded chunk was sent");
			}
			helper.assertTrue(
				RemoteViews.sentSections(viewer).contains(SectionPos.asLong(origin)),
				"The probe's own loaded section wasn't sent");
			RemoteViews.stop(viewer);
			// This removes the same ticket type and radius that was added, letting the probe's
			// chunk unload again.
			level.getChunkSource().removeTicketWithRadius(TicketType.PORTAL, center, 0);
			helper.succeed();
		});
	}

	/**
	 * Places a Milky Way gate in the test's own level.
	 */
	private static Stargate place(GameTestHelper helper, BlockPos at) {
		return place(helper, helper.getLevel(), at, GateTypes.MILKY_WAY);
	}

	private static Stargate place(
		GameTestHelper helper,
		ServerLevel level,
		BlockPos at,
		ResourceKey<GateType> type
	) {
		// Forced placement with nine chevrons, facing north, upright and without fixtures. Any
		// status other than PLACED fails the test through an assertion exception instead of
		// returning an empty gate.
		PlacementResult result = SGCraftApi.get().stargates().place(
			GatePlacement.builder()
				.position(GlobalPos.of(level.dimension(), at))
				.orientation(FrontAndTop.NORTH_UP)
				.type(level.registryAccess()
					.lookupOrThrow(SGCraftRegistries.GATE_TYPE).getOrThrow(type))
				.chevrons(9)
				.mode(PlacementMode.FORCE)
				.noFixtures()
				.build(),
			Cause.of(helper.getLevel().getServer()));
		if (result.status() != PlacementResult.Status.PLACED) {
			throw helper.assertionException(
				Component.literal("Placing a gate failed: " + result.status()));
		}
		return result.gate().orElseThrow();
	}

	/**
	 * The view follows the probe through one gate and sends where it comes out of the other.
	 */
	private static void followsThroughGate(GameTestHelper helper, BlockPos origin) {
		ServerLevel level = helper.getLevel();
		BlockPos atB = origin.east(GATE_APART);
		forceLoad(level, origin);
		forceLoad(level, atB);
		Cause server = Cause.of(level.getServer());
		Stargate a = place(helper, origin);
		Stargate b = place(helper, atB);
		// Power and opening damage are turned off only on gate A, the one that dials.
		a.set(GateProperties.REQUIRES_POWER, false, server);
		a.set(GateProperties.OPENING_DAMAGE, false, server);
		AtomicReference<DialResult> dialResult = new AtomicReference<>();
		// B's address is resolved as seen from A's dimension. The dial finishes later, and its
		// result is stored for the sequence to poll.
		a.dial(
			SGCraftApi.get().addressing().addressOf(b.position(), a.position().dimension()).orElseThrow(),
			DialMode.QUICK, server)
			.thenAccept(dialResult::set);
		// The frame maps gate-local coordinates around A to world positions, with z pointing out
		// of the gate's north face.
		GateFrame frame = new GateFrame(a.position().pos(), Direction.NORTH);
		ServerPlayer viewer = helper.makeMockServerPlayerInLevel();
		AtomicReference<Probe> probe = new AtomicReference<>();
		helper.startSequence()
			// Wait for the wormhole to open and both gates' chunks to load their entities.
			.thenWaitUntil(() -> {
				helper.assertTrue(
					dialResult.get() == DialResult.CONNECTED,
					"The dial hasn't connected: " + dialResult.get());
				helper.assertTrue(
					a.connection().map(Connection::ticksOpen).orElse(0) > 0,
					"The wormhole isn't open");
				helper.assertTrue(
					level.areEntitiesActuallyLoadedAndTicking(ChunkPos.containing(origin))
						&& level.areEntitiesActuallyLoadedAndTicking(ChunkPos.containing(atB)),
					"The gates' chunks haven't loaded their entities");
			})
			.thenExecute(() -> {
				// The probe is spawned only once the wormhole is open, 0.8 blocks in front of A at
				// local height 1, facing yaw 180.
				Probe spawned = new Probe(level);
				Vec3 front = frame.toWorld(new Vec3(0, 1, 0.8));
				spawned.snapTo(front, 180, 0);
				spawned.setNoGravity(true);
				level.addFreshEntity(spawned);
				probe.set(spawned);
				RemoteViews.start(viewer, spawned, REACH, packet -> {
				});
			})
			.thenExecuteAfter(3, () -> {
				// Three ticks later the probe is moved from local z 0.8 to −0.4, so its position
				// crosses from one side of local z zero to the other through A.
				Vec3 behind = frame.toWorld(new Vec3(0, 1, -0.4));
				probe.get().setPos(behind.x, behind.y, behind.z);
			})
			.thenWaitUntil(() -> {
				// Coming out within 8 blocks of B's centre counts as having passed through the
				// wormhole. The view must then be watching that same probe and have sent the
				// section at its eye.
				Probe traveler = probe.get();
				helper.assertTrue(
					traveler.position().distanceTo(Vec3.atCenterOf(atB)) < 8,
					"The probe didn't come out of gate B; it is at " + traveler.position());
				helper.assertTrue(
					RemoteViews.watching(viewer, traveler),
					"The view didn't follow the probe");
				helper.assertTrue(
					RemoteViews.sentSections(viewer)
						.contains(SectionPos.asLong(BlockPos.containing(traveler.viewPosition()))),
					"The view didn't send where the probe came out");
			})
			.thenExecute(() -> {
				RemoteViews.stop(viewer);
				release(level, origin);
				release(level, atB);
			})
			.thenSucceed();
	}

	/**
	 * A Universe gate in the End, dialled from the overworld, is sent with its base's block entity,
	 * and a copy loaded from it is connected and shows a horizon.
	 */
	private static void showsOpenUniverseGate(GameTestHelper helper, BlockPos origin) {
		ServerLevel level = helper.getLevel();
		// The End must exist for this test. B sits at y 120 in the End, and getChunk loads its
		// chunk so the gate can be placed there.
		ServerLevel end = level.getServer().getLevel(Level.END);
		helper.assertTrue(end != null, "There is no End");
		BlockPos atB = new BlockPos(origin.getX(), 120, origin.getZ());
		forceLoad(level, origin);
		end.getChunk(atB);
		Cause server = Cause.of(level.getServer());
		Stargate a = place(helper, origin);
		Stargate b = place(helper, end, atB, GateTypes.UNIVERSE);
		a.set(GateProperties.REQUIRES_POWER, false, server);
		a.set(GateProperties.OPENING_DAMAGE, false, server);
		AtomicReference<DialResult> dialResult = new AtomicReference<>();
		a.dial(
			SGCraftApi.get().addressing().addressOf(b.position(), a.position().dimension()).orElseThrow(),
			DialMode.QUICK, server)
			.thenAccept(dialResult::set);
		ServerPlayer viewer = helper.makeMockServerPlayerInLevel();
		List<CustomPacketPayload> packets = new ArrayList<>();
		AtomicReference<Probe> probe = new AtomicReference<>();
		helper.startSequence()
			.thenWaitUntil(() -> {
				helper.assertTrue(
					dialResult.get() == DialResult.CONNECTED,
					"The dial hasn't connected: " + dialResult.get());
				helper.assertTrue(
					a.connection().map(Connection::ticksOpen).orElse(0) > 0,
					"The wormhole isn't open");
			})
			.thenExecute(() -> {
				// The point is six blocks out from B's north face. A 3 by 3 end stone floor is
				// laid under it, and the probe spawns there facing yaw 0.
				Vec3 front = new GateFrame(atB, Direction.NORTH).toWorld(new Vec3(0, 1, 6));
				BlockPos floor = BlockPos.containing(front).below();
				for (int x = -1; x <= 1; x++) {
					for (int z = -1; z <= 1; z++) {
						end.setBlockAndUpdate(floor.offset(x, 0, z), Blocks.END_STONE.defaultBlockState());
					}
				}
				Probe spawned = new Probe(end);
				spawned.snapTo(front, 0, 0);
				spawned.setNoGravity(true);
				end.addFreshEntity(spawned);
				probe.set(spawned);
				RemoteViews.start(viewer, spawned, REACH, packets::add);
			})
			.thenWaitUntil(() -> {
				// The newest block-entity tag sent for B's base is loaded into a fresh base entity
				// built from the End's block state at that spot.
				CompoundTag sent = lastBlockEntity(packets, atB);
				helper.assertTrue(sent != null, "The Universe gate's base wasn't sent");
				StargateBaseBlockEntity copy = new StargateBaseBlockEntity(atB, end.getBlockState(atB));
				copy.loadWithComponents(TagValueInput.create(
					ProblemReporter.DISCARDING, end.registryAccess(), sent));
				helper.assertTrue(copy.isFormed(), "The copy of the gate isn't formed");
				helper.assertTrue(
					copy.dialView().phase() == DialPhase.CONNECTED,
					"The copy of the gate is " + copy.dialView().phase()
						+ "; the gate itself is " + baseView(end, atB));
				// One horizon tick on the copy must yield a horizon, which shows that the loaded
				// state is enough to draw one.
				StargateBaseBlockEntity.tickHorizon(copy, RandomSource.create());
				helper.assertTrue(copy.horizon() != null, "The copy of the gate shows no horizon");
			})
			.thenExecute(() -> {
				RemoteViews.stop(viewer);
				// The wormhole is closed and the probe discarded before the overworld chunk is
				// released. B's End chunk was loaded, not forced, so it is not released here.
				a.disconnect(server);
				probe.get().discard();
				release(level, origin);
			})
			.thenSucceed();
	}

	/**
	 * As in lastSent, later batches overwrite earlier matches, so this returns the newest tag for
	 * the position, or null. Positions are compared as packed block longs.
	 */
	private static @Nullable CompoundTag lastBlockEntity(List<CustomPacketPayload> packets, BlockPos pos) {
		CompoundTag tag = null;
		for (RemoteViewPackets.BlockEntities batch : sent(packets, RemoteViewPackets.BlockEntities.class)) {
			for (RemoteViewPackets.BlockEntityState state : batch.changed()) {
				if (state.pos() == pos.asLong()) {
					tag = state.tag();
				}
			}
		}
		return tag;
	}

	/**
	 * This is used only in a failure message, to show the live gate's phase next to the copy's.
	 */
	private static String baseView(ServerLevel level, BlockPos pos) {
		return level.getBlockEntity(pos) instanceof StargateBaseBlockEntity base
			? base.dialView().phase().name()
			: "missing its base";
	}

	private static void followsToOtherWorld(GameTestHelper helper, BlockPos origin) {
		ServerLevel level = helper.getLevel();
		ServerLevel nether = level.getServer().getLevel(Level.NETHER);
		helper.assertTrue(nether != null, "There is no nether");
		// Overworld coordinates are divided by 8 for the nether. For example, origin x 1560 (index
		// 6) and z 1048 become 195 and 131 at y 64, and two blocks there are cleared to air so the
		// probe fits.
		BlockPos there = new BlockPos(origin.getX() / 8, 64, origin.getZ() / 8);
		forceLoad(level, origin);
		forceLoad(nether, there);
		nether.setBlockAndUpdate(there, Blocks.AIR.defaultBlockState());
		nether.setBlockAndUpdate(there.above(), Blocks.AIR.defaultBlockState());
		Probe probe = probeAt(helper, origin);
		ServerPlayer viewer = helper.makeMockServerPlayerInLevel();
		List<CustomPacketPayload> packets = new ArrayList<>();
		RemoteViews.start(viewer, probe, REACH, packets::add);
		// teleport() returns the entity that arrives, a new one in the other world.
		AtomicReference<Entity> arrived = new AtomicReference<>();
		// The probe is teleported at tick 20 and checked at tick 60. teleport() returns the entity
		// that arrives, which is stored for the later check.
		helper.runAfterDelay(20, () -> arrived.set(probe.teleport(new TeleportTransition(
			nether, Vec3.atBottomCenterOf(there), Vec3.ZERO, 0, 0,
			TeleportTransition.DO_NOTHING))));
		helper.runAfterDelay(60, () -> {
			Entity entity = arrived.get();
			helper.assertTrue(
				entity != null && entity != probe && entity.level() == nether,
				"The probe didn't arrive in the nether as a new entity");
			helper.assertTrue(
				RemoteViews.watching(viewer, entity),
				"The view didn't follow the probe");
			helper.assertTrue(
				RemoteViews.world(viewer).orElse(null) == nether,
				"The view isn't in the nether");
			// Exactly two Begin packets are expected, the first at start and the second when the
			// view moved to the nether.
			List<RemoteViewPackets.Begin> begins = sent(packets, RemoteViewPackets.Begin.class);
			helper.assertTrue(
				begins.size() == 2 && begins.getLast().world().equals(Level.NETHER.identifier()),
				"The viewer wasn't told the view moved to the nether");
			helper.assertTrue(
				RemoteViews.sentSections(viewer).contains(SectionPos.asLong(BlockPos.containing(entity.getEyePosition()))),
				"Nothing of the nether was sent");
			RemoteViews.stop(viewer);
			entity.discard();
			release(level, origin);
			release(nether, there);
			helper.succeed();
		});
	}

	/**
	 * Rain heights are sent, and sent again when a roof is built over a column.
	 */
	private static void sendsRainHeights(GameTestHelper helper, BlockPos origin) {
		ServerLevel level = helper.getLevel();
		forceLoad(level, origin);
		Probe probe = probeAt(helper, origin);
		ServerPlayer viewer = helper.makeMockServerPlayerInLevel();
		List<CustomPacketPayload> packets = new ArrayList<>();
		RemoteViews.start(viewer, probe, REACH, packets::add);
		BlockPos column = origin.east();
		BlockPos roof = column.above(4);
		helper.startSequence()
			.thenWaitUntil(() -> {
				// At first the sent height must equal the level's MOTION_BLOCKING height for the
				// column just east of the probe.
				int expected = level.getHeight(Heightmap.Types.MOTION_BLOCKING, column.getX(), column.getZ());
				int sent = rainHeight(packets, column);
				helper.assertTrue(
					sent == expected,
					"The column's rain height was sent as " + sent + ", not " + expected);
			})
			.thenExecute(() -> level.setBlockAndUpdate(roof, Blocks.STONE.defaultBlockState()))
			.thenWaitUntil(() -> {
				int sent = rainHeight(packets, column);
				helper.assertTrue(
					sent == roof.getY() + 1,
					"The roofed column's rain height was sent as " + sent + ", not " + (roof.getY() + 1));
			})
			.thenExecute(() -> {
				// The roof is removed and the probe discarded as well, so nothing built by the
				// test stays in the column.
				RemoteViews.stop(viewer);
				level.setBlockAndUpdate(roof, Blocks.AIR.defaultBlockState());
				probe.discard();
				release(level, origin);
			})
			.thenSucceed();
	}

	/**
	 * The rain height last sent for a column, or Integer.MIN_VALUE if none was.
	 */
	private static int rainHeight(List<CustomPacketPayload> packets, BlockPos column) {
		// Heights are matched by packed chunk position and indexed by local x plus local z times
		// 16. A column at local x 3, z 8 reads index 3 + 128 = 131. Integer.MIN_VALUE marks that
		// no height was sent, so the first wait keeps failing until one arrives.
		long chunk = ChunkPos.containing(column).pack();
		int height = Integer.MIN_VALUE;
		for (RemoteViewPackets.Heights heights : sent(packets, RemoteViewPackets.Heights.class)) {
			for (RemoteViewPackets.RainHeights sent : heights.chunks()) {
				if (sent.chunk() == chunk) {
					height = sent.heights()[(column.getX() & 15) + (column.getZ() & 15) * 16];
				}
			}
		}
		return height;
	}

	private static void stopsWhenRemoved(GameTestHelper helper, BlockPos origin) {
		ServerLevel level = helper.getLevel();
		forceLoad(level, origin);
		Probe probe = probeAt(helper, origin);
		ServerPlayer viewer = helper.makeMockServerPlayerInLevel();
		List<CustomPacketPayload> packets = new ArrayList<>();
		RemoteViews.start(viewer, probe, REACH, packets::add);
		// The probe is discarded at tick 10, and by tick 14 the view must have stopped, with End
		// as the last captured packet.
		helper.runAfterDelay(10, probe::discard);
		helper.runAfterDelay(14, () -> {
			helper.assertTrue(
				!RemoteViews.watching(viewer, probe),
				"The view didn't stop");
			helper.assertTrue(
				packets.getLast() instanceof RemoteViewPackets.End,
				"The viewer wasn't told it ended");
			release(level, origin);
			helper.succeed();
		});
	}

}

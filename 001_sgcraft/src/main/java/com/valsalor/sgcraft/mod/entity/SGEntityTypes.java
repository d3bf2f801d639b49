package com.valsalor.sgcraft.mod.entity;

import com.valsalor.sgcraft.mod.SGCraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/// The kinds of entity SGCraft adds, each made under its id as the class loads.
public final class SGEntityTypes {

    /**
     * Declared before the type fields so it exists when their initialisers run; statics run in
     * textual order. Its insertion order is the order register hands the types over.
     */
    private static final Map<Identifier, EntityType<?>> TYPES = new LinkedHashMap<>();

    /// Plates aren't saved or summoned: a shut iris puts them up.
    public static final EntityType<IrisPlateEntity> IRIS_PLATE = type("iris_plate",
            EntityType.Builder.<IrisPlateEntity>of(IrisPlateEntity::new, MobCategory.MISC).sized(1.0F, 1.0F).noSave().noSummon());

    public static final EntityType<MalpEntity> MALP = type("malp",
            EntityType.Builder.<MalpEntity>of(MalpEntity::new, MobCategory.MISC).sized(0.9F, 0.8F));

    /// Jumpers are 7 blocks long; their box covers the cabin, their hull parts the rest.
    public static final EntityType<PuddleJumperEntity> PUDDLE_JUMPER = type("puddle_jumper",
            EntityType.Builder.<PuddleJumperEntity>of(PuddleJumperEntity::new, MobCategory.MISC)
                    .sized((float) (2.0 * JumperHull.HALF_WIDTH), (float) JumperHull.HEIGHT));

    public static final EntityType<DroneEntity> DRONE = type("drone",
            EntityType.Builder.<DroneEntity>of(DroneEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).noSummon());

    /// Seats come and go with those sitting in chairs.
    public static final EntityType<SeatEntity> SEAT = type("seat",
            EntityType.Builder.<SeatEntity>of(SeatEntity::new, MobCategory.MISC).sized(0.5F, 0.1F).noSummon());

    private SGEntityTypes() {
    }

    /// Registers every type under its id.
    public static void register(final BiConsumer<Identifier, EntityType<?>> registry) {
        // Holds every type declared above, since all are made as the class loads.
        TYPES.forEach(registry);
    }

    private static <T extends Entity> EntityType<T> type(final String path, final EntityType.Builder<T> builder) {
        final Identifier id = SGCraft.id(path);
        final EntityType<T> type = builder.build(ResourceKey.create(Registries.ENTITY_TYPE, id));
        // A repeated path replaces the earlier entry, so only the later type would be registered.
        TYPES.put(id, type);
        return type;
    }
}

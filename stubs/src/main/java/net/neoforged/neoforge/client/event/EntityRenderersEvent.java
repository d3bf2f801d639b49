// Stand-in for NeoForge's EntityRenderersEvent (not the real loader): only the members the project calls.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** The events that register renderers and their models; each keeps what was registered. */
public abstract class EntityRenderersEvent extends Event implements IModBusEvent {

    /** Posted once at start-up: one renderer for each kind of block entity and entity. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntities = new LinkedHashMap<>();
        private final Map<EntityType<?>, EntityRendererProvider<?>> entities = new LinkedHashMap<>();

        public <T extends BlockEntity, S extends BlockEntityRenderState> void registerBlockEntityRenderer(
                final BlockEntityType<? extends T> type, final BlockEntityRendererProvider<T, S> provider) {
            this.blockEntities.put(type, provider);
        }

        public <T extends Entity> void registerEntityRenderer(final EntityType<? extends T> type,
                final EntityRendererProvider<T> provider) {
            this.entities.put(type, provider);
        }

        public Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityRenderers() {
            return this.blockEntities;
        }

        public Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers() {
            return this.entities;
        }
    }

    /** Posted once at start-up: the definition of each model layer. */
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final Map<ModelLayerLocation, LayerDefinition> layers = new LinkedHashMap<>();

        public void registerLayerDefinition(final ModelLayerLocation layer, final Supplier<LayerDefinition> definition) {
            this.layers.put(layer, definition.get());
        }

        /** The registered layers, as the renderers' contexts bake them. */
        public EntityModelSet models() {
            return new EntityModelSet(this.layers);
        }
    }
}

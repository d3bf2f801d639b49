// Stand-in for Minecraft's Model (not the real game): only the members the project calls.
package net.minecraft.client.model;

import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.Identifier;

/** A model posed from a render state: the frame poses it from each state submitted with it as it draws that state. */
public abstract class Model<S> {

    protected Model(final ModelPart root, final Function<Identifier, RenderType> renderType) {
    }

    /** Poses the parts for the state. */
    public void setupAnim(final S state) {
    }
}

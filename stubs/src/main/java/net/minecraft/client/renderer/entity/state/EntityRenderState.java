// Stand-in for Minecraft's EntityRenderState (not the real game): only the members the project calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.LightTexture;

/** What an entity renderer draws from, taken from the entity before drawing. */
public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    /** The entity's age in ticks, with the share of the tick gone. */
    public float ageInTicks;
    public int lightCoords = LightTexture.FULL_BRIGHT;
}

// Stand-in for Mojang's blaze3d RenderPipeline (not the real library): only the members the project calls.
package com.mojang.blaze3d.pipeline;

/** A named way of drawing; opaque to the project. */
public record RenderPipeline(String name) {
}

/*
 * Adds offscreen rendering: surfaces are created with a size, referred to by an integer id, given
 * a canvas, and later released.
 */
package com.evtatec.iink;

import com.evtatec.iink.graphics.ICanvas2;

import org.jetbrains.annotations.Nullable;

public interface IRenderTarget2 extends IRenderTarget
{
  boolean supportsOffscreenRendering();
  float getPixelDensity();
  int createOffscreenRenderSurface(int width, int height, boolean grayscale);
  void releaseOffscreenRenderSurface(int id);
  @Nullable ICanvas2 createOffscreenRenderCanvas(int id);
}

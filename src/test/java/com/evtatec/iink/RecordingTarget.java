/*
 * Records invalidation requests as text and serves offscreen surfaces as RecordingCanvas objects
 * numbered from 1, so surface id n maps to offscreenCanvases.get(n - 1). Released ids are logged,
 * and offscreen decides whether the renderer is told that offscreen rendering is available.
 */
package com.evtatec.iink;

import com.evtatec.iink.graphics.ICanvas;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** An IRenderTarget that records invalidations and hands out recording offscreen canvases. */
public class RecordingTarget implements IRenderTarget
{
  public final List<String> invalidations = new ArrayList<>();
  public final List<RecordingCanvas> offscreenCanvases = new ArrayList<>();
  public final List<Integer> released = new ArrayList<>();
  public boolean offscreen;

  /**
   * Whole-view invalidations are logged as "all " followed by the layer set.
   */
  @Override public void invalidate(Renderer renderer, EnumSet<LayerType> layers) { invalidations.add("all " + layers); }
  @Override public void invalidate(Renderer renderer, int x, int y, int width, int height, EnumSet<LayerType> layers)
  {
    invalidations.add(x + " " + y + " " + width + " " + height + " " + layers);
  }
  @Override public boolean supportsOffscreenRendering() { return offscreen; }
  @Override public float getPixelDensity() { return 1; }
  @Override public int createOffscreenRenderSurface(int width, int height, boolean hasAlpha)
  {
    offscreenCanvases.add(new RecordingCanvas());
    // Ids start at 1 because the size is read after the add: the first surface is 1, the second 2.
    return offscreenCanvases.size();
  }
  @Override public void releaseOffscreenRenderSurface(int surface) { released.add(surface); }
  /**
   * Expects an id returned by createOffscreenRenderSurface; 0 or an id not yet handed out is out
   * of the list's range.
   */
  @Override public ICanvas createOffscreenRenderCanvas(int surface) { return offscreenCanvases.get(surface - 1); }
}

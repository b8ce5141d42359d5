package com.evtatec.iink;

import com.evtatec.iink.graphics.ICanvas;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface that describes a render target for the {@link Renderer}.
 *
 * <p>It receives invalidation requests and provides information and
 * surfaces for offscreen rendering.
 */
public interface IRenderTarget
{
  /**
   * An enumeration that defines the different layers of renderer.
   */
  enum LayerType
  {
    /**
     * Layers travel as an EnumSet, so one invalidate call can name several layers. Reordering
     * these constants changes the iteration order of such sets, and renaming them changes name and
     * valueOf results.
     */
    MODEL,
    CAPTURE;
  }

  /**
   * Notifies the render target that the specified layers must be redrawn.
   *
   * @param renderer the renderer requesting the invalidation.
   * @param layers   the layers to redraw.
   */
  void invalidate(@NotNull Renderer renderer, @NotNull EnumSet<LayerType> layers);

  /**
   * Notifies the render target that the specified layers must be redrawn
   * within the given region.
   *
   * @param renderer the renderer requesting the invalidation.
   * @param x        the region abscissa in pixels.
   * @param y        the region ordinate in pixels.
   * @param width    the region width in pixels.
   * @param height   the region height in pixels.
   * @param layers   the layers to redraw.
   * @see #invalidate(Renderer, EnumSet)
   */
  void invalidate(@NotNull Renderer renderer, int x, int y, int width, int height, @NotNull EnumSet<LayerType> layers);

  /**
   * Specifies whether this render target supports offscreen rendering.
   *
   * @return true if this target supports offscreen rendering, false otherwise
   * @see #getPixelDensity()
   * @see #createOffscreenRenderSurface(int, int, boolean)
   * @see #releaseOffscreenRenderSurface(int)
   * @see #createOffscreenRenderCanvas(int)
   */
  boolean supportsOffscreenRendering();

  /**
   * Gets the pixel density of the render surface.
   *
   * @return the target pixel density
   * @see #supportsOffscreenRendering()
   */
  float getPixelDensity();

  /**
   * Creates a new offscreen render surface.
   *
   * @param width    the offscreen surface width in pixels
   * @param height   the offscreen surface height in pixels
   * @param hasAlpha true if the offscreen surface has an alpha channel,
   *                 false otherwise
   * @return an identifier of the created offscreen surface
   * @see #supportsOffscreenRendering()
   * @see #releaseOffscreenRenderSurface(int)
   * @see #createOffscreenRenderCanvas(int)
   */
  int createOffscreenRenderSurface(int width, int height, boolean hasAlpha);

  /**
   * Releases the specified offscreen render surface.
   *
   * @param surface the surface to be released.
   * @see #createOffscreenRenderSurface(int, int, boolean)
   */
  void releaseOffscreenRenderSurface(int surface);

  /**
   * Creates a rendering canvas based on the specified offscreen render surface.
   *
   * @param surface an offscreen surface identifier.
   * @return an {@link ICanvas} corresponding to the specified offscreen surface,
   * or null if the canvas could not be created.
   * @see #createOffscreenRenderSurface(int, int, boolean)
   * @see #releaseOffscreenRenderSurface(int)
   */
  @Nullable
  ICanvas createOffscreenRenderCanvas(int surface);
}

/*
 * Adds startDraw and endDraw calls around a drawing region, and blending an offscreen surface,
 * given by its integer id, onto this canvas.
 */
package com.evtatec.iink.graphics;

import org.jetbrains.annotations.NotNull;

public interface ICanvas2 extends ICanvas
{
  void startDraw(int x, int y, int width, int height);
  void endDraw();
  void blendOffscreen(int offscreenRenderSurfaceId, float tx, float ty, float tw, float th, float sx, float sy, float sw, float sh, @NotNull Color novelty);
}

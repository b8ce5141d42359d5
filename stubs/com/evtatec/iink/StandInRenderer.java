// Engine stand-in: a renderer. It keeps the view (dpi, scale, offset in millimetres), tells the
// Renderer wrapper and the render target of changes, and draws its editor's part into canvases.
package com.evtatec.iink;

import com.evtatec.iink.graphics.ICanvas;
import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.iink.graphics.Transform;

import java.util.HashMap;
import java.util.Map;

final class StandInRenderer
{
  static final int MODEL = 1 << IRenderTarget.LayerType.MODEL.ordinal();
  static final int CAPTURE = 1 << IRenderTarget.LayerType.CAPTURE.ordinal();

  final StandInEngine engine;
  final float dpiX;
  final float dpiY;
  final IRenderTarget target;
  final Renderer wrapper;
  float scale = 1;
  float offsetX;
  float offsetY;
  StandInEditor editor;
  private final Map<Long, Runnable> pendingDraws = new HashMap<>();
  private long lastDraw;

  StandInRenderer(StandInEngine engine, float dpiX, float dpiY, IRenderTarget target, Renderer wrapper)
  {
    if (!(dpiX > 0) || !(dpiY > 0))
      throw new IllegalArgumentException("invalid dpi");
    this.engine = engine;
    this.dpiX = dpiX;
    this.dpiY = dpiY;
    this.target = target;
    this.wrapper = wrapper;
  }

  /** Model millimetres to view pixels. */
  Transform transform()
  {
    double kx = dpiX / 25.4 * scale, ky = dpiY / 25.4 * scale;
    return new Transform(kx, 0, -offsetX * kx, 0, ky, -offsetY * ky);
  }

  /** View pixels to model millimetres. */
  Point toModel(float x, float y)
  {
    Transform inverse = transform();
    inverse.invert();
    return inverse.apply(x, y);
  }

  private static void checkScale(float factor)
  {
    if (!(factor > 0) || Float.isInfinite(factor))
      throw new IllegalArgumentException("invalid scale " + factor);
  }

  void setScale(float newScale)
  {
    checkScale(newScale);
    scale = newScale;
    viewChanged();
  }

  void zoomAt(float factor, float x, float y)
  {
    checkScale(factor);
    Point fixed = toModel(x, y);
    scale *= factor;
    Point moved = toModel(x, y);
    offsetX += fixed.x - moved.x;
    offsetY += fixed.y - moved.y;
    viewChanged();
  }

  void setOffset(float x, float y)
  {
    offsetX = x;
    offsetY = y;
    viewChanged();
  }

  void viewChanged()
  {
    wrapper.viewTransformChanged();
    if (target != null)
      target.invalidate(wrapper, NativeLibrary.getLayerSet(MODEL | CAPTURE));
  }

  /** Invalidates the view rectangle of a model rectangle on the given layers, with a margin. */
  void invalidate(Rectangle model, int layers)
  {
    if (target == null || model == null)
      return;
    Rectangle view = new Rectangle(model.x, model.y, model.width, model.height);
    transform().apply(view);
    int x = (int) Math.floor(view.x) - 2, y = (int) Math.floor(view.y) - 2;
    target.invalidate(wrapper, x, y, (int) Math.ceil(view.width) + 4, (int) Math.ceil(view.height) + 4,
        NativeLibrary.getLayerSet(layers));
  }

  void drawModel(int x, int y, int width, int height, ICanvas canvas)
  {
    if (editor == null || editor.part == null)
      return;
    if (target != null && target.supportsOffscreenRendering())
    {
      int surface = target.createOffscreenRenderSurface(width, height, true);
      ICanvas offscreen = target.createOffscreenRenderCanvas(surface);
      if (offscreen != null)
      {
        offscreen.startDraw(x, y, width, height);
        StandInDrawing.drawBlock(this, editor.part.root, offscreen, new Rectangle(x, y, width, height));
        offscreen.endDraw();
        canvas.blendOffscreen(surface, x, y, width, height, x, y, width, height, com.evtatec.iink.graphics.Color.WHITE);
        target.releaseOffscreenRenderSurface(surface);
        return;
      }
      target.releaseOffscreenRenderSurface(surface);
    }
    StandInDrawing.drawBlock(this, editor.part.root, canvas, new Rectangle(x, y, width, height));
  }

  void drawCaptureStrokes(int x, int y, int width, int height, ICanvas canvas)
  {
    if (editor != null)
      for (StandInStroke stroke : editor.captureStrokes())
        StandInDrawing.drawStroke(this, stroke, canvas);
  }

  synchronized long drawModelAsync(int x, int y, int width, int height, ICanvas canvas)
  {
    long id = ++lastDraw;
    pendingDraws.put(id, () -> drawModel(x, y, width, height, canvas));
    return id;
  }

  void commit(long id)
  {
    Runnable draw;
    synchronized (this)
    {
      draw = pendingDraws.remove(id);
    }
    if (draw == null)
      throw new IllegalArgumentException("no model draw " + id);
    draw.run();
  }
}

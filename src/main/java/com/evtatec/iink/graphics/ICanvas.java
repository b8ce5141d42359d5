package com.evtatec.iink.graphics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Drawing surface supplied to Renderer.drawModel, drawModelAsync and drawCaptureStrokes, which
 * issue these calls on it.
 */
public interface ICanvas {

  /**
   * Transform state that getTransform must report back; it is kept separate from the stroke and
   * fill settings below.
   */
  void setTransform(@NotNull Transform transform);

  @NotNull
  Transform getTransform();

  void setStrokeColor(@NotNull Color color);

  void setStrokeWidth(float width);

  void setStrokeLineCap(@NotNull LineCap lineCap);

  void setStrokeLineJoin(@NotNull LineJoin lineJoin);

  void setStrokeMiterLimit(float miterLimit);

  void setStrokeDashArray(@Nullable float[] dashArray);

  void setStrokeDashOffset(float dashOffset);

  void setFillColor(@NotNull Color color);

  void setFillRule(@NotNull FillRule fillRule);

  /**
   * Set drop shadow to be applied.
   *
   * @param offsetX The horizontal offset
   * @param offsetY The vertical offset
   * @param radius The blur radius
   * @param color The shadow color
   */
  void setDropShadow(float offsetX, float offsetY, float radius, @NotNull Color color);

  /**
   * Set the properties of the font to use to render the text.
   *
   * @param family the font family to render the text with
   * @param lineHeight the line height
   * @param size the text size
   * @param style the font slant of the text
   * @param variant the font variant of the text
   * @param weight the font weight of the text
   */
  void setFontProperties(@NotNull String family, float lineHeight, float size, @NotNull String style, @NotNull String variant, int weight);

  /**
   * Opens a group with the given bounds. The matching endGroup receives the same id, and clip says
   * whether drawing is limited to the bounds.
   */
  void startGroup(@NotNull String id, float minX, float minY, float maxX, float maxY, boolean clip);

  void endGroup(@NotNull String id);

  /**
   * Paired with endItem by the same id.
   */
  void startItem(@NotNull String id);

  void endItem(@NotNull String id);

  /**
   * Must never return null. The path's unsupportedOperations() declares which path commands it
   * cannot handle.
   */
  @NotNull
  IPath createPath();

  void drawPath(@NotNull IPath path);

  /**
   * Defaults to false, so a canvas only receives extra-brush strokes by overriding this.
   */
  default boolean isExtraBrushSupported(@NotNull String brushName) {
    return false;
  }

  /**
   * Does nothing by default. A canvas that returns true above must override this or those strokes
   * are not drawn.
   */
  default void drawStrokeWithExtraBrush(@NotNull InkPoints[] vInkPoints, int pointsToKeepIdx, @NotNull ExtraBrushStyle brushStyle, boolean clearBefore, long startStrokeIndex) {}

  void drawRectangle(float x, float y, float width, float height);

  void drawLine(float p1x, float p1y, float p2x, float p2y);

  /**
   * type and objRef are passed as given; the rectangle gives the drawn area.
   */
  void drawObject(@NotNull String type, @NotNull String objRef, float x, float y, float width, float height);

  /**
   * Draw text
   *
   * @param string   the text to render
   * @param x        the text x origin
   * @param y        the text y origin
   * @param width    the width to fill
   * @param height   the height to fill
   * @param fontSize the text size
   * @param rotation the rotation angle
   */
  void drawText(@NotNull String string, float x, float y, float width, float height, float fontSize, float rotation);

  /**
   * Start an offscreen canvas on which drawing will occur
   *
   * @param x the x-coordinate of the left edge of the canvas
   * @param y the y-coordinate of the top edge of the canvas
   * @param width the width of the canvas
   * @param height the height of the canvas
   */
  void startDraw(int x, int y, int width, int height);

  /**
   * End drawing on the offscreen canvas (previously created)
   */
  void endDraw();

  /**
   * Blend the offscreen canvas into the current canvas
   *
   * @param id the id of the offscreen canvas
   * @param sx the x-coordinate of the left edge of the source rectangle
   * @param sy the y-coordinate of the top edge of the source rectangle
   * @param swidth the width of the source rectangle
   * @param sheight the height of the source rectangle
   * @param tx the x-coordinate of the left edge of the target rectangle
   * @param ty the y-coordinate of the top edge of the target rectangle
   * @param twidth the width of the target rectangle
   * @param theight the height of the target rectangle
   * @param fill the color used to fill the target rectangle
   */
  void blendOffscreen(int id, float sx, float sy, float swidth, float sheight,
                      float tx, float ty, float twidth, float theight,
                      @NotNull Color fill);
}

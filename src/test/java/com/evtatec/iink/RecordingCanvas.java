/*
 * Turns every ICanvas call into a line of text in calls, so tests can compare what the renderer
 * sent. Paths made by createPath write their operations into ops as M, L, C, Q, A and Z tokens
 * with one decimal, and drawPath records that text. Tests set unsupported before drawing to
 * restrict the path operations the renderer may use. They set supportedBrush to accept one extra
 * brush by name, and named() then picks calls by prefix.
 */
package com.evtatec.iink;

import com.evtatec.iink.graphics.Color;
import com.evtatec.iink.graphics.ExtraBrushStyle;
import com.evtatec.iink.graphics.FillRule;
import com.evtatec.iink.graphics.ICanvas;
import com.evtatec.iink.graphics.IPath;
import com.evtatec.iink.graphics.InkPoints;
import com.evtatec.iink.graphics.LineCap;
import com.evtatec.iink.graphics.LineJoin;
import com.evtatec.iink.graphics.Transform;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/** An ICanvas that records each call as a line of text; paths record their operations. */
public class RecordingCanvas implements ICanvas
{
  public final List<String> calls = new ArrayList<>();
  public final List<String> extraBrushes = new ArrayList<>();
  /**
   * Kept only so that getTransform can return what was last set; it starts as new Transform().
   */
  private Transform transform = new Transform();

  /**
   * Records only the end point of each segment, so curves and arcs drop their control points and
   * radii; for example, quadTo(1,2,3,4) adds "Q3.0,4.0 ".
   */
  public static class Path implements IPath
  {
    public final StringBuilder ops = new StringBuilder();
    /**
     * The set the canvas held when createPath was called. Because it is the same EnumSet object,
     * later edits to that set show here, but giving the canvas field a new set does not.
     */
    final EnumSet<OperationType> unsupported;

    Path(EnumSet<OperationType> unsupported) { this.unsupported = unsupported; }

    @Override public EnumSet<OperationType> unsupportedOperations() { return unsupported; }
    /**
     * Locale.ROOT keeps the decimal point a dot, whatever the default locale is.
     */
    @Override public void moveTo(float x, float y) { ops.append(String.format(Locale.ROOT, "M%.1f,%.1f ", x, y)); }
    @Override public void lineTo(float x, float y) { ops.append(String.format(Locale.ROOT, "L%.1f,%.1f ", x, y)); }
    @Override public void curveTo(float a, float b, float c, float d, float x, float y) { ops.append(String.format(Locale.ROOT, "C%.1f,%.1f ", x, y)); }
    @Override public void quadTo(float a, float b, float x, float y) { ops.append(String.format(Locale.ROOT, "Q%.1f,%.1f ", x, y)); }
    @Override public void arcTo(float rx, float ry, float r, boolean l, boolean s, float x, float y) { ops.append(String.format(Locale.ROOT, "A%.1f,%.1f ", x, y)); }
    /**
     * Appends no trailing space, unlike the other tokens; drawPath trims the rest.
     */
    @Override public void closePath() { ops.append("Z"); }
  }

  /**
   * Empty by default, so paths report no operation as unsupported.
   */
  public EnumSet<IPath.OperationType> unsupported = EnumSet.noneOf(IPath.OperationType.class);
  /**
   * Null by default, which makes isExtraBrushSupported false for every name.
   */
  public String supportedBrush;

  private void rec(String s) { calls.add(s); }

  /** The calls whose text starts with the prefix. */
  public List<String> named(String prefix)
  {
    // Keeps the calls' order; an empty prefix returns all calls.
    List<String> r = new ArrayList<>();
    for (String c : calls)
      if (c.startsWith(prefix))
        r.add(c);
    return r;
  }

  /**
   * Records the transform's text and keeps a new Transform built from it for getTransform.
   */
  @Override public void setTransform(Transform t) { transform = new Transform(t); rec("setTransform " + t); }
  @Override public Transform getTransform() { return new Transform(transform); }
  @Override public void setStrokeColor(Color c) { rec("setStrokeColor " + c); }
  @Override public void setStrokeWidth(float w) { rec("setStrokeWidth " + w); }
  @Override public void setStrokeLineCap(LineCap c) { rec("setStrokeLineCap " + c); }
  @Override public void setStrokeLineJoin(LineJoin j) { rec("setStrokeLineJoin " + j); }
  @Override public void setStrokeMiterLimit(float m) { rec("setStrokeMiterLimit " + m); }
  /**
   * Only the dash array's length is recorded, or "null".
   */
  @Override public void setStrokeDashArray(float[] d) { rec("setStrokeDashArray " + (d == null ? "null" : d.length)); }
  @Override public void setStrokeDashOffset(float o) { rec("setStrokeDashOffset " + o); }
  @Override public void setFillColor(Color c) { rec("setFillColor " + c); }
  @Override public void setFillRule(FillRule r) { rec("setFillRule " + r); }
  @Override public void setDropShadow(float x, float y, float r, Color c) { rec("setDropShadow " + x + " " + y + " " + r + " " + c); }
  @Override public void setFontProperties(String f, float l, float s, String st, String v, int w) { rec("setFontProperties " + f + " " + l + " " + s + " " + st + " " + v + " " + w); }
  @Override public void startGroup(String id, float a, float b, float c, float d, boolean clip) { rec("startGroup " + id); }
  @Override public void endGroup(String id) { rec("endGroup " + id); }
  @Override public void startItem(String id) { rec("startItem " + id); }
  @Override public void endItem(String id) { rec("endItem " + id); }
  @Override public IPath createPath() { return new Path(unsupported); }
  /**
   * Expects a path made by createPath; any other IPath fails the cast.
   */
  @Override public void drawPath(IPath p) { rec("drawPath " + ((Path) p).ops.toString().trim()); }
  @Override public boolean isExtraBrushSupported(String name) { return name.equals(supportedBrush); }
  @Override public void drawStrokeWithExtraBrush(InkPoints[] pts, int keep, ExtraBrushStyle style, boolean clear, long start)
  {
    // Records the brush name and the first InkPoints' point count. The first tilt and orientation
    // are added only when tilts is non-empty, as in "drawStrokeWithExtraBrush Pencil 2 tilt 0.5
    // 1.0".
    rec("drawStrokeWithExtraBrush " + style.brushName + " " + pts[0].x.length + (pts[0].tilts.length == 0 ? "" : " tilt " + pts[0].tilts[0] + " " + pts[0].orientations[0]));
  }
  @Override public void drawRectangle(float x, float y, float w, float h) { rec(String.format(Locale.ROOT, "drawRectangle %.1f %.1f %.1f %.1f", x, y, w, h)); }
  @Override public void drawLine(float a, float b, float c, float d) { rec("drawLine"); }
  @Override public void drawObject(String type, String ref, float x, float y, float w, float h) { rec(String.format(Locale.ROOT, "drawObject %s %.1f %.1f %.1f %.1f", type, x, y, w, h)); }
  /**
   * Only the text, x, y and width are recorded.
   */
  @Override public void drawText(String s, float x, float y, float w, float h, float size, float rot) { rec(String.format(Locale.ROOT, "drawText %s %.1f %.1f %.1f", s, x, y, w)); }
  @Override public void startDraw(int x, int y, int w, int h) { rec("startDraw"); }
  @Override public void endDraw() { rec("endDraw"); }
  @Override public void blendOffscreen(int id, float a, float b, float c, float d, float e, float f, float g, float h, Color fill) { rec("blendOffscreen " + id); }
}

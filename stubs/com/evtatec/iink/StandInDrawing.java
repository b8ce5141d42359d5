// Engine stand-in: drawing content into an ICanvas in view space, and the stand-in's plain stroke
// style properties ("color: #rrggbbaa; width: 0.5; brush: name", width in millimetres).
package com.evtatec.iink;

import com.evtatec.iink.graphics.Color;
import com.evtatec.iink.graphics.ExtraBrushStyle;
import com.evtatec.iink.graphics.ICanvas;
import com.evtatec.iink.graphics.IPath;
import com.evtatec.iink.graphics.IStroker;
import com.evtatec.iink.graphics.IStrokerFactory;
import com.evtatec.iink.graphics.InkPoint;
import com.evtatec.iink.graphics.InkPoints;
import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.iink.graphics.Style;
import com.evtatec.iink.graphics.Transform;

import java.util.LinkedHashMap;
import java.util.Map;

final class StandInDrawing
{
  static final String DEFAULT_STYLE = "color: #000000ff; width: 0.5";
  /** Font size of labels, in millimetres. */
  static final float FONT_SIZE = 4;

  private StandInDrawing() {}

  /** The properties of a style text, later ones winning. */
  static Map<String, String> parse(String... styles)
  {
    Map<String, String> properties = new LinkedHashMap<>();
    for (String style : styles)
    {
      if (style == null)
        continue;
      for (String declaration : style.replaceAll("[{}]", ";").split(";"))
      {
        int colon = declaration.indexOf(':');
        if (colon > 0)
          properties.put(declaration.substring(0, colon).trim().replaceAll(".*\\s", ""), declaration.substring(colon + 1).trim());
      }
    }
    return properties;
  }

  /** The rules of a theme that apply to a tool: a rule whose selector is a class only when the tool's style classes name it. */
  static String rules(String theme, String styleClasses)
  {
    java.util.List<String> classes = java.util.Arrays.asList(styleClasses.trim().split("\\s+"));
    StringBuilder kept = new StringBuilder();
    for (String rule : theme.split("}"))
    {
      int brace = rule.indexOf('{');
      String selector = brace < 0 ? "" : rule.substring(0, brace).trim();
      if (!selector.startsWith(".") || classes.contains(selector.substring(1)))
        kept.append(rule).append('}');
    }
    return kept.toString();
  }

  static String format(Map<String, String> properties)
  {
    StringBuilder text = new StringBuilder();
    for (Map.Entry<String, String> p : properties.entrySet())
      text.append(text.length() == 0 ? "" : "; ").append(p.getKey()).append(": ").append(p.getValue());
    return text.toString();
  }

  static Color color(String value)
  {
    String hex = value.startsWith("#") ? value.substring(1) : value;
    if (hex.length() == 6)
      hex += "ff";
    return new Color((int) Long.parseLong(hex, 16));
  }

  static float number(String value, float otherwise)
  {
    try
    {
      return value == null ? otherwise : Float.parseFloat(value.replace("mm", "").trim());
    }
    catch (NumberFormatException e)
    {
      return otherwise;
    }
  }

  /** A block's attributes as strings. */
  static Map<String, String> attributes(StandInBlock block)
  {
    Map<String, String> values = new LinkedHashMap<>();
    try
    {
      org.json.JSONObject json = new org.json.JSONObject(block.attributes);
      for (java.util.Iterator<String> names = json.keys(); names.hasNext(); )
      {
        String name = names.next();
        values.put(name, json.getString(name));
      }
    }
    catch (org.json.JSONException e)
    {
      throw new IllegalStateException(e);
    }
    return values;
  }

  static boolean intersects(Rectangle a, Rectangle b)
  {
    return a.x <= b.x + b.width && b.x <= a.x + a.width && a.y <= b.y + b.height && b.y <= a.y + a.height;
  }

  static void drawBlock(StandInRenderer renderer, StandInBlock block, ICanvas canvas, Rectangle clip)
  {
    drawBlock(renderer.transform(), renderer.engine.strokers, block, canvas, clip);
  }

  /** Draws a block's strokes, label and children whose view boxes meet the clip rectangle. */
  static void drawBlock(Transform view, Map<String, IStrokerFactory> strokers, StandInBlock block, ICanvas canvas, Rectangle clip)
  {
    Rectangle bounds = block.bounds();
    Map<String, String> attributes = attributes(block);
    if (bounds == null || "false".equals(attributes.get("visible")))
      return;
    view.apply(bounds);
    if (clip != null && !intersects(bounds, clip))
      return;
    canvas.startGroup(block.id, bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, false);
    for (StandInStroke stroke : block.strokes)
    {
      Rectangle box = stroke.bounds();
      view.apply(box);
      if (clip == null || intersects(box, clip))
        drawStroke(view, strokers, stroke, canvas);
    }
    if (block.box != null && attributes.containsKey("object"))
      canvas.drawObject(attributes.get("mimeType"), attributes.get("object"), bounds.x, bounds.y, bounds.width, bounds.height);
    else if (block.box != null && !block.label.isEmpty())
    {
      Rectangle text = new Rectangle(block.box.x, block.box.y, block.box.width, block.box.height);
      view.apply(text);
      Style font = new Style();
      font.setFontSize(FONT_SIZE * (float) view.xx);
      font.applyTo(canvas);
      canvas.setFillColor(Color.BLACK);
      canvas.drawText(block.label, text.x, text.y, text.width, text.height, FONT_SIZE * (float) view.xx, 0);
    }
    for (StandInBlock child : block.children)
      drawBlock(view, strokers, child, canvas, clip);
    canvas.endGroup(block.id);
  }

  static void drawStroke(StandInRenderer renderer, StandInStroke stroke, ICanvas canvas)
  {
    drawStroke(renderer.transform(), renderer.engine.strokers, stroke, canvas);
  }

  /** A stroke as a path in view space: through its brush's stroker, the canvas's extra brush, or lines. */
  static void drawStroke(Transform view, Map<String, IStrokerFactory> strokers, StandInStroke stroke, ICanvas canvas)
  {
    Map<String, String> properties = parse(DEFAULT_STYLE, stroke.style);
    Color color = color(properties.get("color"));
    float width = number(properties.get("width"), 0.5f) * (float) view.xx;
    String brush = properties.get("brush");
    InkPoint[] points = new InkPoint[stroke.size()];
    for (int i = 0; i < points.length; i++)
    {
      Point p = view.apply(stroke.x[i], stroke.y[i]);
      points[i] = new InkPoint(p.x, p.y, stroke.t[i], stroke.f[i]);
    }
    canvas.startItem(stroke.id);
    // Each stroke sends its own colour, width and fill, whatever the canvas drew before.
    IStroker stroker = brush != null && strokers.containsKey(brush) ? strokers.get(brush).createStroker() : null;
    boolean fill = stroker != null && stroker.isFill();
    canvas.setStrokeColor(fill ? Color.NONE : color);
    canvas.setStrokeWidth(width);
    canvas.setFillColor(fill ? color : Color.NONE);
    if (stroker != null)
    {
      IPath path = canvas.createPath();
      stroker.stroke(points, width, (float) view.xx, path);
      canvas.drawPath(path);
    }
    else if (brush != null && canvas.isExtraBrushSupported(brush))
    {
      float[] xs = new float[points.length], ys = new float[points.length], fs = new float[points.length];
      long[] ts = new long[points.length];
      for (int i = 0; i < points.length; i++)
      {
        xs[i] = points[i].x;
        ys[i] = points[i].y;
        ts[i] = points[i].t;
        fs[i] = points[i].f;
      }
      InkPoints inkPoints = new InkPoints(xs, ys, ts, fs, stroke.tilts, stroke.orientations);
      canvas.drawStrokeWithExtraBrush(new InkPoints[] { inkPoints }, points.length, new ExtraBrushStyle(brush, width, 0, 0, false), false, 0);
    }
    else
    {
      IPath path = canvas.createPath();
      boolean quads = (NativeLibrary.getPathUnsupportedOperations(path) & (1 << IPath.OperationType.QUAD_OPS.ordinal())) == 0;
      path.moveTo(points[0].x, points[0].y);
      for (int i = 1; i < points.length; i++)
      {
        if (quads && i < points.length - 1)
          path.quadTo(points[i].x, points[i].y, (points[i].x + points[i + 1].x) / 2, (points[i].y + points[i + 1].y) / 2);
        else if (!quads)
          path.lineTo(points[i].x, points[i].y);
      }
      if (quads && points.length > 1)
        path.lineTo(points[points.length - 1].x, points[points.length - 1].y);
      canvas.drawPath(path);
    }
    canvas.endItem(stroke.id);
  }
}

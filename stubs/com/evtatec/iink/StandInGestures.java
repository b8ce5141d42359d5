// Engine stand-in: the gesture classifier, plain geometry on a finished pen stroke (model units,
// milliseconds). The editors and the "Gesture" recognizer share it.
package com.evtatec.iink;

import com.evtatec.iink.graphics.Rectangle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StandInGestures
{
  enum Kind { TAP, LONG_PRESS, SCRATCH, SURROUND, STRIKETHROUGH, UNDERLINE, JOIN, INSERT }

  static final class Gesture
  {
    final Kind kind;
    final List<StandInStroke> targets = new ArrayList<>();
    final List<StandInStroke> before = new ArrayList<>();
    final List<StandInStroke> after = new ArrayList<>();
    /** For join and insert: the x of the line, and the gap between the ink on either side. */
    float x, gap;

    Gesture(Kind kind)
    {
      this.kind = kind;
    }

    String name()
    {
      return kind.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
  }

  static final long HOLD_MS = 500;

  private StandInGestures() {}

  private static float diagonal(Rectangle r)
  {
    return (float) Math.hypot(r.width, r.height);
  }

  /** The gesture that a stroke makes over the given ink, or null when it is plain ink. */
  static Gesture classify(StandInStroke stroke, List<StandInStroke> ink)
  {
    Rectangle r = stroke.bounds();
    int n = stroke.size();
    long duration = stroke.t[n - 1] - stroke.t[0];
    if (diagonal(r) < 1)
      return new Gesture(duration >= HOLD_MS ? Kind.LONG_PRESS : Kind.TAP);
    List<StandInStroke> others = new ArrayList<>(ink);
    others.remove(stroke);

    if (reversals(stroke) >= 3)
      return withTargets(Kind.SCRATCH, StandInGeometry.crossed(others, stroke, 0.5f));

    boolean closed = Math.hypot(stroke.x[n - 1] - stroke.x[0], stroke.y[n - 1] - stroke.y[0]) <= Math.max(3, 0.2 * diagonal(r));
    if (closed && diagonal(r) >= 3)
    {
      Gesture surround = new Gesture(Kind.SURROUND);
      for (StandInStroke s : others)
        if (StandInGeometry.inside(s, stroke))
          surround.targets.add(s);
      return surround.targets.isEmpty() ? null : surround;
    }

    if (r.height <= 0.2f * r.width && r.width >= 3)
    {
      float line = r.y + r.height / 2;
      Gesture strike = new Gesture(Kind.STRIKETHROUGH), under = new Gesture(Kind.UNDERLINE);
      for (StandInStroke s : others)
      {
        Rectangle b = s.bounds();
        if (b.x + b.width < r.x || b.x > r.x + r.width)
          continue;
        if (line > b.y && line < b.y + b.height)
          strike.targets.add(s);
        else if (line >= b.y + b.height && line - (b.y + b.height) <= 3)
          under.targets.add(s);
      }
      return !strike.targets.isEmpty() ? strike : under.targets.isEmpty() ? null : under;
    }

    if (r.width <= 0.2f * r.height && r.height >= 3)
    {
      Gesture gap = new Gesture(stroke.y[n - 1] > stroke.y[0] ? Kind.INSERT : Kind.JOIN);
      gap.x = r.x + r.width / 2;
      float leftEdge = -Float.MAX_VALUE, rightEdge = Float.MAX_VALUE;
      for (StandInStroke s : others)
      {
        Rectangle b = s.bounds();
        if (b.y + b.height < r.y || b.y > r.y + r.height)
          continue;
        if (b.x + b.width <= gap.x && gap.x - (b.x + b.width) <= 10)
        {
          gap.before.add(s);
          leftEdge = Math.max(leftEdge, b.x + b.width);
        }
        else if (b.x >= gap.x && b.x - gap.x <= 10)
        {
          gap.after.add(s);
          rightEdge = Math.min(rightEdge, b.x);
        }
      }
      gap.gap = rightEdge - leftEdge;
      return gap.before.isEmpty() || gap.after.isEmpty() ? null : gap;
    }
    return null;
  }

  private static Gesture withTargets(Kind kind, List<StandInStroke> targets)
  {
    if (targets.isEmpty())
      return null;
    Gesture gesture = new Gesture(kind);
    gesture.targets.addAll(targets);
    return gesture;
  }

  /** How often the stroke turns back along x, ignoring moves under 0.3 mm. */
  static int reversals(StandInStroke stroke)
  {
    int count = 0, direction = 0;
    float last = stroke.x[0];
    for (int i = 1; i < stroke.size(); i++)
    {
      float dx = stroke.x[i] - last;
      if (Math.abs(dx) < 0.3f)
        continue;
      int d = dx > 0 ? 1 : -1;
      if (direction != 0 && d != direction)
        count++;
      direction = d;
      last = stroke.x[i];
    }
    return count;
  }

  /** Whether the stroke, at least 3 mm long, was held still at its end for HOLD_MS. */
  static boolean held(StandInStroke stroke)
  {
    int last = stroke.size() - 1, i = last;
    while (i > 0 && Math.hypot(stroke.x[i - 1] - stroke.x[last], stroke.y[i - 1] - stroke.y[last]) <= 1)
      i--;
    return diagonal(stroke.bounds()) >= 3 && stroke.t[last] - stroke.t[i] >= HOLD_MS;
  }

  /** The shape of a held stroke: a line from its first to its last point when it stays near it, else its box. */
  static StandInStroke shape(StandInStroke stroke)
  {
    int n = stroke.size();
    double length = Math.hypot(stroke.x[n - 1] - stroke.x[0], stroke.y[n - 1] - stroke.y[0]);
    boolean line = true;
    for (int i = 0; i < n; i++)
      line &= StandInGeometry.distanceToSegment(stroke.x[i], stroke.y[i], stroke.x[0], stroke.y[0], stroke.x[n - 1], stroke.y[n - 1]) <= 0.1 * length;
    Rectangle r = stroke.bounds();
    float[] x = line ? new float[] { stroke.x[0], stroke.x[n - 1] } : new float[] { r.x, r.x + r.width, r.x + r.width, r.x, r.x };
    float[] y = line ? new float[] { stroke.y[0], stroke.y[n - 1] } : new float[] { r.y, r.y, r.y + r.height, r.y + r.height, r.y };
    long[] t = new long[x.length];
    float[] f = new float[x.length];
    java.util.Arrays.fill(t, stroke.t[n - 1]);
    java.util.Arrays.fill(f, 1);
    return new StandInStroke(stroke.id, x, y, t, f, stroke.style);
  }

  /** The stand-in's JIIX of a shape stroke. */
  static String shapeJiix(StandInStroke shape)
  {
    try
    {
      JSONArray points = new JSONArray();
      for (int i = 0; i < shape.size(); i++)
        points.put(new JSONArray().put(shape.x[i]).put(shape.y[i]));
      return new JSONObject().put("type", "Shape").put("kind", shape.size() == 2 ? "line" : "rectangle")
          .put("id", shape.id).put("points", points).toString();
    }
    catch (JSONException e)
    {
      throw new IllegalStateException(e);
    }
  }
}

// Engine stand-in: plain geometry on strokes (hits, crossings, lassos).
package com.evtatec.iink;

import com.evtatec.iink.graphics.Rectangle;

import java.util.ArrayList;
import java.util.List;

final class StandInGeometry
{
  private StandInGeometry() {}

  static boolean contains(Rectangle r, float x, float y)
  {
    return x >= r.x && x <= r.x + r.width && y >= r.y && y <= r.y + r.height;
  }

  static double distanceToSegment(float px, float py, float ax, float ay, float bx, float by)
  {
    double dx = bx - ax, dy = by - ay, length = dx * dx + dy * dy;
    double u = length == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / length));
    return Math.hypot(px - (ax + u * dx), py - (ay + u * dy));
  }

  /** Distance from a point to a stroke's polyline. */
  static double distance(StandInStroke stroke, float px, float py)
  {
    double best = Math.hypot(px - stroke.x[0], py - stroke.y[0]);
    for (int i = 1; i < stroke.size(); i++)
      best = Math.min(best, distanceToSegment(px, py, stroke.x[i - 1], stroke.y[i - 1], stroke.x[i], stroke.y[i]));
    return best;
  }

  /** Whether segment p1-p2 crosses segment p3-p4. */
  static boolean cross(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4)
  {
    double d1 = side(x3, y3, x4, y4, x1, y1), d2 = side(x3, y3, x4, y4, x2, y2);
    double d3 = side(x1, y1, x2, y2, x3, y3), d4 = side(x1, y1, x2, y2, x4, y4);
    return d1 * d2 < 0 && d3 * d4 < 0;
  }

  private static double side(float ax, float ay, float bx, float by, float px, float py)
  {
    return (double) (bx - ax) * (py - ay) - (double) (by - ay) * (px - ax);
  }

  /** Whether two strokes cross or come within the given distance of each other. */
  static boolean near(StandInStroke a, StandInStroke b, float radius)
  {
    for (int i = 1; i < a.size(); i++)
      for (int j = 1; j < b.size(); j++)
        if (cross(a.x[i - 1], a.y[i - 1], a.x[i], a.y[i], b.x[j - 1], b.y[j - 1], b.x[j], b.y[j]))
          return true;
    for (int i = 0; i < a.size(); i++)
      if (distance(b, a.x[i], a.y[i]) <= radius)
        return true;
    for (int i = 0; i < b.size(); i++)
      if (distance(a, b.x[i], b.y[i]) <= radius)
        return true;
    return false;
  }

  /** The strokes of the given ink that the path comes within the radius of. */
  static List<StandInStroke> crossed(List<StandInStroke> ink, StandInStroke path, float radius)
  {
    List<StandInStroke> hit = new ArrayList<>();
    for (StandInStroke s : ink)
      if (near(s, path, radius))
        hit.add(s);
    return hit;
  }

  /** Whether a point is inside the closed polygon of a lasso stroke (even-odd rule). */
  static boolean inside(StandInStroke lasso, float x, float y)
  {
    boolean in = false;
    for (int i = 0, j = lasso.size() - 1; i < lasso.size(); j = i++)
      if ((lasso.y[i] > y) != (lasso.y[j] > y)
          && x < (lasso.x[j] - lasso.x[i]) * (y - lasso.y[i]) / (lasso.y[j] - lasso.y[i]) + lasso.x[i])
        in = !in;
    return in;
  }

  /** Whether every point of a stroke is inside a lasso. */
  static boolean inside(StandInStroke stroke, StandInStroke lasso)
  {
    for (int i = 0; i < stroke.size(); i++)
      if (!inside(lasso, stroke.x[i], stroke.y[i]))
        return false;
    return true;
  }
}

// Engine stand-in: a stroke of ink in model units (millimetres), with its points and style.
package com.evtatec.iink;

import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.iink.graphics.Transform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StandInStroke
{
  final String id;
  float[] x;
  float[] y;
  long[] t;
  float[] f;
  String style;
  /** Each point's tilt and orientation from pointer input; empty when the input had none. */
  float[] tilts = new float[0];
  float[] orientations = new float[0];

  StandInStroke(String id, float[] x, float[] y, long[] t, float[] f, String style)
  {
    this.id = id;
    this.x = x;
    this.y = y;
    this.t = t;
    this.f = f;
    this.style = style;
  }

  int size()
  {
    return x.length;
  }

  Rectangle bounds()
  {
    float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
    for (int i = 0; i < x.length; i++)
    {
      minX = Math.min(minX, x[i]);
      maxX = Math.max(maxX, x[i]);
      minY = Math.min(minY, y[i]);
      maxY = Math.max(maxY, y[i]);
    }
    return new Rectangle(minX, minY, maxX - minX, maxY - minY);
  }

  void transform(Transform transform)
  {
    for (int i = 0; i < x.length; i++)
    {
      com.evtatec.iink.graphics.Point p = transform.apply(x[i], y[i]);
      x[i] = p.x;
      y[i] = p.y;
    }
  }

  StandInStroke copy(String newId)
  {
    StandInStroke copy = new StandInStroke(newId, x.clone(), y.clone(), t.clone(), f.clone(), style);
    copy.tilts = tilts.clone();
    copy.orientations = orientations.clone();
    return copy;
  }

  JSONObject toJson(boolean withPoints) throws JSONException
  {
    JSONObject json = new JSONObject().put("id", id).put("style", style);
    if (withPoints)
    {
      JSONArray xs = new JSONArray(), ys = new JSONArray(), ts = new JSONArray(), fs = new JSONArray();
      for (int i = 0; i < x.length; i++)
      {
        xs.put(x[i]);
        ys.put(y[i]);
        ts.put(t[i]);
        fs.put(f[i]);
      }
      json.put("x", xs).put("y", ys).put("t", ts).put("f", fs);
      if (tilts.length > 0)
        json.put("tilt", new JSONArray(tilts)).put("orientation", new JSONArray(orientations));
    }
    return json;
  }

  static StandInStroke fromJson(JSONObject json) throws JSONException
  {
    JSONArray xs = json.getJSONArray("x"), ys = json.getJSONArray("y"), ts = json.getJSONArray("t"), fs = json.getJSONArray("f");
    int n = xs.length();
    float[] x = new float[n], y = new float[n], f = new float[n];
    long[] t = new long[n];
    for (int i = 0; i < n; i++)
    {
      x[i] = (float) xs.getDouble(i);
      y[i] = (float) ys.getDouble(i);
      t[i] = ts.getLong(i);
      f[i] = (float) fs.getDouble(i);
    }
    StandInStroke stroke = new StandInStroke(json.getString("id"), x, y, t, f, json.optString("style", ""));
    stroke.tilts = floats(json.optJSONArray("tilt"));
    stroke.orientations = floats(json.optJSONArray("orientation"));
    return stroke;
  }

  private static float[] floats(JSONArray array) throws JSONException
  {
    float[] values = new float[array == null ? 0 : array.length()];
    for (int i = 0; i < values.length; i++)
      values[i] = (float) array.getDouble(i);
    return values;
  }
}

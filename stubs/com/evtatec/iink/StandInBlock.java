// Engine stand-in: a block of a part's content tree: id, type, box, conversion-state bits,
// attributes (JSON text), a text label, strokes and child blocks.
package com.evtatec.iink;

import com.evtatec.iink.graphics.Rectangle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StandInBlock
{
  final String id;
  String type;
  /** The block's own box; null when it is the bounds of its content. */
  Rectangle box;
  int state = 1 << ConversionState.HANDWRITING.ordinal();
  String attributes = "{}";
  String label = "";
  final List<StandInStroke> strokes = new ArrayList<>();
  final List<StandInBlock> children = new ArrayList<>();
  StandInBlock parent;

  StandInBlock(String id, String type)
  {
    this.id = id;
    this.type = type;
  }

  void add(StandInBlock child)
  {
    child.parent = this;
    children.add(child);
  }

  /** The union of the block's own box and its strokes' and children's bounds; null when it has none. */
  Rectangle bounds()
  {
    Rectangle r = box == null ? null : new Rectangle(box.x, box.y, box.width, box.height);
    for (StandInStroke s : strokes)
      r = union(r, s.bounds());
    for (StandInBlock c : children)
      r = union(r, c.bounds());
    return r;
  }

  static Rectangle union(Rectangle a, Rectangle b)
  {
    if (a == null)
      return b;
    if (b == null)
      return a;
    float x = Math.min(a.x, b.x), y = Math.min(a.y, b.y);
    return new Rectangle(x, y, Math.max(a.x + a.width, b.x + b.width) - x, Math.max(a.y + a.height, b.y + b.height) - y);
  }

  StandInBlock find(String blockId)
  {
    if (id.equals(blockId))
      return this;
    for (StandInBlock c : children)
    {
      StandInBlock found = c.find(blockId);
      if (found != null)
        return found;
    }
    return null;
  }

  /** This block and all blocks below it, depth first. */
  List<StandInBlock> all()
  {
    List<StandInBlock> r = new ArrayList<>();
    r.add(this);
    for (StandInBlock c : children)
      r.addAll(c.all());
    return r;
  }

  JSONObject toJson(boolean withPoints) throws JSONException
  {
    JSONObject json = new JSONObject().put("id", id).put("type", type).put("state", state)
        .put("attributes", attributes).put("label", label);
    Rectangle r = bounds();
    if (r != null)
      json.put("box", box(r));
    if (box != null)
      json.put("ownBox", box(box));
    JSONArray strokeArray = new JSONArray();
    for (StandInStroke s : strokes)
      strokeArray.put(s.toJson(withPoints));
    JSONArray childArray = new JSONArray();
    for (StandInBlock c : children)
      childArray.put(c.toJson(withPoints));
    return json.put("strokes", strokeArray).put("children", childArray);
  }

  private static JSONArray box(Rectangle r) throws JSONException
  {
    return new JSONArray().put(r.x).put(r.y).put(r.width).put(r.height);
  }

  static StandInBlock fromJson(JSONObject json) throws JSONException
  {
    StandInBlock block = new StandInBlock(json.getString("id"), json.getString("type"));
    block.state = json.optInt("state", block.state);
    block.attributes = json.optString("attributes", "{}");
    block.label = json.optString("label", "");
    JSONArray box = json.optJSONArray("ownBox");
    if (box != null)
      block.box = new Rectangle((float) box.getDouble(0), (float) box.getDouble(1), (float) box.getDouble(2), (float) box.getDouble(3));
    JSONArray strokeArray = json.optJSONArray("strokes");
    for (int i = 0; strokeArray != null && i < strokeArray.length(); i++)
      block.strokes.add(StandInStroke.fromJson(strokeArray.getJSONObject(i)));
    JSONArray childArray = json.optJSONArray("children");
    for (int i = 0; childArray != null && i < childArray.length(); i++)
      block.add(fromJson(childArray.getJSONObject(i)));
    return block;
  }
}

// Engine stand-in: a part of a package: id, type, language, optional fixed size, metadata and its
// block tree, whose root block has the part's type.
package com.evtatec.iink;

import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Rectangle;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StandInPart
{
  final String id;
  final String type;
  final String language;
  final Point fixedSize;
  StandInParams metadata = new StandInParams(new JSONObject());
  StandInBlock root;
  StandInPackage contentPackage;
  private int lastId;

  StandInPart(String type, String language, Point fixedSize)
  {
    this(UUID.randomUUID().toString().substring(0, 8), type, language, fixedSize);
    root = new StandInBlock(newId("block"), type);
  }

  private StandInPart(String id, String type, String language, Point fixedSize)
  {
    this.id = id;
    this.type = type;
    this.language = language;
    this.fixedSize = fixedSize;
  }

  /** A new item id of this part, such as "stroke-3". */
  String newId(String kind)
  {
    return kind + "-" + (++lastId);
  }

  /** Keeps new ids clear of an id taken from elsewhere. */
  void reserve(String itemId)
  {
    try
    {
      lastId = Math.max(lastId, Integer.parseInt(itemId.substring(itemId.lastIndexOf('-') + 1)));
    }
    catch (NumberFormatException e)
    {
      // not one of the stand-in's own ids
    }
  }

  Rectangle viewBox()
  {
    if (fixedSize != null)
      return new Rectangle(0, 0, fixedSize.x, fixedSize.y);
    Rectangle bounds = root.bounds();
    return bounds != null ? bounds : new Rectangle(0, 0, 0, 0);
  }

  JSONObject toJson() throws JSONException
  {
    JSONObject json = new JSONObject().put("id", id).put("type", type).put("lang", language)
        .put("lastId", lastId).put("metadata", metadata.json()).put("root", root.toJson(true));
    if (fixedSize != null)
      json.put("fixedSize", new JSONArray().put(fixedSize.x).put(fixedSize.y));
    return json;
  }

  static StandInPart fromJson(JSONObject json, String id) throws JSONException
  {
    JSONArray size = json.optJSONArray("fixedSize");
    StandInPart part = new StandInPart(id, json.getString("type"), json.getString("lang"),
        size == null ? null : new Point((float) size.getDouble(0), (float) size.getDouble(1)));
    part.lastId = json.getInt("lastId");
    part.metadata = new StandInParams(json.getJSONObject("metadata"));
    part.root = StandInBlock.fromJson(json.getJSONObject("root"));
    return part;
  }

  /** A copy of this part's content under a new part id. */
  StandInPart copy()
  {
    try
    {
      return fromJson(toJson(), UUID.randomUUID().toString().substring(0, 8));
    }
    catch (JSONException e)
    {
      throw new IllegalStateException(e);
    }
  }
}

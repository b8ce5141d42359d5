// Engine stand-in: a content package, kept as one JSON file of the stand-in's own format that
// holds the package metadata, the parts with their block trees and strokes, and stored objects.
package com.evtatec.iink;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StandInPackage
{
  private static final String FORMAT = "iink-stand-in-package";

  final StandInEngine engine;
  File file;
  StandInParams metadata = new StandInParams(new JSONObject());
  final List<StandInPart> parts = new ArrayList<>();
  final Map<String, byte[]> objects = new LinkedHashMap<>();

  private StandInPackage(StandInEngine engine, File file)
  {
    this.engine = engine;
    this.file = file;
  }

  static StandInPackage open(StandInEngine engine, String path, PackageOpenOption option) throws IOException
  {
    File file = new File(path);
    StandInPackage contentPackage = new StandInPackage(engine, file);
    if (file.exists() && option == PackageOpenOption.CREATE_NEW)
      throw new IOException("package already exists: " + path);
    if (!file.exists() && option == PackageOpenOption.EXISTING)
      throw new IOException("no such package: " + path);
    if (file.exists())
      contentPackage.load(read(file));
    else
      contentPackage.save();
    return contentPackage;
  }

  /** The package JSON of a file, or IllegalArgumentException when the file is not a package. */
  private static JSONObject read(File file) throws IOException
  {
    try
    {
      JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      if (json.optInt(FORMAT) != 1)
        throw new JSONException("no format mark");
      return json;
    }
    catch (JSONException e)
    {
      throw new IllegalArgumentException("not a package: " + file);
    }
  }

  /** All strokes of all parts of a package file. */
  static List<StandInStroke> strokes(File file) throws IOException
  {
    List<StandInStroke> strokes = new ArrayList<>();
    try
    {
      JSONArray partArray = read(file).getJSONArray("parts");
      for (int i = 0; i < partArray.length(); i++)
        for (StandInBlock block : StandInBlock.fromJson(partArray.getJSONObject(i).getJSONObject("root")).all())
          strokes.addAll(block.strokes);
    }
    catch (JSONException e)
    {
      throw new IOException("damaged package: " + file, e);
    }
    return strokes;
  }

  static void delete(String path) throws IOException
  {
    File file = new File(path);
    if (!file.isFile())
      throw new IOException("no such package: " + path);
    read(file);
    Files.delete(file.toPath());
    Files.deleteIfExists(recoveryFile(file).toPath());
  }

  private static File recoveryFile(File file)
  {
    return new File(file.getPath() + "-recovery");
  }

  private void load(JSONObject json) throws IOException
  {
    try
    {
      metadata = new StandInParams(json.getJSONObject("metadata"));
      JSONArray partArray = json.getJSONArray("parts");
      for (int i = 0; i < partArray.length(); i++)
      {
        JSONObject partJson = partArray.getJSONObject(i);
        add(StandInPart.fromJson(partJson, partJson.getString("id")));
      }
      JSONObject objectJson = json.getJSONObject("objects");
      for (Iterator<String> ids = objectJson.keys(); ids.hasNext(); )
      {
        String id = ids.next();
        objects.put(id, Base64.decode(objectJson.getString(id), Base64.NO_WRAP));
      }
    }
    catch (JSONException e)
    {
      throw new IOException("damaged package: " + file, e);
    }
  }

  void add(StandInPart part)
  {
    part.contentPackage = this;
    parts.add(part);
  }

  void save() throws IOException
  {
    write(file);
  }

  void saveToTemp() throws IOException
  {
    write(recoveryFile(file));
  }

  void saveAs(String path) throws IOException
  {
    file = new File(path);
    save();
  }

  private void write(File target) throws IOException
  {
    try
    {
      JSONArray partArray = new JSONArray();
      for (StandInPart part : parts)
        partArray.put(part.toJson());
      JSONObject objectJson = new JSONObject();
      for (Map.Entry<String, byte[]> object : objects.entrySet())
        objectJson.put(object.getKey(), Base64.encodeToString(object.getValue(), Base64.NO_WRAP));
      JSONObject json = new JSONObject().put(FORMAT, 1).put("metadata", metadata.json())
          .put("parts", partArray).put("objects", objectJson);
      Files.write(target.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }
    catch (JSONException e)
    {
      throw new IOException(e);
    }
  }

  StandInPart part(int index)
  {
    if (index < 0 || index >= parts.size())
      throw new IndexOutOfBoundsException("part index " + index + " of " + parts.size());
    return parts.get(index);
  }

  StandInPart part(String id)
  {
    for (StandInPart part : parts)
      if (part.id.equals(id))
        return part;
    throw new IllegalArgumentException("no part " + id);
  }

  StandInPart createPart(String type, com.evtatec.iink.graphics.Point fixedSize)
  {
    if (!java.util.Arrays.asList(StandInEngine.PART_TYPES).contains(type))
      throw new IllegalArgumentException("unsupported part type: " + type);
    StandInPart part = new StandInPart(type, engine.configuration.getString("lang", "en_US"), fixedSize);
    add(part);
    return part;
  }

  void remove(StandInPart part)
  {
    if (part.contentPackage != this || !parts.remove(part))
      throw new IllegalArgumentException("part " + part.id + " is not in this package");
    part.contentPackage = null;
  }

  void move(int from, int to)
  {
    StandInPart part = part(from);
    if (to < 0 || to >= parts.size())
      throw new IndexOutOfBoundsException("part index " + to + " of " + parts.size());
    parts.remove(from);
    parts.add(to, part);
  }

  void extractObject(String id, String path) throws IOException
  {
    byte[] data = objects.get(id);
    if (data == null)
      throw new IllegalArgumentException("no object " + id);
    Files.write(new File(path).toPath(), data);
  }
}

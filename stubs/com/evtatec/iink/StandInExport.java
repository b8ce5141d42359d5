// Engine stand-in: export of content in the stand-in's own plain formats: its JSON for JIIX, the
// labels for TEXT, one path per stroke for SVG, and images drawn through the caller's IImagePainter.
package com.evtatec.iink;

import com.evtatec.iink.graphics.ICanvas;
import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.iink.graphics.Transform;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StandInExport
{
  static final MimeType[] SUPPORTED = { MimeType.TEXT, MimeType.SVG, MimeType.JIIX, MimeType.JPEG, MimeType.PNG };

  private StandInExport() {}

  static int[] supported()
  {
    int[] values = new int[SUPPORTED.length];
    for (int i = 0; i < values.length; i++)
      values[i] = SUPPORTED[i].value();
    return values;
  }

  static MimeType mimeType(int value, String fileName)
  {
    if (value == -1)
    {
      String name = fileName.toLowerCase(Locale.ROOT);
      for (MimeType type : SUPPORTED)
        for (String extension : type.getFileExtensions().split(","))
          if (name.endsWith(extension))
            return type;
      throw new IllegalArgumentException("no supported type for " + fileName);
    }
    for (MimeType type : SUPPORTED)
      if (type.value() == value)
        return type;
    throw new IllegalArgumentException("unsupported export type " + MimeType.forValue(value));
  }

  /** A textual export of a selection. */
  static String text(StandInContentEditor editor, StandInSelection selection, MimeType type, StandInParams override)
  {
    boolean points = override != null && override.get("export.jiix.strokes") instanceof Boolean
        ? override.getBoolean("export.jiix.strokes") : editor.configuration.getBoolean("export.jiix.strokes", true);
    try
    {
      switch (type)
      {
      case JIIX:
        return jiix(selection, points).toString();
      case TEXT:
        StringBuilder text = new StringBuilder();
        for (StandInBlock block : selection.blocks)
          for (StandInBlock b : block.all())
            if (!b.label.isEmpty())
              text.append(text.length() == 0 ? "" : "\n").append(b.label);
        return text.toString();
      case SVG:
        return svg(selection);
      default:
        throw new IllegalArgumentException("not a textual export type: " + type);
      }
    }
    catch (JSONException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static JSONObject jiix(StandInSelection selection, boolean points) throws JSONException
  {
    if (selection.blocks.size() == 1 && selection.strokes.isEmpty())
      return selection.blocks.get(0).toJson(points);
    JSONObject json = new JSONObject().put("type", "Selection").put("strokes", new JSONArray()).put("children", new JSONArray());
    for (StandInStroke stroke : selection.strokes)
      json.getJSONArray("strokes").put(stroke.toJson(points));
    for (StandInBlock block : selection.blocks)
      json.getJSONArray("children").put(block.toJson(points));
    return json;
  }

  private static String svg(StandInSelection selection)
  {
    Rectangle box = selection.bounds();
    if (box == null)
      box = new Rectangle(0, 0, 0, 0);
    StringBuilder svg = new StringBuilder(String.format(Locale.ROOT,
        "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"%s %s %s %s\">", box.x, box.y, box.width, box.height));
    for (StandInStroke stroke : selection.allStrokes())
    {
      Map<String, String> style = StandInDrawing.parse(StandInDrawing.DEFAULT_STYLE, stroke.style);
      svg.append("<path id=\"").append(stroke.id).append("\" d=\"");
      for (int i = 0; i < stroke.size(); i++)
        svg.append(i == 0 ? "M" : " L").append(stroke.x[i]).append(' ').append(stroke.y[i]);
      svg.append("\" fill=\"none\" stroke=\"").append(style.get("color")).append("\" stroke-width=\"")
          .append(style.get("width")).append("\"/>");
    }
    return svg.append("</svg>").toString();
  }

  static void toFile(StandInEditor editor, StandInSelection selection, String path, MimeType type, IImagePainter painter, StandInParams override) throws IOException
  {
    if (type.isTextual())
      Files.write(new File(path).toPath(), text(editor, selection, type, override).getBytes(StandardCharsets.UTF_8));
    else
      paint(editor, selection, painter, path);
  }

  static void toChannel(StandInEditor editor, StandInSelection selection, WritableByteChannel channel, MimeType type, IImagePainter painter, StandInParams override) throws IOException
  {
    byte[] data;
    if (type.isTextual())
      data = text(editor, selection, type, override).getBytes(StandardCharsets.UTF_8);
    else
    {
      File image = File.createTempFile("export", type.getFileExtensions().split(",")[0]);
      try
      {
        paint(editor, selection, painter, image.getPath());
        data = Files.readAllBytes(image.toPath());
      }
      finally
      {
        Files.deleteIfExists(image.toPath());
      }
    }
    channel.write(ByteBuffer.wrap(data));
  }

  /** Draws the selection through the painter at the renderer's dpi and has it saved. */
  private static void paint(StandInEditor editor, StandInSelection selection, IImagePainter painter, String path) throws IOException
  {
    if (painter == null)
      throw new IllegalArgumentException("image export needs an IImagePainter");
    Rectangle box = selection.bounds();
    if (box == null)
      throw new IllegalStateException("nothing to export");
    float dpi = editor.renderer.dpiX;
    double k = dpi / 25.4;
    int width = Math.max(1, (int) Math.ceil(box.width * k)), height = Math.max(1, (int) Math.ceil(box.height * k));
    painter.prepareImage(width, height, dpi);
    ICanvas canvas = painter.createCanvas();
    Transform view = new Transform(k, 0, -box.x * k, 0, k, -box.y * k);
    canvas.startDraw(0, 0, width, height);
    for (StandInStroke stroke : selection.strokes)
      StandInDrawing.drawStroke(view, editor.engine.strokers, stroke, canvas);
    for (StandInBlock block : selection.blocks)
      StandInDrawing.drawBlock(view, editor.engine.strokers, block, canvas, null);
    canvas.endDraw();
    painter.saveImage(path);
  }
}

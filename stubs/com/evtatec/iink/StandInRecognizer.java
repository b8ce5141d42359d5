// Engine stand-in: a recognizer. It keeps the strokes it is given (input multiplied by its scales)
// and gives them back as its JIIX; it reads no handwriting, so a text type's TEXT result is empty,
// while the "Gesture" type's TEXT result is the name of the gesture that the last stroke makes.
package com.evtatec.iink;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StandInRecognizer
{
  final String type;
  final float scaleX;
  final float scaleY;
  final Recognizer wrapper;
  final StandInParams configuration;
  final List<StandInStroke> strokes = new ArrayList<>();
  final List<String> assets = new ArrayList<>();
  private StandInEditor.Capture capture;
  private int lastId;

  StandInRecognizer(StandInEngine engine, float scaleX, float scaleY, String type, Recognizer wrapper)
  {
    if (!java.util.Arrays.asList(StandInEngine.RECOGNIZER_TYPES).contains(type))
      throw new IllegalArgumentException("unsupported recognizer type: " + type);
    if (!(scaleX > 0) || !(scaleY > 0))
      throw new IllegalArgumentException("invalid scale");
    this.type = type;
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    this.wrapper = wrapper;
    this.configuration = engine.configuration.copyTree();
  }

  /** Loads the assets that the configuration names ("recognizer.assets"); a file that is not one is refused. */
  void applyConfiguration()
  {
    List<String> loaded = new ArrayList<>();
    for (String path : configuration.getStringArray("recognizer.assets", new String[0]))
      loaded.add(StandInAssets.load(new File(path)).get(0));
    assets.clear();
    assets.addAll(loaded);
  }

  String down(float x, float y, long t, float f)
  {
    capture = new StandInEditor.Capture(PointerTool.PEN, "stroke-" + (++lastId));
    capture.add(new com.evtatec.iink.graphics.Point(x * scaleX, y * scaleY), t, f, Float.NaN, Float.NaN);
    return capture.strokeId;
  }

  void move(float x, float y, long t, float f)
  {
    if (capture == null)
    {
      wrapper.onError(RecognizerError.INVALID_EVENT_SEQUENCE, "a move without a down");
      return;
    }
    capture.add(new com.evtatec.iink.graphics.Point(x * scaleX, y * scaleY), t, f, Float.NaN, Float.NaN);
  }

  void up(float x, float y, long t, float f)
  {
    if (capture == null)
    {
      wrapper.onError(RecognizerError.INVALID_EVENT_SEQUENCE, "an up without a down");
      return;
    }
    capture.add(new com.evtatec.iink.graphics.Point(x * scaleX, y * scaleY), t, f, Float.NaN, Float.NaN);
    strokes.add(capture.stroke(StandInDrawing.DEFAULT_STYLE));
    capture = null;
    wrapper.resultChanged((type.equals("Gesture") ? MimeType.TEXT : MimeType.JIIX).getTypeName());
  }

  void cancel()
  {
    capture = null;
  }

  void events(PointerEvent[] events)
  {
    for (PointerEvent e : events)
    {
      switch (e.eventType)
      {
      case DOWN:
        down(e.x, e.y, e.t, e.f);
        break;
      case MOVE:
        move(e.x, e.y, e.t, e.f);
        break;
      case UP:
        up(e.x, e.y, e.t, e.f);
        break;
      default:
        cancel();
        break;
      }
    }
  }

  String result(int mimeType)
  {
    if (mimeType == MimeType.TEXT.value())
    {
      if (!type.equals("Gesture") || strokes.isEmpty())
        return "";
      StandInStroke last = strokes.get(strokes.size() - 1);
      StandInGestures.Gesture gesture = StandInGestures.classify(last, strokes);
      return gesture == null ? "none" : gesture.name();
    }
    if (mimeType != MimeType.JIIX.value())
      throw new IllegalArgumentException("unsupported result type " + MimeType.forValue(mimeType));
    try
    {
      JSONArray strokeArray = new JSONArray();
      for (StandInStroke stroke : strokes)
        strokeArray.put(stroke.toJson(true));
      return new JSONObject().put("type", type).put("assets", new JSONArray(assets)).put("strokes", strokeArray).toString();
    }
    catch (JSONException e)
    {
      throw new IllegalStateException(e);
    }
  }
}

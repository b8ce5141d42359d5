// Engine stand-in: the engine, with its configuration and registered strokers.
package com.evtatec.iink;

import com.evtatec.iink.graphics.IStrokerFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class StandInEngine
{
  static final String VERSION = "stand-in engine 1.0";
  static final String[] PART_TYPES = { "Text", "Math", "Drawing", "Raw Content" };
  static final String[] RECOGNIZER_TYPES = { "Text", "Math", "Gesture" };

  /** The keys that the stand-in reads, with their defaults (the README lists them). */
  private static final String DEFAULTS = "{"
      + "\"lang\": \"en_US\","
      + "\"gesture\": {\"enable\": false},"
      + "\"export\": {\"jiix\": {\"strokes\": true}}"
      + "}";

  final StandInParams configuration;
  final Map<String, IStrokerFactory> strokers = new HashMap<>();
  /** What Editor.copy put aside: strokes and blocks as JSON. */
  JSONObject clipboard;

  private StandInEngine()
  {
    try
    {
      configuration = new StandInParams(new JSONObject(DEFAULTS));
    }
    catch (JSONException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** An engine handle made past the licence check; only tests and tries behind the check call this. */
  static long create()
  {
    return StandInRegistry.add("Engine", new StandInEngine());
  }
}

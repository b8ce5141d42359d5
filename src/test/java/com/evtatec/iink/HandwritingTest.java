/*
 * Exercises the handwriting generator, which turns text into pen strokes shaped by a handwriting
 * profile. A session runs start, then add, then end or cancel; partial results, the end and errors
 * all reach the Heard listener. getResult can be read while a session is still open.
 * heightAndBaseline measures the vertical extent of a run of events, so tests can compare profile
 * sizes and line placement. Profiles come from the builder's predefined list, from a selection of
 * ink, from a saved package, or from a file written by store.
 */
package com.evtatec.iink;

import static org.junit.Assert.*;

import com.evtatec.iink.graphics.Transform;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The handwriting generator, and handwriting profiles. */
@RunWith(RobolectricTestRunner.class)
public class HandwritingTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Records callback names in order. Each partial result is also converted to pointer events with
   * an identity transform.
   */
  static class Heard implements IHandwritingGeneratorListener
  {
    final List<String> calls = new ArrayList<>();
    final List<PointerEvent[]> partial = new ArrayList<>();

    @Override public void onPartialResult(@NotNull HandwritingGenerator g, @NotNull HandwritingResult result)
    {
      partial.add(result.toPointerEvents(new Transform()));
      calls.add("partial");
    }
    @Override public void onEnd(@NotNull HandwritingGenerator g) { calls.add("end"); }
    @Override public void onError(@NotNull HandwritingGenerator g, @NotNull HandwritingGeneratorError code, @NotNull String m) { calls.add("error " + code); }
    @Override public void onUnsupportedCharacter(@NotNull HandwritingGenerator g, @NotNull String input, @NotNull String c, int offset) { calls.add("unsupported " + c + " " + offset); }
  }

  /**
   * Scans events in [from, to) for their smallest and largest y and returns {bottom - top,
   * bottom}; bottom is the largest y. For ys 1, 3 and 2 it returns {2, 3}. An empty range returns
   * a height of negative infinity, since -MAX minus MAX overflows.
   */
  private static float[] heightAndBaseline(PointerEvent[] events, int from, int to)
  {
    float top = Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
    for (int i = from; i < to; i++)
    {
      top = Math.min(top, events[i].y);
      bottom = Math.max(bottom, events[i].y);
    }
    return new float[] { bottom - top, bottom };
  }

  @Test
  public void generatorWritesTextAsStrokes() throws Exception
  {
    Engine engine = BehindCheck.engine();
    HandwritingGenerator generator = engine.createHandwritingGenerator();
    Heard heard = new Heard();
    generator.setListener(heard);
    assertArrayEquals(new String[] { "Text" }, generator.getSupportedContentTypes());
    assertArrayEquals(new MimeType[] { MimeType.TEXT }, generator.getSupportedMimeTypes("Text"));
    HandwritingProfileBuilder builder = generator.createHandwritingProfileBuilder();
    // Profile 0 serves as the small one; profile 2 below is expected to write more than twice as
    // tall.
    HandwritingProfile small = builder.getPredefinedProfileAt(0);

    generator.start("Text", small, null);
    // The é at index 4 is reported as unsupported before the partial result, and the events that
    // follow hold strokes for a, b and c only.
    generator.add("ab c\u00e9", MimeType.TEXT);
    generator.end();
    assertEquals(List.of("unsupported \u00e9 4", "partial", "end"), heard.calls);
    PointerEvent[] events = generator.getResult().toPointerEvents(new Transform());
    assertEquals(12, events.length); // a, b, c: four points each
    assertEquals(PointerEventType.DOWN, events[0].eventType);
    // Events 0 to 3 run from DOWN to UP, so each letter is a single four-event stroke and the
    // space yields none.
    assertEquals(PointerEventType.UP, events[3].eventType);
    assertEquals(3f, heightAndBaseline(events, 0, 12)[1], 1e-4); // one line
    // Events 4 and 8 start b and c; a gap of more than one unit shows that the space took up room.
    assertTrue(events[8].x > events[4].x + 1); // c after the space

    // a larger profile writes taller strokes; the result can be moved by a transform
    generator.start("Text", builder.getPredefinedProfileAt(2), null);
    // No end() is called here, so getResult returns the strokes of the session that is still open.
    generator.add("b", MimeType.TEXT);
    Transform shift = new Transform();
    shift.translate(100, 0);
    PointerEvent[] large = generator.getResult().toPointerEvents(shift);
    // Compares the large b (events 0 to 4) with the small b (events 4 to 8 of the first result).
    assertTrue(heightAndBaseline(large, 0, 4)[0] > heightAndBaseline(events, 4, 8)[0] * 2);
    // toPointerEvents applies the transform, so translating by 100 puts the first point at or
    // beyond x 100.
    assertTrue(large[0].x >= 100);
    generator.cancel();
    // Cancel discards the session, so the result is empty even through the same transform.
    assertEquals(0, generator.getResult().toPointerEvents(shift).length);

    // normalize returns the text with the unsupported é removed, the same character the session
    // reported.
    assertEquals("ab c", generator.normalize("Text", "ab c\u00e9", MimeType.TEXT, null));
    generator.loadResource();
    assertTrue(generator.isIdle());

    // the events can be fed to an editor
    Ink ink = new Ink(folder.getRoot(), "Text");
    // false means the events are not processed as gestures; three strokes result, one per letter.
    ink.editor.pointerEvents(events, false);
    assertEquals(3, new JSONObject(ink.editor.export_(null, MimeType.JIIX)).getJSONArray("strokes").length());
  }

  @Test
  public void generatorErrors()
  {
    Engine engine = BehindCheck.engine();
    HandwritingGenerator generator = engine.createHandwritingGenerator();
    Heard heard = new Heard();
    generator.setListener(heard);
    HandwritingProfile profile = generator.createHandwritingProfileBuilder().getPredefinedProfileAt(1);
    // Adding or ending before any start, and starting a second time, each report INVALID_STATE to
    // the listener instead of throwing. The first start succeeds, so there are three errors in
    // total.
    generator.add("a", MimeType.TEXT);
    generator.end();
    generator.start("Text", profile, null);
    generator.start("Text", profile, null);
    assertEquals(List.of("error INVALID_STATE", "error INVALID_STATE", "error INVALID_STATE"), heard.calls);
    // Wrong arguments throw instead. Math is not a supported content type, LATEX is not a
    // supported mime type, and index 3 is past the three predefined profiles.
    assertThrows(IllegalArgumentException.class, () -> generator.getSupportedMimeTypes("Math"));
    assertThrows(IllegalArgumentException.class, () -> generator.add("a", MimeType.LATEX));
    assertThrows(IndexOutOfBoundsException.class, () -> generator.createHandwritingProfileBuilder().getPredefinedProfileAt(3));
    // After close even start throws IllegalStateException, rather than reporting through the
    // listener.
    generator.close();
    assertThrows(IllegalStateException.class, () -> generator.start("Text", profile, null));
  }

  @Test
  public void profilesFromInkFilesAndStore() throws Exception
  {
    Ink ink = new Ink(folder.getRoot(), "Text");
    // Two vertical strokes, each 100 view pixels tall, form the ink the profile is learned from.
    ink.pen(100, 100, 110, 200);
    ink.pen(200, 100, 210, 200);
    HandwritingProfileBuilder builder = ink.engine.createHandwritingGenerator().createHandwritingProfileBuilder();
    assertEquals(3, builder.getPredefinedProfileCount());

    // Learns a profile from the root block's ink, stores it at a path and loads it back, so the
    // generator below writes with the loaded copy.
    HandwritingProfile fromSelection = builder.createFromSelection(ink.editor.getRootBlock());
    File stored = new File(folder.getRoot(), "mine.profile");
    builder.store(fromSelection, stored.getPath());
    HandwritingProfile loaded = builder.load(stored.getPath());

    HandwritingGenerator generator = ink.engine.createHandwritingGenerator();
    generator.start("Text", loaded, null);
    // Again no end() is called; the result is read from the open session.
    generator.add("H", MimeType.TEXT);
    PointerEvent[] events = generator.getResult().toPointerEvents(new Transform());
    assertEquals(10f, heightAndBaseline(events, 0, events.length)[1], 1e-4); // letters 10 mm tall, as the ink

    // The package is saved first, so createFromFile can read it from its path.
    ink.contentPackage.save();
    HandwritingProfile fromFile = builder.createFromFile(ink.contentPackage.getPath());
    assertFalse(fromFile.isClosed());

    // Each source accepts only its own kind. A package path is not a stored profile, and a stored
    // profile is not an ink file. After clear the root holds no ink to learn from, and a closed
    // profile cannot be stored.
    assertThrows(IllegalArgumentException.class, () -> builder.load(ink.contentPackage.getPath()));
    assertThrows(IllegalArgumentException.class, () -> builder.createFromFile(stored.getPath()));
    ink.editor.clear();
    assertThrows(IllegalArgumentException.class, () -> builder.createFromSelection(ink.editor.getRootBlock()));
    fromSelection.close();
    assertThrows(IllegalArgumentException.class, () -> builder.store(fromSelection, stored.getPath()));
  }
}

/*
 * Drives the recognizer with raw pointer calls and with stroke() sequences, logging results and
 * errors through a listener. Also builds a lexicon asset that a recognizer then loads. A scale of
 * 0.5 halves input coordinates in the JIIX result. Bad event orders go to onError rather than
 * throwing, while bad arguments and closed objects throw.
 */
package com.evtatec.iink;

import static org.junit.Assert.*;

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

/** The recognizer and the recognition assets builder. */
@RunWith(RobolectricTestRunner.class)
public class RecognizerTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Logs "result <mime>" for each result change and "error <code>" for each error, in order.
   */
  static class Heard implements IRecognizerListener
  {
    final List<String> calls = new ArrayList<>();

    @Override public void resultChanged(@NotNull Recognizer r, @NotNull String mime) { calls.add("result " + mime); }
    @Override public void onError(@NotNull Recognizer r, @NotNull RecognizerError code, @NotNull String message) { calls.add("error " + code); }
  }

  @Test
  public void recognizerKeepsStrokesAndNamesGestures() throws Exception
  {
    Engine engine = BehindCheck.engine();
    Recognizer text = engine.createRecognizer(0.5f, 0.5f, "Text");
    Heard heard = new Heard();
    text.addListener(heard);
    text.pointerDown(10, 10, 0, 1);
    text.pointerMove(20, 10, 10, 1);
    text.pointerUp(30, 12, 20, 1);
    // There is one result change, after the up, announced with the JIIX type name.
    assertEquals(List.of("result " + MimeType.JIIX.getTypeName()), heard.calls);
    assertArrayEquals(new MimeType[] { MimeType.JIIX, MimeType.TEXT }, text.getSupportedResultMimeTypes());
    // The third point's x of 30 times scale 0.5 gives 15.0.
    assertEquals(15.0, new JSONObject(text.getResult(MimeType.JIIX)).getJSONArray("strokes").getJSONObject(0).getJSONArray("x").getDouble(2), 1e-4);
    // The TEXT result is empty for this single stroke.
    assertEquals("", text.getResult(MimeType.TEXT));
    text.clear();
    // clear removes the strokes, as toString shows.
    assertTrue(text.toString().contains("0 strokes"));

    Recognizer gestures = engine.createRecognizer(1, 1, "Gesture");
    gestures.pointerEvents(OffscreenTest.stroke(10, 10, 20, 8, 30, 12, 40, 10));
    gestures.pointerEvents(OffscreenTest.stroke(9, 9, 41, 11, 9, 11, 41, 9, 9, 10));
    // A wavy word stroke followed by a zigzag over it: the result names the latest stroke
    // "scratch".
    assertEquals("scratch", gestures.getResult(MimeType.TEXT));
    gestures.pointerEvents(OffscreenTest.stroke(20, 20, 20, 20));
    // Two equal points make a tap.
    assertEquals("tap", gestures.getResult(MimeType.TEXT));
    assertTrue(gestures.isIdle());
  }

  @Test
  public void recognizerErrors()
  {
    Engine engine = BehindCheck.engine();
    // An unknown type and a zero scale are refused at creation.
    assertThrows(IllegalArgumentException.class, () -> engine.createRecognizer(1, 1, "Music"));
    assertThrows(IllegalArgumentException.class, () -> engine.createRecognizer(0, 1, "Text"));
    Recognizer recognizer = engine.createRecognizer(1, 1, "Math");
    Heard heard = new Heard();
    recognizer.addListener(heard);
    // A move before any down is out of order, and so is the up after a cancel has ended the
    // stroke. Each goes to onError with INVALID_EVENT_SEQUENCE instead of throwing.
    recognizer.pointerMove(1, 1, 0, 1);
    recognizer.pointerDown(1, 1, 0, 1);
    recognizer.pointerCancel();
    recognizer.pointerUp(2, 2, 0, 1);
    assertEquals(List.of("error INVALID_EVENT_SEQUENCE", "error INVALID_EVENT_SEQUENCE"), heard.calls);
    // Math results are not available as PNG or SVG.
    assertThrows(IllegalArgumentException.class, () -> recognizer.getResult(MimeType.PNG));
    assertThrows(IllegalArgumentException.class, () -> recognizer.getResult(MimeType.SVG));
    recognizer.getConfiguration().setStringArray("recognizer.assets", new String[] { "/no/such/file" });
    // A missing asset path fails when the configuration is applied, not when it is set.
    assertThrows(IllegalArgumentException.class, recognizer::applyConfiguration);
    recognizer.close();
    assertThrows(IllegalStateException.class, () -> recognizer.pointerDown(1, 1, 0, 1));
  }

  @Test
  public void assetsBuilderCompilesAWordList() throws Exception
  {
    Engine engine = BehindCheck.engine();
    RecognitionAssetsBuilder builder = engine.createRecognitionAssetsBuilder();
    // Only lexicon assets are supported.
    assertArrayEquals(new String[] { "lexicon" }, builder.getSupportedRecognitionAssetsTypes());
    assertTrue(builder.getSupportedSymbols("lexicon").contains("z"));
    builder.compile("lexicon", "ink\nwell\nbad word\n");
    // The space in the third line, "bad word", is not a lexicon symbol, and the message names the
    // line and the symbol.
    assertEquals("line 3: unsupported symbol ' '", builder.getCompilationErrors());
    File asset = new File(folder.getRoot(), "words.asset");
    // The store still succeeds after that compilation error, and the recognizer below loads the
    // file.
    builder.store(asset.getPath());

    Recognizer recognizer = engine.createRecognizer(1, 1, "Text");
    recognizer.getConfiguration().setStringArray("recognizer.assets", new String[] { asset.getPath() });
    recognizer.applyConfiguration();
    // The loaded asset is listed by file name in the JIIX result.
    assertEquals("words.asset", new JSONObject(recognizer.getResult(MimeType.JIIX)).getJSONArray("assets").getString(0));

    // An unknown asset type is refused both for compiling and for the symbol query.
    assertThrows(IllegalArgumentException.class, () -> builder.compile("grammar", "x"));
    assertThrows(IllegalArgumentException.class, () -> builder.getSupportedSymbols("grammar"));
    builder.compile("lexicon", "\u00e9t\u00e9");
    // After this compile, store throws IllegalStateException.
    assertThrows(IllegalStateException.class, () -> builder.store(asset.getPath()));
  }
}

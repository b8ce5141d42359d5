/*
 * Drives pointer strokes through an editor with gestures switched on and checks two things: the
 * calls the gesture handler receives, and the ink left in the part's JIIX export. Handler records
 * each callback as a string and returns whatever GestureAction its answer field holds at that
 * moment. A test can therefore change the answer between strokes and see ADD_STROKE keep a gesture
 * as ink, IGNORE drop it, and APPLY_GESTURE carry it out. Recognition only starts once the
 * "gesture.enable" setting is true, so strokes drawn before that stay ink. Millimetre values read
 * back from exports follow from Ink's 10 view pixels a millimetre.
 */
package com.evtatec.iink;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Gestures through IGestureHandler, and what the editor does with the handler's answer. */
@RunWith(RobolectricTestRunner.class)
public class GestureTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Records each gesture with what its selections hold, and answers as told. */
  static class Handler implements IGestureHandler
  {
    /**
     * Entries are kept in call order, and tests compare the whole list, so an unexpected extra
     * callback fails the assertion.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * Read on every callback rather than captured once, so assigning it between strokes changes
     * the outcome of the next gesture only.
     */
    GestureAction answer = GestureAction.APPLY_GESTURE;

    private GestureAction heard(String call)
    {
      calls.add(call);
      return answer;
    }

    /**
     * Renders a selection through its toString, which in the scratch test reads "ContentSelection
     * 0 blocks, 1 strokes", so the asserted strings pin down what each selection held.
     */
    private static String held(NativeObjectHandle<ContentSelection> selection)
    {
      return selection.get().toString();
    }

    @Override public GestureAction onTap(Editor e, PointerTool t, String id, float x, float y) { return heard("tap"); }
    @Override public GestureAction onDoubleTap(Editor e, PointerTool t, String[] ids, float x, float y) { return heard("doubleTap " + ids.length); }
    @Override public GestureAction onLongPress(Editor e, PointerTool t, String id, float x, float y) { return heard("longPress"); }
    @Override public GestureAction onUnderline(Editor e, PointerTool t, String id, NativeObjectHandle<ContentSelection> s) { return heard("underline " + held(s)); }
    @Override public GestureAction onSurround(Editor e, PointerTool t, String id, NativeObjectHandle<ContentSelection> s) { return heard("surround " + held(s)); }
    @Override public GestureAction onJoin(Editor e, PointerTool t, String id, NativeObjectHandle<ContentSelection> a, NativeObjectHandle<ContentSelection> b) { return heard("join " + held(a) + " / " + held(b)); }
    @Override public GestureAction onInsert(Editor e, PointerTool t, String id, NativeObjectHandle<ContentSelection> a, NativeObjectHandle<ContentSelection> b) { return heard("insert " + held(a) + " / " + held(b)); }
    @Override public GestureAction onStrikethrough(Editor e, PointerTool t, String id, NativeObjectHandle<ContentSelection> s) { return heard("strikethrough " + held(s)); }
    @Override public GestureAction onScratch(Editor e, PointerTool t, String id, NativeObjectHandle<ContentSelection> s) { return heard("scratch " + held(s)); }
    /**
     * This callback returns nothing, so it cannot steer the editor; it records the action and only
     * whether the shape's JIIX contains the quoted "line" token.
     */
    @Override public void onShapeOnHold(Editor e, PointerTool t, String id, ShapeOnHoldAction action, String shapeJiix) { calls.add("shape " + action + " " + shapeJiix.contains("\"line\"")); }
  }

  /**
   * Exports the whole part (null block) as JIIX and counts the top-level strokes array; a gesture
   * stroke that was consumed does not appear in the count.
   */
  private static int strokes(Editor editor) throws Exception
  {
    return new JSONObject(editor.export_(null, MimeType.JIIX)).getJSONArray("strokes").length();
  }

  /**
   * Draws one wavy stroke from x 100 to 250 around y 100 on a new part; the gestures in the tests
   * are placed relative to that span.
   */
  private static Ink word(TemporaryFolder folder, String type) throws Exception
  {
    Ink ink = new Ink(folder.getRoot(), type);
    ink.pen(100, 100, 150, 80, 200, 120, 250, 100);
    return ink;
  }

  /**
   * Five points swing between x 90 and 260 within y 95 to 105, so the scratch covers the whole
   * span drawn by word().
   */
  private static final float[] ZIGZAG = { 90, 95, 260, 105, 90, 105, 260, 95, 90, 100 };

  @Test
  public void scratchReachesTheHandlerAndItsAnswerIsObeyed() throws Exception
  {
    Ink ink = word(folder, "Text");
    ink.pen(ZIGZAG);
    assertEquals(2, strokes(ink.editor)); // gestures are off by default

    // Clearing removes both the word and the zigzag. The word is drawn again after gestures are
    // enabled, so only the next zigzag is judged as a gesture.
    ink.editor.clear();
    ink.editor.getConfiguration().setBoolean("gesture.enable", true);
    ink.pen(100, 100, 150, 80, 200, 120, 250, 100);
    Handler handler = new Handler();
    ink.editor.setGestureHandler(handler);
    handler.answer = GestureAction.ADD_STROKE;
    ink.pen(ZIGZAG);
    // The single scratch call shows the selection caught the one word stroke. With ADD_STROKE the
    // zigzag is kept as ink, which gives two strokes.
    assertEquals(List.of("scratch ContentSelection 0 blocks, 1 strokes"), handler.calls);
    assertEquals(2, strokes(ink.editor));

    handler.answer = GestureAction.IGNORE;
    // Undo removes the zigzag that was kept as ink, leaving the word alone. The next zigzag,
    // answered with IGNORE, is neither applied nor kept, so the count stays at one.
    ink.editor.undo();
    ink.pen(ZIGZAG);
    assertEquals(1, strokes(ink.editor));

    handler.answer = GestureAction.APPLY_GESTURE;
    ink.pen(ZIGZAG);
    // APPLY_GESTURE lets the scratch erase the word, and the scratch stroke itself is not kept
    // either.
    assertEquals(0, strokes(ink.editor));
  }

  @Test
  public void eachGestureAppliesWithoutAHandler() throws Exception
  {
    Ink ink = word(folder, "Text");
    ink.editor.getConfiguration().setBoolean("gesture.enable", true);

    ink.pen(90, 125, 260, 125); // underline selects the word
    assertTrue(ink.editor.hasSelection());
    // The selection is cleared between gestures so that hasSelection after the next gesture
    // reflects only that gesture.
    ink.editor.setSelection(null);
    ink.pen(80, 60, 270, 60, 270, 140, 80, 140, 82, 62); // surround selects it
    assertTrue(ink.editor.hasSelection());
    ink.editor.setSelection(null);

    ink.pen(300, 100, 350, 90, 400, 100); // a second word
    ink.pen(275, 70, 275, 120); // insert: downwards between the words opens a gap
    // Index 1 is the second word; the insert stroke is not in the export. Its first x was 300 view
    // pixels, 30 mm, and reads 35 after the insert, so the gap pushed it 5 mm right.
    JSONObject second = new JSONObject(ink.editor.export_(null, MimeType.JIIX)).getJSONArray("strokes").getJSONObject(1);
    assertEquals(35.0, second.getJSONArray("x").getDouble(0), 1e-3);
    ink.pen(300, 120, 300, 70); // join: upwards closes it
    second = new JSONObject(ink.editor.export_(null, MimeType.JIIX)).getJSONArray("strokes").getJSONObject(1);
    // The join moves the same stroke to 25 mm, 10 mm left of where the insert left it.
    assertEquals(25.0, second.getJSONArray("x").getDouble(0), 1e-3);

    Handler handler = new Handler();
    ink.editor.setGestureHandler(handler);
    // Two presses 100 ms apart at the same point give a tap and then a double tap that carries two
    // ids. The third press, held 800 ms from 5000 to 5800, is reported as a long press.
    ink.editor.pointerDown(150, 100, 1000, 1, PointerType.PEN, 1);
    ink.editor.pointerUp(150, 100, 1010, 1, PointerType.PEN, 1);
    ink.editor.pointerDown(150, 100, 1100, 1, PointerType.PEN, 1);
    ink.editor.pointerUp(150, 100, 1110, 1, PointerType.PEN, 1);
    ink.editor.pointerDown(150, 100, 5000, 1, PointerType.PEN, 1);
    ink.editor.pointerUp(150, 100, 5800, 1, PointerType.PEN, 1);
    assertEquals(List.of("tap", "doubleTap 2", "longPress"), handler.calls);
    assertTrue(ink.editor.hasSelection());

    // Without a handler the strikethrough applies directly; only the second word's stroke remains.
    ink.editor.removeGestureHandler();
    ink.pen(90, 100, 260, 100); // strikethrough erases the first word
    assertEquals(1, strokes(ink.editor));
  }

  @Test
  public void drawingsTakeShapesNotJoins() throws Exception
  {
    Ink ink = new Ink(folder.getRoot(), "Drawing");
    ink.editor.getConfiguration().setBoolean("gesture.enable", true);
    Handler handler = new Handler();
    ink.editor.setGestureHandler(handler);
    InputTest.Heard heard = new InputTest.Heard();
    ink.editor.addListener(heard);

    // a stroke held still at its end becomes a shape
    ink.editor.pointerDown(100, 100, 0, 1, PointerType.PEN, 1);
    ink.editor.pointerMove(150, 102, 100, 1, PointerType.PEN, 1);
    ink.editor.pointerMove(200, 100, 200, 1, PointerType.PEN, 1);
    // Between 200 ms and 800 ms the pen moves one pixel, and it lifts at 900. This hold at the end
    // is what produces the shape callbacks.
    ink.editor.pointerMove(201, 100, 800, 1, PointerType.PEN, 1);
    ink.editor.pointerUp(201, 100, 900, 1, PointerType.PEN, 1);
    // The handler sees a PREVIEW and then an APPLY, both carrying a line. The exported first
    // stroke keeps only two x values, its end points.
    assertEquals(List.of("shape PREVIEW true", "shape APPLY true"), handler.calls);
    assertEquals(2, new JSONObject(ink.editor.export_(null, MimeType.JIIX)).getJSONArray("strokes").getJSONObject(0).getJSONArray("x").length());

    ink.pen(300, 100, 350, 100);
    // This vertical stroke falls in the gap between the shape, which ends at x 201, and the line
    // starting at x 300. The listener receives INVALID_GESTURE for it, and the stroke is kept.
    ink.pen(250, 80, 250, 120);
    assertTrue(heard.calls.contains("onError INVALID_GESTURE"));
    assertEquals(3, strokes(ink.editor)); // the line stays ink

    // the new part's active block is reported after the part changes
    ContentPart next = ink.contentPackage.createPart("Drawing");
    // Only the last two listener calls are compared, because the strokes drawn earlier also
    // recorded content changes.
    ink.editor.setPart(next);
    assertEquals(List.of("partChanged", "activeBlockChanged " + ink.editor.getRootBlock().getId()),
        heard.calls.subList(heard.calls.size() - 2, heard.calls.size()));
  }
}
